/*
 * Registers a SIP account with a server and reports the outcome to a SipCallBack as numeric status
 * codes. The constructor reads the transport, database version and parameter string from the
 * DataObject singleton. It then builds a SipProvider with an outbound proxy and a
 * RegistrationClient that uses this object as its listener, and start() issues the REGISTER. Both
 * response callbacks copy the Via received value and the Call-ID into clientAddress before calling
 * registrationCallback, and the failure path also maps the result text to a code. unregister() and
 * shutdown() clear active so that later failure callbacks are dropped.
 */
package com.prirara.zeo.sip;

import android.content.Context;

import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;

import java.util.Arrays;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class SipRegister implements RegistrationClientListener {

    {
        LoggerFactory.getLogger(SipRegister.class);
    }
    public RegistrationClient registrationClient;
    public SipCallBack callBack;
    public SipProvider sipProvider;
    /**
     * Cleared by unregister() and shutdown(). onRegistrationFailure returns early when it is
     * false, but onRegistrationSuccess does not check it.
     */
    public boolean active = true;
    public String deviceId = "";
    /**
     * Comma-separated pair sent with every callback. The response handlers replace the first part
     * with the Via received value and append the Call-ID.
     */
    public String clientAddress = "0.0.0.0" + "," + "0.0.0.0";
    public String dbVersion , mParam;
    /**
     * Static, so each constructor call overwrites, with the value from DataObject, the transport
     * shared by all instances.
     */
    public static String transmode = "tcp";
    /**
     * Only these exact lowercase names are accepted; any other transmode makes the constructor
     * fall back to udp.
     */
    public static String[] protocols = new String[]{"tls", "udp", "tcp"};
    public SipRegister(String username, String password, String serverUrl
            , String proxySipIp, String opcode, String ptime, SipCallBack callback, String spmp, Context context) {

        proxySipIp = proxySipIp.trim().replace(" ", "");
        transmode = DataObject.getDataObjectInstance().getTransportMode();
        transmode = transmode.trim().replace(" ", "");
        dbVersion = DataObject.getDataObjectInstance().getDbver();
        mParam = DataObject.getDataObjectInstance().getMparam();
        // The parameter string needs at least five colon-separated fields, because the fifth
        // (index 4) is passed to setOpcode; shorter values are replaced by the built-in default.
        if (mParam.split(":").length < 5) {
            mParam = "tcp:001:nnarsg:16:251";
        }

        this.callBack = callback;

        SipURL server_url = new SipURL(serverUrl);
        NameAddress registrar = new NameAddress(username + "@" + serverUrl);
        NameAddress to = new NameAddress(username + "@" + serverUrl);

        // If the device id cannot be read, deviceId stays empty and is still passed to setOpcode.
        try {
            deviceId = Utils.uniqueId(context);
        } catch (Exception ex) {
        }
        // The check is case-sensitive, so a transmode of "TCP" is not found in protocols and the
        // provider gets {"udp"}.
        String[] mode = !(Arrays.asList(protocols).contains(transmode)) ? new String[]{"udp"} : new String[]{transmode};
        // A proxy that fails Helper.validateIpAddress is replaced by a fixed fallback host and
        // port before it is set as the outbound proxy.
        proxySipIp = !Helper.validateIpAddress.matcher(proxySipIp).matches() ? "8.8.8.8:443" : proxySipIp;
        // A random local port is chosen each time, so every SipRegister binds its own provider.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber(), mode, "0.0.0.0");
        sipProvider.setOutboundProxy(new SipURL(proxySipIp));
        // Passing this makes the client call onRegistrationSuccess and onRegistrationFailure on
        // this object.
        registrationClient = new RegistrationClient(sipProvider, server_url, to, registrar, username, null, password, this);
        registrationClient.setOpcode(opcode, ptime, spmp, mParam.split(":")[4], deviceId, dbVersion);

    }

    public void start() {
        // Requests a registration lasting 60 seconds.
        int registrationTime = 60;
        registrationClient.register(registrationTime);
    }

    public void unregister() {
        // active is cleared before the client is halted, so failure callbacks raised while
        // unregistering are ignored.
        active = false;
        registrationClient.halt();
        registrationClient.unregister();
    }

    public void shutdown() {
        active = false;
        // Stops only the provider created in the constructor; the registration client is not
        // halted here.
        sipProvider.halt();
    }

    @Override
    public void onRegistrationFailure(RegistrationClient registrationClient, NameAddress target, NameAddress contact, String result, Message message) {
        if (!active) {
            return;
        }
        try {

            // When the Via header has a received parameter, it replaces clientAddress. Without it,
            // the Call-ID is appended to the previous value, so repeated callbacks make the string
            // longer.
            if (message.hasHeader("Via")) {
                if (message.getViaHeader().hasParameter("received")) {
                    clientAddress = message.getViaHeader().getParameter("received");
                }
            }
            if (message.hasCallIdHeader()) {
                clientAddress = clientAddress + "," + message.getCallIdHeader().getCallId();
            }
        } catch (Exception ex) {
        }
        int status;
        // The checks run top to bottom and the first match wins. "403 Forbidden" gives 3011, "408
        // Request Timeout" gives 3012, "500 Server Error" gives 3020, and an unmatched result such
        // as "480 Temporarily Unavailable" gives 3021.
        if (result.contains("403") || result.startsWith("403") || result.startsWith("404") || result.contains("404")) {
            status = 3011;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("520")) {
            status = 520;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("521")) {
            status = 521;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("522")) {
            status = 522;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("523")) {
            status = 523;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("525")) {
            status = 525;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("487") || result.contains("Timeout") || result.contains("timeout")) {
            status = 3012;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else if (result.contains("500")) {
            status = 3020;
            callBack.registrationCallback(status, result, "", clientAddress);
        } else {
            status = 3021;
            callBack.registrationCallback(status, result, "", clientAddress);
        }

    }


    @Override
    public void onRegistrationSuccess(RegistrationClient registrationClient, NameAddress target, NameAddress contact, String result, Message message) {
        String balance="";
        try {
            // Reads the third space-separated token of this header. If it contains Total-Limit=,
            // everything except digits and dots is stripped, so "Total-Limit=12.50;" becomes "$
            // 12.50". A header with fewer than three tokens throws into the catch, which also
            // skips the Balance header below.
            if(message.toString().contains("200 OK") && message.hasHeader("iTelSwitchPlus") )
            {
                Header balanceHeader = message.getHeader("iTelSwitchPlus");
                String headerValue = balanceHeader.getValue().trim();
                String[] headerParts = headerValue.split(" ");
                String balanceText = headerParts[2];
                if(balanceText.contains("Total-Limit=")) {
                    balanceText = balanceText.replaceAll("[^.0-9]", "");
                    balance = "$ " + balanceText;
                }
            }


            // Checked after the first header, so this value wins when both are present; "12.50
            // USD" becomes "$ 12.50".
            if(message.toString().contains("200 OK") && message.hasHeader("Balance") )
            {
                Header balanceHeader = message.getHeader("Balance");
                String balanceText = balanceHeader.getValue().trim();
                balanceText = balanceText.replace(" ","");
                balanceText = balanceText.replaceAll("[^.0-9]", "");
                balance = "$ " + balanceText;
            }
        } catch (Exception e) {
            e.getMessage();
        }


        int status;
        try {
            if (message.hasHeader("Via")) {
                if (message.getViaHeader().hasParameter("received")) {
                    clientAddress = message.getViaHeader().getParameter("received");
                }
            }
            if (message.hasCallIdHeader()) {
                clientAddress = clientAddress + "," + message.getCallIdHeader().getCallId();
            }
        } catch (Exception ex) {
        }

        // Success is always reported as 3010, with balance left empty when neither header gave a
        // value.
        status = 3010;
        callBack.registrationCallback(status, result, balance, clientAddress);
    }

}
