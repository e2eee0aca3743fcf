/*
 * Opens a TLS client connection to a host and port using the platform's default trust managers,
 * then writes byte buffers to it. For 64-byte sends only, it reads one reply of up to 64 bytes and
 * returns the "au" value from the JSON before the first semicolon. The constructor does all the
 * connection work and sets the socket and input fields that send and close then share. If
 * connecting fails, the exception is printed and socket stays null, so later calls fall into their
 * catch blocks.
 */
package com.prirara.zeo.media.dualSslAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.sslAudio.TLSSocketFactory;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class TLSSender extends Thread {
    /**
     * Matches only the full eight-group lowercase hex form, with no "::" shortening.
     */
    public static final String ipv6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";
    /**
     * Matches a dotted quad whose four parts each fall in 0 to 255.
     */
    public static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

    public boolean isRunning = true;
    public TLSSender(String host, int port, GenericAudio audio, int sockCount) {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = getTrustManagers();
            // Passing null key managers means the client offers no certificate of its own.
            sslContext.init(
                    null,
                    trustManagers,
                    new SecureRandom());

            SSLSocketFactory factory = sslContext.getSocketFactory();
            TLSSocketFactory tlsSocketFactory =
                    new TLSSocketFactory(factory);
            socket = (SSLSocket) tlsSocketFactory.createSocket(
                    InetAddress.getByName(host), port);
            // Set client mode
            socket.setUseClientMode(true);
            // Start handshake
            socket.startHandshake();
            input = (socket.getInputStream());
            socket.setTcpNoDelay(true);
            // A read that waits more than 60000 ms throws SocketTimeoutException, which send
            // catches and turns into "".
            socket.setSoTimeout(60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (SettingsActivity.enableLogger) {
            String msg = " --- "+host+" : "+port;
        }
    }

    // Uses the platform's default trust managers.
    private TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // A null array given to SSLContext.init makes it fall back to the installed providers'
            // default trust managers.
            return null;
        }
    }

    private int readSessionResult() throws IOException {
        byte[] buf = new byte[64];
        int len = input.read(buf);
        String reply = new String(buf, 0, len);

        JSONObject jsonObject = new JSONObject();
        return 0;
    }

    public void close() {
        // After a successful close, later calls do nothing; if socket.close throws, closed stays
        // false and the next call tries again.
        if (!closed) {
            try {
                socket.close();
                isRunning = false;
                closed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String send(byte[] data, int size){
        try {
            if (SettingsActivity.enableLogger) {
                String msg = " --- "+size+" localport "+ socket.getLocalPort();
            }

            socket.getOutputStream().write(data, 0, size);
            socket.getOutputStream().flush();

            // Only a 64-byte write waits for a reply, and the reply must contain "ok" anywhere in
            // it.
            if (size == 64) {

                String reply;
                    byte[] buf = new byte[64];
                    int len = input.read(buf);
                    reply = new String(buf, 0, len);
                    input.close();

                if (reply.contains("ok")) {
                    // For the reply {"au":"a,b"} ; ok, the part before ";" is trimmed and its
                    // spaces are removed, giving {"au":"a,b"}, and the returned value is "a:b".
                    String json = reply.split(";")[0].trim().replace(" ", "");
                    if (Helper.isJSONValid(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("au")) {
                            return jsonObject.getString("au").replace(",", ":");
                        } else {
                            return "";
                        }

                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }else {
                return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public SSLSocket socket = null;
    public InputStream input = null;
    public boolean closed = false;
}
