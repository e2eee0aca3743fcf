// Stand-in for the org.zoolu SIP library, written from the app's calls: one "Name: value" header;
// the value is the whole rest of the line.
package org.zoolu.sip.header;

public class Header {

    public String name;
    public String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** Finds ";name" or ";name=value" after the first ';' (parameters of Via, To, From). */
    public String getParameter(String param) {
        String[] parts = value.split(";");
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            String key = eq < 0 ? p : p.substring(0, eq).trim();
            if (key.equalsIgnoreCase(param)) return eq < 0 ? "" : p.substring(eq + 1).trim();
        }
        return null;
    }

    public boolean hasParameter(String param) {
        return getParameter(param) != null;
    }
}
