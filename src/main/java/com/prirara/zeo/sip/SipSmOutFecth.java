/*
 * Sends one custom SMOUT SIP request to a proxy and extracts an outbound value from the reply for
 * a SipCallBack. send() builds the request with burl and smo headers and starts a
 * TransactionClient whose callbacks land in this object. A success response is read from its
 * balance header. That header is either JSON whose Answer[0].data holds Base64-encoded JSON, or a
 * string decoded through Utils.getByteArray and Utils.byteD. In both cases the first array element
 * becomes the outbound value. Results go to udpSmOutCallback as 5000 with the value, 5001 on
 * failure and 5002 on timeout.
 */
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
    /**
     * Set by send() and used as the From address of the request.
     */
    public NameAddress smoutAddress = null;

    public SipSmOutFecth(SipCallBack callback, Context context) {
        this.callback = callback;
        // Binds a random local port and makes TCP the default transport for requests sent through
        // this provider.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        sipProvider.setDefaultTransport("tcp");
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
        // Stays "invalid" unless a first array element is found. Callers therefore receive 5000
        // with "invalid" when parsing fails or the header is absent.
        String outbound = "invalid";
        String lookupReply, encodedData;
        try {
            if (message.hasHeader("balance")) {
                Header balance = message.getHeader("balance");
                lookupReply = balance.getValue();
                if(SettingsActivity.enableLogger) {
                    String msg = "SipSmOutFecth :  "+lookupReply;
                }
                if (Helper.isJSONValid(lookupReply)) {
                    JSONObject jObject = new JSONObject(lookupReply);
                    if(jObject.has("Answer")) {
                        JSONArray jsonArray = jObject.getJSONArray("Answer");
                        // Only the first Answer entry is used, and its data must be neither empty
                        // nor a single dot before it is decoded.
                        JSONObject answer = jsonArray.getJSONObject(0);
                        encodedData = answer.getString("data");
                        encodedData = encodedData.trim();
                        if (!encodedData.equals("") && !encodedData.equals(".")) {
                            // Decoded without padding. The text must itself be a JSON array, and
                            // for example a decoded ["x y"] yields outbound "xy" because spaces
                            // are removed.
                            byte[] dataDec = Base64.decode(encodedData.trim(), Base64.NO_PADDING);
                            String decodedString = new String(dataDec, "UTF-8");
                            if (Helper.isJSONValid(decodedString)) {
                                JSONArray jarray = new JSONArray(decodedString.trim());
                                if (jarray.length() >= 1) {
                                    outbound = jarray.get(0).toString().trim();
                                    outbound = outbound.replace(" ", "");
                                }
                            }
                        }
                    }
                } else {
                    // Replies that are not JSON go through the project's own byte decoding, and
                    // the decoded text must be a JSON array.
                    byte[] bytes = Utils.getByteArray(lookupReply);
                    String decoded = Utils.byteD(bytes, context);
                    if(SettingsActivity.enableLogger) {
                        String msg = "byteD :  "+decoded;
                    }
                    if (Helper.isJSONValid(decoded)) {
                        JSONArray jarray = new JSONArray(decoded.trim());
                        if (jarray.length() >= 1) {
                            outbound = jarray.get(0).toString().trim();
                            outbound = outbound.replace(" ", "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String msg = " -- " + ex.getMessage();
        }
        this.callback.udpSmOutCallback(5000, outbound);
    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        this.callback.udpSmOutCallback(5002, null);
    }

    public void send(String proxySipIp, String burl) {
        // An invalid proxy is replaced by the same fixed fallback host and port that SipRegister
        // uses.
        proxySipIp = !Helper.validateIpAddress.matcher(proxySipIp).matches() ? "8.8.8.8:443" : proxySipIp;
        smoutAddress = new NameAddress("smout" + "@" + proxySipIp);
        NameAddress to = new NameAddress(new SipURL("smout", proxySipIp.trim().replace(" ", "")));

        // From and To both use the user part smout at the proxy; the method is SMOUT and the body
        // is the text smout.
        Message request = MessageFactory.createMessageRequest(this.sipProvider, to, smoutAddress, "SMOUT", "text/plain", "smout");
        request.addHeader(new Header("burl", burl.trim().replace(" ", "")), false);
        request.addHeader(new Header("smo", "out"), false);
        // The reply arrives later through the onTrans callbacks above; provisional responses are
        // not acted on.
        new TransactionClient(this.sipProvider, request, this).request();
    }

    public void shutdown() {
        // Stops the provider created in the constructor.
        this.sipProvider.halt();
    }
}
