package com.prirara.zeo;

import com.prirara.zeo.phone.Phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts the stand-in operator server once per test JVM, with the test data (its own ports, so a server
 * started by hand does not get in the way), and phones whose settings point the app at it.
 */
public class StandIn {

    /** The data file: the test data, or the one that STANDIN_DATA names (to run beside another server). */
    public static final String DATA = System.getenv().getOrDefault("STANDIN_DATA", "src/test/resources/stand-in-data.json");
    public static final StringBuffer output = new StringBuffer();
    public static JSONObject ports;
    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        ports = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)))).getJSONObject("ports");
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--data", DATA, "--cert", "target/stub-tls.pem").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", ports.getInt("media_tls"))) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start:\n" + output);
    }

    /** A phone on the splash screen, its settings pointing at the stand-in server. */
    public static Phone phone() throws Exception {
        return phone(new HashMap<String, String>());
    }

    /** A phone as phone() gives, with some settings replaced. */
    public static Phone phone(Map<String, String> extra) throws Exception {
        start();
        String http = "127.0.0.1:" + ports.getInt("http");
        Map<String, String> prefs = new HashMap<>();
        prefs.put("PREF_GDOMAIN", "http://" + http + "/resolve?name=");
        prefs.put("PREF_CFDOMAIN", "http://" + http + "/resolve?name=");
        prefs.put("PREF_SESSION_LOG_IP", http);
        prefs.put("PREF_SM_FETCH_OUT", bytes("127.0.0.1:" + ports.getInt("sip")));
        prefs.putAll(extra);
        return new Phone(prefs);
    }

    /** The "{b1,b2,...}" form that the app keeps addresses in. */
    public static String bytes(String text) {
        StringBuilder sb = new StringBuilder("{");
        for (byte b : text.getBytes()) {
            sb.append(sb.length() == 1 ? "" : ",").append(b);
        }
        return sb.append("}").toString();
    }

    /** Logs in from the splash screen and returns the dialer's screen. */
    public static String login(Phone phone, String opcode, String user, String password) {
        phone.run("wait 2500");
        phone.run("type opcode " + opcode);
        phone.run("type username " + user);
        phone.run("type password " + password);
        phone.run("tap login");
        return phone.run("wait 4000");
    }
}
