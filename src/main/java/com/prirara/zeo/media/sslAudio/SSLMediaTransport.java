/*
 * Holds one TLS connection to the media server and carries audio over it in both directions. The
 * constructor connects and completes the handshake. A 64-byte call-id block sent through send is
 * answered by the server, and readSessionResult turns that reply into 1, -1 or 0. The thread's run
 * loop reads fixed-size frames and hands them to the GenericAudio handler. A read timeout or
 * socket error raises the static createNewSock flag, which SSlAudio polls to open a replacement
 * connection.
 */
package com.prirara.zeo.media.sslAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Generic class to send/receive Audio data
 */
public class SSLMediaTransport extends Thread {
    /**
     * The run loop repeats only while this is true; close clears it, and SSlAudio clears it to
     * retire a transport after its current read.
     */
    public boolean isRunning = false;
    public int ptime;
    public GenericAudio audioHandler;
    public int threadId = 0;
    public String host;
    public DataInputStream inputStream = null;
    public OutputStream outputStream = null;
    public boolean firstPacket = true;
    /**
     * Static, so it is shared by every transport: any instance's socket failure raises it, and
     * SSlAudio's send loop reads and clears it.
     */
    public static boolean createNewSock;
    public static ArrayList<String> magicIpSSL = new ArrayList<>();
    public SSLSocket socket = null;
    /**
     * Counts consecutive unexpected read failures; each complete frame resets it to 0.
     */
    public int errorCount = 0;


    /**
     * Connects and handshakes right here. On any failure the socket and streams stay null, and a
     * later send of the call-id block fails inside its catch and yields 0.
     */
    public SSLMediaTransport(String host, int port, GenericAudio audioHandler, int threadId, int packetTime, String magicIp) {
        this.host = host;
        this.firstPacket = true;
        this.audioHandler = audioHandler;
        this.errorCount = 0;
        createNewSock = false;
        this.ptime = packetTime;
        this.threadId = threadId;
        try {
            if (SettingsActivity.enableLogger) {
                String initMessage = " init " + host + " | p = " + port + "  TID=" + threadId;
            }
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, getTrustManagers(), new java.security.SecureRandom());
            TLSSocketFactory tlsSocketFactory = new TLSSocketFactory(sslcontext.getSocketFactory());
            socket = (SSLSocket) tlsSocketFactory.createSocket(InetAddress.getByName(host), port);
            socket.setUseClientMode(true);
            socket.startHandshake();
            inputStream = new DataInputStream(socket.getInputStream());
            outputStream = socket.getOutputStream();
            socket.setTcpNoDelay(true);
            // Allows 30 seconds for the first frame; run lowers this to 4 seconds once a frame has
            // arrived.
            socket.setSoTimeout(30000);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            InetAddress mymagicAddr = InetAddress.getByName("localhost");
        } catch (Exception e) {
        }
    }

    private TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * One read of up to 64 bytes is treated as the whole reply: "success" gives 1, not-found or
     * under-close text gives -1, and anything else gives 0.
     */
    private int readSessionResult() throws IOException {
        byte[] reply = new byte[64];
        int bytesRead = inputStream.read(reply);
        String replyText = new String(reply, 0, bytesRead);
        if (replyText.indexOf("success") >= 0)
            return 1;
        else if (replyText.indexOf("callnotfound") >= 0 || replyText.indexOf("404- Not found") >= 0
                || replyText.indexOf("callunderclose") >= 0) {
            return -1;
        } else return 0;
    }

    /**
     * The closed flag makes repeat calls do nothing, so both run's exit and outside callers can
     * call this.
     */
    public void close() {
        try {
            if (!closed) {
                socket.close();
                isRunning = false;
                closed = true;
            } else {
                boolean enableLogger = SettingsActivity.enableLogger;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean closed = false;

    @Override
    public void run() {
        isRunning = true;
        while (isRunning) {
            try {
                // A frame is ptime*20 bytes (ptime 20 gives 400), and readFully blocks until all
                // of them arrive or the timeout fires.
                byte[] frame = new byte[ptime * 20];
                int len = ptime * 20;
                inputStream.readFully(frame);
                // A result of 1 marks the frame as signaling, so it is not passed to decodeMedia.
                int signalResult = audioHandler.mediaSignaling(frame);
                errorCount = 0;
                if (firstPacket) {
                    firstPacket = false;
                    socket.setSoTimeout(4000);
                }
                if (len > 0) {
                    String decodeMessage = "  decodeM  --- > " + len;
                    if (signalResult != 1) audioHandler.decodeMedia(frame, len);
                } else {
                    isRunning = false;
                    break;
                }
            } catch (SocketTimeoutException ste) {
                // The loop keeps reading after a timeout; the flag only asks the streamer to open
                // a replacement socket.
                createNewSock = true;
            } catch (SocketException soe) {
                createNewSock = true;
            } catch (Exception e) {
                try {
                    // A connection reset passes the same five-byte signal frame to the handler
                    // that SSlAudio.stopStream sends.
                    if (e.getMessage() != null && e.getMessage().contains("reset by peer")) {
                        byte[] stopSignal = new byte[5];
                        stopSignal[0] = 4;
                        stopSignal[1] = 4;
                        stopSignal[2] = 4;
                        stopSignal[3] = 4;
                        audioHandler.mediaSignaling(stopSignal);
                    }
                } catch (Exception ignored) {
                }
                e.printStackTrace();
                // The fifth consecutive failure ends the loop: errorCount reaches 4 after four
                // failures, and the next one breaks.
                if (errorCount == 4) {
                    break;
                }
                errorCount++;
            }
        }
        try {
            close();
        } catch (Exception e) {
            String closeMessage = " Already c method invoke" + e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * A 64-byte buffer is the call-id block: it is written and the server's reply is returned, or 0
     * when the exchange fails. Any other length is media and returns 1 after writing.
     */
    public int send(byte[] buffer, int length) {
        // Used only when the write throws: 0 for a failed call-id exchange, 1 for media.
        int result = length == 64 ? 0 : 1;
        try {
            if (SettingsActivity.enableLogger) {
                String sendMessage = " send  " + host + " , len : " + length + " , this.threadID:" + threadId;
            }
            if (length == 64) {
                outputStream.write(buffer, 0, length);
                outputStream.flush();
                result = readSessionResult();
                // Only the transport with thread id 0 starts reading as soon as the call id is
                // answered; the others start on their first media send.
                if (threadId == 0) start();
                return result;
            } else {
                if (!isRunning)
                    start();
                outputStream.write(buffer, 0, length);
                outputStream.flush();
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
