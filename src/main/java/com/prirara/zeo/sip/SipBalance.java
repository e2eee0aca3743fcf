/*
 * Queries a balance with a custom BALANCE SIP request and reports the outcome through
 * udpBalanceCallback: 4000 on a success response, 4001 on a failure response and 4002 on timeout.
 * The provider is bound at construction. send sets the provider's transport, the target and the
 * burl header, then starts a transaction whose listener is this object. On success, the reply's
 * balance header is screened for error text, reduced to its first number, rounded to four places
 * and prefixed with a dollar sign. shutdown halts the provider.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipBalance implements TransactionClientListener {

    public SipProvider provider;
    public SipCallBack callback;
    public NameAddress fromAddress = null;
    /**
     * Matches an optional sign, then digits with an optional decimal point, then an optional
     * exponent, such as -1.5e3 or .75.
     */
    public String numberRegex = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";

    public SipBalance(SipCallBack callBack){
        LoggerFactory.getLogger(SipBalance.class);
        callback = callBack;
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        provider.setDefaultTransport("tcp");
    }

    /**
     * Static, so the transport chosen by the latest send is shared by every instance.
     */
    public static String transmode = "tcp";
    public static String protocols[] = {"tls","udp","tcp"};

    /**
     * HALF_UP rounding keeps exactly places decimals, so 2.34565 with 4 gives 2.3457; non-numeric
     * input throws NumberFormatException.
     */
    public static String round(String value, int places) {
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Only the first match is returned, so "Credit 12.5 of 20" yields 12.5; with no match the
     * result is empty.
     */
    public String matches(String query){
        Pattern pattern = Pattern.compile(numberRegex);
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    @Override
    public void onTransFailureResponse(TransactionClient transactionClient, Message message) {
        callback.udpBalanceCallback(4001, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transactionClient, Message message) { }

    @Override
    public void onTransSuccessResponse(TransactionClient transactionClient, Message message) {
        String balance = "";
        try {
            if (message.hasHeader("balance")) {
                balance = message.getHeader("balance").getValue();
                if(balance.toLowerCase().contains("html")
                        || balance.contains("<")
                        || balance.toLowerCase().contains("not")
                        || balance.toLowerCase().contains("invalid")
                        || balance.toLowerCase().contains("error")
                        || balance.toLowerCase().contains("timeout")){
                    // Error or markup replies are reported as an empty balance
                    balance = "";
                }else {
                    balance = matches(balance);
                    if(!balance.equals("")){
                        balance =  "$ " + round(balance, 4);
                    }
                }
            }
        }catch (Exception e){
            // On a parse failure the text read so far is reported as it is
        }
        // Code 4000 is sent even when the header is missing or screened out, in which case balance
        // is empty.
        callback.udpBalanceCallback(4000, balance);
    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        callback.udpBalanceCallback(4002, null);
    }

    public void send(String opcode, String balanceIp, String burl, String transmode){
        try{
            SipBalance.transmode = transmode;
            String[] transmodes = {SipBalance.transmode};
            // An unknown mode such as sctp falls back to udp.
            if(!Arrays.asList(protocols).contains(SipBalance.transmode)){
                transmodes = new String[]{"udp"};
            }
            provider.setDefaultTransport(transmodes[0]);
        }catch (Exception te){
        }

        // An address that fails validation is replaced by a fixed default target.
        if(!Helper.validateIpAddress.matcher(balanceIp).matches()) balanceIp = "8.8.8.8:443";

        fromAddress = new NameAddress(opcode + "@" + balanceIp);
        NameAddress toAddress = new NameAddress(new SipURL(opcode.trim(), balanceIp.trim().replace(" ","")));

        Message request = MessageFactory.createMessageRequest(provider, toAddress, fromAddress,"BALANCE","text/plain", "balance");
        request.addHeader(new Header("burl", burl.trim().replace(" ","")), false);
        new TransactionClient(provider, request, this).request();
    }

    public void shutdown(){
        provider.halt();
    }
}
