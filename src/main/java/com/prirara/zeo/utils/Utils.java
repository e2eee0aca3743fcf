package com.prirara.zeo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.service.SipService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;

public class Utils {

    /**
     * Looks the name up over DNS-over-HTTPS and returns the answer's data, Base64 decoded (a JSON
     * array of outbound addresses). The bases come from the PREF_GDOMAIN and PREF_CFDOMAIN
     * settings, BuildConfig's by default; index picks the base, and a failed first try moves on to
     * the next one. When no base answers, the text returned contains "exception".
     */
    public static String getSMDNS(Context context, String name, String username, int index, boolean retried) {
        SharedPreferences prefs = context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        String[] bases = {prefs.getString("PREF_GDOMAIN", BuildConfig.gdomain), prefs.getString("PREF_CFDOMAIN", BuildConfig.cfdomainm)};
        try {
            JSONObject answer = new JSONObject(httpGet(bases[index] + name + BuildConfig.dnsUrl))
                    .getJSONArray("Answer").getJSONObject(0);
            return new String(Base64.decode(answer.getString("data"), Base64.DEFAULT), "UTF-8").trim();
        } catch (Exception e) {
            if (!retried && index + 1 < bases.length) {
                return getSMDNS(context, name, username, index + 1, true);
            }
            return "[\"exception\"]";
        }
    }

    /**
     * The DNS query (CNAME) for the name under the lookup domain, in DNS wire format, Base64url
     * without padding as a DoH GET carries it. SMOUT sends it as its burl header.
     */
    public static String formDohByteReq(String name, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int id = Helper.generateRandom(0, 0xffff);
        out.write(id >> 8);
        out.write(id & 0xff);
        // recursion desired, one question
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(1);
        for (int i = 0; i < 6; i++) {
            out.write(0);
        }
        for (String label : (name + BuildConfig.dnsUrl.split("&")[0]).split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(), 0, label.length());
        }
        out.write(0);
        // QTYPE CNAME, QCLASS IN
        out.write(0);
        out.write(5);
        out.write(0);
        out.write(1);
        return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Transforms the text with the service's native a() and returns the bytes in the "{b1,b2,...}"
     * form the preferences keep. byteD is its inverse.
     */
    public static String dataE(String value) {
        byte[] input = value.getBytes();
        byte[] output = new byte[input.length];
        int size = SipService.a(input, input.length, output, output.length);
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "" : ",").append(output[i]);
        }
        return sb.append("}").toString();
    }

    public static String byteD(byte[] input, Context context) {
        byte[] output = new byte[input.length];
        int size = SipService.b(input, input.length, output, output.length);
        return new String(output, 0, size);
    }

    /**
     * Reads the "{b1,b2,...}" form back into bytes.
     */
    public static byte[] getByteArray(String value) {
        String[] parts = value.trim().replace("{", "").replace("}", "").split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = Byte.parseByte(parts[i].trim());
        }
        return bytes;
    }

    /**
     * "encrypt" turns the text into Base64, "decrypt" turns it back; text that is not Base64 is
     * returned as it is.
     */
    public static String textR(String value, String mode) {
        try {
            if (mode.equals("encrypt")) {
                return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
            }
            return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static short[] toShorts(Short[] values) {
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            shorts[i] = values[i];
        }
        return shorts;
    }

    public static boolean checkEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /**
     * The first address of this device that is not a loopback one, IPv4 or IPv6 as asked.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (Exception e) {
        }
        return useIPv4 ? "127.0.0.1" : "::1";
    }

    /**
     * 1 when the device has a global IPv6 address, else 0.
     */
    public static int validateIpv6reachable() throws IOException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet6Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public static String uniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The address lookups take BuildConfig's values as they are.
     */
    public static String getIpInfo() throws IOException {
        return httpGet(BuildConfig.ipinfo);
    }

    public static String getNat() throws IOException {
        return httpGet(BuildConfig.amazonMyIp);
    }

    public static String httpGet(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
