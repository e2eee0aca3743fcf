/*
 * Keeps one process-wide SSH session in static fields. init() opens it with a password, pf() adds
 * a local port forward through it, and disconnect() closes it; pf() needs a prior successful
 * init().
 */
package com.prirara.zeo.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.prirara.zeo.ui.generic.SettingsActivity;

public class SSHTunnel {

    public static JSch jsch = new JSch();
    public static Session session = null;

    public static boolean init(String remoteHost, String password, String username, int port) {
        try {
            // Any previous session is closed first, so only one session is open at a time.
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            session = jsch.getSession(username, remoteHost, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            // Sets a 10-second timeout for the connection.
            session.setTimeout(10000);
            session.connect();
            return true;
        } catch (JSchException e) {
            e.toString();
        } catch (Exception e) {
            e.toString();
        }
        return false;
    }

    public static boolean pf(String host, int localport, int destport) {
        try {
            // Connections to localport on this device are carried over the session to
            // host:destport. With a null session this throws NullPointerException, which this
            // catch does not handle.
            session.setPortForwardingL(localport, host, destport);
            boolean enableLogger = SettingsActivity.enableLogger;
            return true;
        } catch (JSchException e) {
            e.toString();
        }
        return false;

    }

    public static void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }


}
