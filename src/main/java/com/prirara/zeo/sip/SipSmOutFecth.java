package com.prirara.zeo.sip;

import android.content.Context;
import android.util.Base64;

import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipSmOutFecth implements TransactionClientListener {

    public SipCallBack callback;
    public Context context;
    public SipProvider sipProvider;
    public NameAddress smoutAddress = null;

    public SipSmOutFecth(SipCallBack callback, Context context) {
        this.callback = callback;
        SipProvider mSipProvider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        mSipProvider.setDefaultTransport("tcp");
        sipProvider = mSipProvider;
        this.context = context;
    }

    @Override
    public void onTransFailureResponse(TransactionClient transactionClient, Message message) {
        this.callback.udpSmOutCallback(5001, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transactionClient, Message message) {

    }

    @Override
    public void onTransSuccessResponse(TransactionClient transactionClient, Message message) {
        String cont = "invalid";
        String bal, enBal;
        try {
            if (message.hasHeader("balance")) {
                Header balance = message.getHeader("balance");
                bal = balance.getValue();
                if(SettingsActivity.enableLogger) {
                    String msg = "SipSmOutFecth :  "+bal;
                }
                if (Helper.isJSONValid(bal)) {
                    JSONObject jObject = new JSONObject(bal);
                    if(jObject.has("Answer")) {
                        JSONArray jsonArray = jObject.getJSONArray("Answer");
                        JSONObject json_data = jsonArray.getJSONObject(0);
                        enBal = json_data.getString("data");
                        enBal = enBal.trim();
                        if (!enBal.equals("") && !enBal.equals(".")) {
                            byte[] dataDec = Base64.decode(enBal.trim(), Base64.NO_PADDING);
                            String decodedString = new String(dataDec, "UTF-8");
                            if (Helper.isJSONValid(decodedString)) {
                                JSONArray jarray = new JSONArray(decodedString.trim());
                                if (jarray.length() >= 1) {
                                    cont = jarray.get(0).toString().trim();
                                    cont = cont.replace(" ", "");
                                }
                            }
                        }
                    }
                } else {
                    byte[] b = Utils.getByteArray(bal);
                    String val = Utils.byteD(b, context);
                    if(SettingsActivity.enableLogger) {
                        String msg = "byteD :  "+val;
                    }
                    if (Helper.isJSONValid(val)) {
                        if (Helper.isJSONValid(val)) {
                            JSONArray jarray = new JSONArray(val.trim());
                            if (jarray.length() >= 1) {
                                cont = jarray.get(0).toString().trim();
                                cont = cont.replace(" ", "");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String msg = " -- " + ex.getMessage();
        }
        this.callback.udpSmOutCallback(5000, cont);
    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        this.callback.udpSmOutCallback(5002, null);
    }

    public void send(String proxySipIp, String burl) {
        proxySipIp = !Helper.validateIpAddress.matcher(proxySipIp).matches() ? "8.8.8.8:443" : proxySipIp;
        smoutAddress = new NameAddress("smout" + "@" + proxySipIp);
        NameAddress to = new NameAddress(new SipURL("smout".trim(), proxySipIp.trim().replace(" ", "")));

        Message options = MessageFactory.createMessageRequest(this.sipProvider, to, smoutAddress, "SMOUT", "text/plain", "smout");
        options.addHeader(new Header("burl", burl.trim().replace(" ", "")), false);
        options.addHeader(new Header("smo", "out"), false);
        new TransactionClient(this.sipProvider, options, this).request();
    }

    public void shutdown() {
        this.sipProvider.halt();
    }
}
