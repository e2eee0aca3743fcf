// Stand-in for the phone: the Robolectric-hosted session that feeds Phone its commands (file in system property
// phone.script, else standard input) and prints each screen. Machine settings come from -Dphone.pref.NAME=VALUE.
package com.prirara.zeo.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhoneSession {

    @Test
    public void session() throws Exception {
        Map<String, String> prefs = new LinkedHashMap<>();
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("phone.pref.")) prefs.put(k.substring("phone.pref.".length()), System.getProperty(k));
        }
        Phone phone = new Phone(prefs);
        System.out.print(phone.screen());
        String script = System.getProperty("phone.script");
        BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            System.out.print(phone.run(line));
            System.out.flush();
        }
    }
}
