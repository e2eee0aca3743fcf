// Stand-in for the org.zoolu SIP library, written from the app's calls: sends and receives SIP
// text over UDP (one message per datagram) and TCP (framed by Content-Length), and hands received
// messages to listeners: responses by their top Via branch, requests by their Call-ID.
// "tls" is carried as TCP: the stand-in server speaks SIP on UDP and TCP only.
package org.zoolu.sip.provider;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipProvider {

    public static Random random = new Random();
    public String viaAddr;
    public int port;
    public String transport = "udp";
    public SipURL outboundProxy = null;
    public DatagramSocket udpSocket;
    public HashMap<String, Socket> tcpConnections = new HashMap<String, Socket>();
    public Hashtable<String, SipProviderListener> listeners = new Hashtable<String, SipProviderListener>();
    public boolean halted = false;

    public SipProvider(String viaAddr, int port) {
        this(viaAddr, port, new String[]{"udp"}, "0.0.0.0");
    }

    /**
     * Only protocols[0] is read, and a UDP socket is bound whatever it names. No TCP socket
     * listens, so TCP carries only connections this provider opens itself, whereas RFC 3261
     * servers must handle requests that arrive over TCP.
     */
    public SipProvider(String viaAddr, int port, String[] protocols, String ifAddr) {
        this.viaAddr = viaAddr;
        try {
            InetAddress bindAddr = InetAddress.getByName(ifAddr);
            try {
                udpSocket = new DatagramSocket(port, bindAddr);
            } catch (Exception busy) {
                udpSocket = new DatagramSocket(0, bindAddr);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.port = udpSocket.getLocalPort();
        setDefaultTransport(protocols[0]);
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[65535];
                while (!halted) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udpSocket.receive(p);
                        String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        text = text.replaceFirst("^\\s+", "");
                        if (text.length() > 0) received(text, p.getAddress().getHostAddress(), p.getPort(), "udp");
                    } catch (Exception e) {
                        if (udpSocket.isClosed()) return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** "udp", "tcp" or "tls"; tls is sent as tcp (see the note at the top). */
    public void setDefaultTransport(String proto) {
        transport = proto.equalsIgnoreCase("udp") ? "udp" : "tcp";
    }

    public String getDefaultTransport() {
        return transport;
    }

    public void setOutboundProxy(SipURL url) {
        outboundProxy = url;
    }

    public SipURL getOutboundProxy() {
        return outboundProxy;
    }

    public String getViaAddress() {
        return viaAddr;
    }

    public int getPort() {
        return port;
    }

    public void addSipProviderListener(String key, SipProviderListener listener) {
        listeners.put(key, listener);
    }

    public void removeSipProviderListener(String key) {
        listeners.remove(key);
    }

    /**
     * Sends a request to the outbound proxy when set, else to its request URI's host and port; a
     * response goes back to where its request came from.
     */
    public boolean sendMessage(Message msg) {
        if (!msg.isRequest()) {
            return sendRaw(msg.transport, msg.remoteHost, msg.remotePort, msg.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The host is looked up as a plain name, with no RFC 3263 NAPTR or SRV step. The transport
        // stays the default one even for a request over 1300 bytes, which RFC 3261 requires to go
        // over a congestion-controlled transport.
        SipURL target = outboundProxy != null ? outboundProxy : new SipURL(msg.getRequestURI());
        return sendRaw(transport, target.getHost(), target.getPort(), msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    public boolean sendRaw(String proto, String host, int port, byte[] data) {
        if (halted) return false;
        try {
            if (proto.equals("udp")) {
                udpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            } else {
                Socket s = getConnection(host, port);
                synchronized (s) {
                    s.getOutputStream().write(data);
                    s.getOutputStream().flush();
                }
            }
            return true;
        } catch (Exception e) {
            synchronized (this) {
                tcpConnections.remove(host + ":" + port);
            }
            return false;
        }
    }

    /** One connection per host:port, read by its own thread until it closes. */
    synchronized Socket getConnection(final String host, final int port) throws Exception {
        final String key = host + ":" + port;
        Socket s = tcpConnections.get(key);
        if (s != null && !s.isClosed()) return s;
        final Socket sock = new Socket();
        sock.connect(new InetSocketAddress(host, port), 5000);
        tcpConnections.put(key, sock);
        Thread t = new Thread() {
            public void run() {
                try {
                    InputStream in = sock.getInputStream();
                    String text;
                    while (!halted && (text = readTcpMessage(in)) != null) {
                        received(text, host, port, "tcp");
                    }
                } catch (Exception e) {
                }
                try {
                    sock.close();
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return sock;
    }

    /** Reads up to the blank line (skipping keep-alive CRLFs before it), then Content-Length bytes. */
    static String readTcpMessage(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int tail = 0, c;
        while (tail != 0x0d0a0d0a) {
            if ((c = in.read()) < 0) return null;
            if (head.size() == 0 && (c == '\r' || c == '\n')) continue;
            head.write(c);
            tail = (tail << 8) | c;
        }
        String text = head.toString("UTF-8");
        Matcher m = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(text);
        // A header block without Content-Length gives an empty body here, though RFC 3261 requires
        // Content-Length on stream transports.
        byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
        new DataInputStream(in).readFully(body);
        return text + new String(body, StandardCharsets.UTF_8);
    }

    void received(String text, String host, int port, String proto) {
        try {
            Message msg = new Message(text);
            msg.remoteHost = host;
            msg.remotePort = port;
            msg.transport = proto;
            SipProviderListener listener = listeners.get(msg.isRequest() ? msg.getCallIdHeader().getCallId()
                    : msg.getViaHeader().getBranch());
            if (listener != null) listener.onReceivedMessage(this, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String pickBranch() {
        return "z9hG4bK" + pickTag();
    }

    public static String pickTag() {
        return Long.toHexString(random.nextLong() & 0xffffffffL | 0x100000000L).substring(1);
    }

    public synchronized void halt() {
        halted = true;
        udpSocket.close();
        for (Socket s : tcpConnections.values()) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
        tcpConnections.clear();
        listeners.clear();
    }
}
