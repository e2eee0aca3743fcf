/*
 * Runs one outgoing SIP call at a time on its own SipProvider. makeCall builds an INVITE with a
 * G729 SDP offer and sends it through a TransactionClient. The transaction callbacks report
 * progress through callBack; on a 2xx they read the remote media address from the answer's SDP,
 * send ACK and start the audio transport chosen from mparam. activeCall, connected, callStatus,
 * inviteClient and audio are shared by these callbacks, hangup and endCall, and the transaction
 * callbacks ignore any TransactionClient other than inviteClient. endCall tears the call down and
 * sends the final report, and activeCall lets it act only once per call.
 */
package com.prirara.zeo.sip;

import android.content.Context;

import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.normalTcpAudio.tcpAudio;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.media.udpSkipCopy.UdpAudioSkipCopy;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.Arrays;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Places one call per makeCall: INVITE through the outbound, status through callStatusCallback
 * (3014 trying, 3017 ringing, 3015 connected, 520/521/522, 3026 for every end), audio through the
 * GenericAudio transport that the first field of mparam names.
 */
public class SipInvite implements TransactionClientListener, SipProviderListener {

    {
        LoggerFactory.getLogger(SipInvite.class);
    }
    /**
     * The last status reported for the current call, so a repeated provisional answer is reported
     * once. Reset when a call starts and when its audio is built.
     */
    public static int callStatus = 0;

    /**
     * Built in the constructor on a random local port and halted only by shutdown.
     */
    public SipProvider sipProvider;
    public SipCallBack callBack;
    public Context context;
    public String userName, password, sipHost;
    /**
     * The part of mparam before the first colon, in lower case; it picks both the SDP protocol in
     * the offer and the audio class.
     */
    public String media = "udp";
    /**
     * Replaced by the authorized copy after a 401 or 407, so ACK, BYE and CANCEL are built from
     * the last INVITE sent; answer keeps the 2xx that the BYE in hangup needs.
     */
    public Message invite = null;
    public Message answer = null;
    /**
     * The transaction of the latest INVITE; callbacks compare against it by identity, so responses
     * to a superseded INVITE are dropped.
     */
    public TransactionClient inviteClient = null;
    public GenericAudio audio = null;
    public boolean activeCall = false;
    public boolean connected = false;
    /**
     * Set by the first 401 or 407 so only one authorized retry is sent; makeCall does not clear
     * it.
     */
    public boolean authTried = false;
    public String callId = "";
    public String mediaIp = "0.0.0.0";
    public int mediaPort = 0;

    public SipInvite(String userName, String password, String sipHost, String outBound, String opcode,
                     String sipConfig, SipCallBack callBack, Context context) {
        this.userName = userName;
        this.password = password;
        // Removes spaces anywhere in the host, not only at the ends.
        this.sipHost = sipHost.trim().replace(" ", "");
        this.callBack = callBack;
        this.context = context;
        // For an mparam such as "UDP:x" media becomes "udp"; an mparam with no colon is used
        // whole.
        media = DataObject.getDataObjectInstance().getMparam().split(":")[0].trim().toLowerCase();

        // the signalling transport as SipRegister picks it
        String transmode = DataObject.getDataObjectInstance().getTransportMode().trim().replace(" ", "");
        // A mode not listed in SipRegister.protocols falls back to udp.
        String[] mode = !(Arrays.asList(SipRegister.protocols).contains(transmode)) ? new String[]{"udp"} : new String[]{transmode};
        sipProvider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber(), mode, "0.0.0.0");
        // Without a valid outbound the INVITE goes to the SIP host itself.
        outBound = outBound.trim().replace(" ", "");
        // The pattern accepts only host:port with an IPv4 host; a host name, or an address without
        // a port, leaves no outbound proxy set.
        if (Helper.validateIpAddress.matcher(outBound).matches()) {
            sipProvider.setOutboundProxy(new SipURL(outBound));
        }
    }

    public static void resetCallStatus() {
        callStatus = 0;
    }

    public void makeCall(String number) {
        // Cleared so the first 100 of a new call is reported even if the previous call stopped at
        // 3014.
        resetCallStatus();
        activeCall = true;
        try {
            NameAddress to = new NameAddress(new SipURL(number.trim(), sipHost));
            NameAddress from = new NameAddress(new SipURL(userName, sipHost));
            String ip = Utils.getIPAddress(true);
            // Seconds since the epoch serve as both the SDP session id and its version.
            long session = System.currentTimeMillis() / 1000;
            // The offer lists only payload 18 (G729/8000), and the m= port is a fresh draw from
            // getRandomPortNumber.
            String sdp = "v=0\r\n" + "o=- " + session + " " + session + " IN IP4 " + ip + "\r\n" + "s=-\r\n"
                    + "c=IN IP4 " + ip + "\r\n" + "t=0 0\r\n"
                    + "m=audio " + Helper.getRandomPortNumber() + " " + sdpProto() + " 18\r\n"
                    + "a=rtpmap:18 G729/8000\r\n";
            invite = MessageFactory.createMessageRequest(sipProvider, to, from, "INVITE", "application/sdp", sdp);
            // The listener is keyed by Call-ID so that in-dialog requests such as BYE reach
            // onReceivedMessage; endCall removes it.
            callId = invite.getCallIdHeader().getCallId();
            sipProvider.addSipProviderListener(callId, this);
            send(invite);
        } catch (Exception e) {
            endCall(3026, "Call Closed", 0);
        }
    }

    public void send(Message request) {
        // Each send replaces inviteClient, so after an authorized retry the callbacks follow the
        // new transaction.
        inviteClient = new TransactionClient(sipProvider, request, this);
        inviteClient.request();
    }

    /** The m= line protocol for the chosen media transport. */
    public String sdpProto() {
        // Examples: "tcp" gives TCP/RTP/AVP, "ssl" or "tls" give TCP/TLS/RTP/AVP, and "udp" or any
        // other value gives RTP/AVP.
        if (media.equals("tcp")) return "TCP/RTP/AVP";
        if (media.equals("ssl") || media.equals("tls")) return "TCP/TLS/RTP/AVP";
        return "RTP/AVP";
    }

    public GenericAudio createAudio() {
        DataObject dataObject = DataObject.getDataObjectInstance();
        // The payload number is fixed at 18, so every transport gets the G729 map.
        Codecs.Map codecMap = Codecs.getMap(18);
        if (media.equals("ssl") || media.equals("tls")) {
            return new SSlAudio(context, mediaIp, mediaPort, dataObject.getSsLPtime(), codecMap);
        }
        if (media.equals("tcp")) {
            return new tcpAudio(context, mediaIp, mediaPort, dataObject.getTcpPtime(), codecMap);
        }
        // The default of 10 stays when the UDP ptime is missing or does not start with a digit;
        // "-5" splits to an empty first part and fails to parse.
        int ptime = 10;
        try {
            // The UDP ptime may be a range such as "10-20": its first number is used.
            ptime = Integer.parseInt(dataObject.getUdpPtime().trim().split("[^0-9]")[0]);
        } catch (Exception e) {
        }
        // Only the two skip-copy values get UdpAudioSkipCopy; "udp" and any other unmatched value
        // get UdpAudio.
        if (media.equals(ZeoAppContext.UDP_SKIP_COPY) || media.equals(ZeoAppContext.UDP_SKIP_COPY_PKTSEQ)) {
            return new UdpAudioSkipCopy(context, mediaIp, mediaPort, ptime, codecMap);
        }
        return new UdpAudio(context, mediaIp, mediaPort, ptime, codecMap);
    }

    public void report(int status, String text, int sipCode) {
        // Stored before the callback so the provisional checks compare against the latest report;
        // the last argument joins mediaIp and callId with a comma.
        callStatus = status;
        callBack.callStatusCallback(status, status, text, sipCode, mediaIp + "," + callId);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transactionClient, Message message) {
        // Drops responses for a replaced INVITE and any that arrive after the call has ended.
        if (transactionClient != inviteClient || !activeCall) return;
        int code = message.getStatusCode();
        // A second 100 after 3014, or a 180 or 183 after 3017, is not reported again, so a 183
        // following a 180 counts as the same ringing.
        if (code == 100 && callStatus != 3014) {
            report(3014, "Session in progress", code);
        } else if ((code == 180 || code == 183) && callStatus != 3017) {
            report(3017, "Ringing", code);
        }
    }

    @Override
    public synchronized void onTransSuccessResponse(TransactionClient transactionClient, Message message) {
        if (transactionClient != inviteClient || !activeCall) return;
        // Scans the SDP body line by line, and the last matching line wins. mediaIp is the text
        // after the last space of c=, and "m=audio 40000 RTP/AVP 18" gives mediaPort 40000.
        for (String line : message.getBody().split("\r?\n")) {
            if (line.startsWith("c=")) mediaIp = line.substring(line.lastIndexOf(' ') + 1).trim();
            if (line.startsWith("m=audio")) mediaPort = Integer.parseInt(line.split(" ")[1].trim());
        }
        connected = true;
        // Reported before ACK and audio, so the status shows connected even if audio fails to
        // start.
        report(3015, "Connected", message.getStatusCode());
        // The ACK reuses the INVITE's CSeq number, as an ACK to a 2xx must.
        sipProvider.sendMessage(MessageFactory.createDialogRequest(sipProvider, invite, message, "ACK", invite.getCSeq()));
        answer = message;
        try {
            GenericAudio.callID = callId;
            audio = createAudio();
            // A failure building or starting audio is swallowed; the call stays connected without
            // a transport, and audio may still be null.
            audio.startStream();
        } catch (Exception e) {
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient transactionClient, Message message) {
        if (transactionClient != inviteClient || !activeCall) return;
        int code = message.getStatusCode();
        // The first 401 or 407 resends the INVITE with digest credentials; a second challenge
        // falls through and ends the call.
        if ((code == 401 || code == 407) && !authTried) {
            authTried = true;
            invite = DigestAuthentication.createAuthorizedRequest(sipProvider, invite, message, userName, null, password);
            send(invite);
            return;
        }
        // Everything after the first space of the status line becomes the reason text.
        String reason = message.getStatusLine().substring(message.getStatusLine().indexOf(' ') + 1);
        // 520, 521 and 522 are reported as themselves; every other final failure becomes 3026, and
        // the SIP code is still passed on.
        endCall(code == 520 || code == 521 || code == 522 ? code : 3026, reason, code);
    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {
        // A timed-out INVITE ends the call as 3026 with SIP code 408.
        if (transactionClient == inviteClient) endCall(3026, "Request Timeout", 408);
    }

    /** A BYE from the far end is answered with 200 OK and ends the call. */
    @Override
    public void onReceivedMessage(SipProvider provider, Message message) {
        // Other requests on this Call-ID get no reply here.
        if (message.isRequest() && message.getMethod().equals("BYE")) {
            sipProvider.sendMessage(MessageFactory.createResponse(message, 200, "OK"));
            endCall(3026, "Call Closed", 200);
        }
    }

    public synchronized void endCall(int status, String reason, int sipCode) {
        // Makes teardown run once, so a later timeout, BYE or hangup returns without a second
        // report.
        if (!activeCall) return;
        activeCall = false;
        connected = false;
        if (inviteClient != null) inviteClient.terminate();
        sipProvider.removeSipProviderListener(callId);
        // A stopStream error is ignored so that the final report still goes out.
        if (audio != null) {
            try {
                audio.stopStream();
            } catch (Exception e) {
            }
            audio = null;
        }
        report(status, reason, sipCode);
    }

    /**
     * Sends BYE when connected, and CANCEL (the INVITE's Via and CSeq number) for a call not yet
     * answered, once the INVITE transaction has ended.
     */
    public synchronized void hangup() {
        TransactionClient cancel = null;
        // connected is read before endCall clears it, so both the choice between BYE and CANCEL
        // and the 200 or 487 code reflect the state on entry. The BYE takes the INVITE's CSeq plus
        // one.
        if (connected) {
            new TransactionClient(sipProvider, MessageFactory.createDialogRequest(sipProvider, invite, answer,
                    "BYE", invite.getCSeq() + 1), null).request();
        } else if (activeCall && invite != null) {
            Message request = MessageFactory.createRequest(sipProvider, "CANCEL", invite.getRequestURI(),
                    invite.getHeader("To").getValue(), invite.getHeader("From").getValue(), callId, invite.getCSeq());
            // The CANCEL carries the INVITE's top Via so that it matches the INVITE transaction.
            request.setHeader(invite.getViaHeader());
            cancel = new TransactionClient(sipProvider, request, null);
        }
        // With no active call, endCall returns at once and nothing is sent.
        endCall(3026, "Call Closed", connected ? 200 : 487);
        if (cancel != null) cancel.request();
    }

    public void shutdown() {
        // hangup runs first so that a BYE or CANCEL goes out before the provider halts.
        hangup();
        sipProvider.halt();
    }

    public void toggleBluetooth(boolean isOn) {
        // Does nothing when no audio transport is running.
        if (audio != null) audio.toggleBluetooth(isOn);
    }

    public void toggleSpeakerMode(boolean isOn) {
        if (audio != null) audio.toggleSpeakerMode(isOn);
    }

    public boolean isActiveCall() {
        return activeCall;
    }
}
