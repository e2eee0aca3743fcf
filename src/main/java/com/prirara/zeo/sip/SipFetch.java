/*
 * Sends a custom OPCODE SIP request from a fixed sender address and reports through
 * udpFethCallback. A success response gives 3000 with six values; a failure response gives 3001
 * and a timeout gives 3002, both with nulls. The provider uses tcp on a random local port. send
 * builds and starts one transaction per call with this object as listener, and shutdown halts the
 * provider.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipFetch implements TransactionClientListener {

    public SipProvider provider;
    public SipCallBack callback;
    public NameAddress opcodeAddress;

    public SipFetch(SipCallBack callBack) {
        LoggerFactory.getLogger(SipFetch.class);
        opcodeAddress = new NameAddress("opcode@voip.example");
        callback = callBack;
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        provider.setDefaultTransport("tcp");
    }

    @Override
    public void onTransFailureResponse(TransactionClient transactionClient, Message message) {
        callback.udpFethCallback(3001, null, null, null, null, null, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transactionClient, Message message) { }

    @Override
    public void onTransSuccessResponse(TransactionClient transactionClient, Message message) {
        // The six header values are passed positionally in this order: si, hd, ft, ptime, dbver,
        // btype.
        String si = message.getHeader("si").getValue();
        String hd = message.getHeader("hd").getValue();
        String ft = message.getHeader("ft").getValue();
        String ptime = message.getHeader("ptime").getValue();
        String dbver = message.getHeader("dbver").getValue();
        String btype = message.getHeader("btype").getValue();
        callback.udpFethCallback(3000, si, hd, ft, ptime, dbver, btype);
    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        callback.udpFethCallback(3002, null, null, null, null, null, null);
    }

    public void send(String outbound, String opcode){
        // As in SipBalance, an address that fails validation is replaced by a fixed default
        // target.
        if (!Helper.validateIpAddress.matcher(outbound).matches()) outbound = "8.8.8.8:443";

        // Here opcode, trimmed, is the user part of the request URL rather than a header.
        NameAddress toAddress = new NameAddress(new SipURL(opcode.trim(), outbound.trim().replace(" ", "")));
        Message request = MessageFactory.createMessageRequest(provider, toAddress, opcodeAddress, "OPCODE","text/plain", "opcode");
        // Every request carries an obver header with the value sip.
        request.addHeader(new Header("obver", "sip"),false);
        new TransactionClient(provider, request, this).request();
    }


    public void shutdown(){
        provider.halt();
    }
}
