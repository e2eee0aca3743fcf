// Stand-in for the org.zoolu SIP library, written from the app's calls: a SIP request or response
// as start line, headers and body; toString() gives the raw text with Content-Length.
package org.zoolu.sip.message;

import org.zoolu.sip.header.CallIdHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.ViaHeader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Message {

    public String firstLine = "";
    public ArrayList<Header> headers = new ArrayList<Header>();
    public String body = "";
    /** Where a received message came from ("udp" or "tcp"), so a response goes back the same way. */
    public String remoteHost = null;
    public int remotePort = 0;
    public String transport = null;

    public Message() {
    }

    public Message(String text) {
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) end = text.length();
        String[] lines = text.substring(0, end).split("\r\n");
        firstLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Length")) continue;
            headers.add(new Header(name, lines[i].substring(colon + 1).trim()));
        }
        body = end + 4 <= text.length() ? text.substring(end + 4) : "";
    }

    public boolean isRequest() {
        return !firstLine.startsWith("SIP/");
    }

    /** The request's method, or for a response the method named in its CSeq. */
    public String getMethod() {
        if (isRequest()) return firstLine.split(" ")[0];
        return getHeader("CSeq").getValue().trim().split("\\s+")[1];
    }

    public String getRequestURI() {
        return firstLine.split(" ")[1];
    }

    public int getStatusCode() {
        return Integer.parseInt(firstLine.split(" ")[1]);
    }

    /** The status line after the version, e.g. "200 OK". */
    public String getStatusLine() {
        return firstLine.substring(firstLine.indexOf(' ') + 1);
    }

    public int getCSeq() {
        return Integer.parseInt(getHeader("CSeq").getValue().trim().split("\\s+")[0]);
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    public Header getHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) return h;
        }
        return null;
    }

    public void addHeader(Header header, boolean top) {
        if (top) headers.add(0, header);
        else headers.add(header);
    }

    /** Replaces the first header of that name in place, or adds it at the end. */
    public void setHeader(Header header) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                headers.set(i, header);
                return;
            }
        }
        headers.add(header);
    }

    public void removeHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) headers.remove(i);
        }
    }

    public ViaHeader getViaHeader() {
        return new ViaHeader(getHeader("Via").getValue());
    }

    public boolean hasCallIdHeader() {
        return hasHeader("Call-ID");
    }

    public CallIdHeader getCallIdHeader() {
        return new CallIdHeader(getHeader("Call-ID").getValue());
    }

    public String getBody() {
        return body;
    }

    public void setBody(String contentType, String body) {
        if (contentType != null && body != null) setHeader(new Header("Content-Type", contentType));
        this.body = body == null ? "" : body;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        for (Header h : headers) {
            sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return sb.append(body).toString();
    }
}
