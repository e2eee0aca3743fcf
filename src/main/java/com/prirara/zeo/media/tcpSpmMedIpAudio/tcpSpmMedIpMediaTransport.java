/*
 * Carries one audio media stream over a plain TCP socket. The constructor connects, send pushes a
 * 192-byte register message and reads back a session status, and the thread's run loop then reads
 * fixed-size blocks into GenericAudio.decodeMedia. The register reply may also carry an encrypted
 * address list, which is parsed into the static spmMagicIp list that all instances share. Reading
 * starts only after the reply has been consumed, so status bytes never reach the decoder.
 */
package com.prirara.zeo.media.tcpSpmMedIpAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class tcpSpmMedIpMediaTransport extends Thread {

    /**
     * Cleared after the first full block arrives, which is when the 4-second read timeout is
     * armed.
     */
    public boolean firstPacket = true;

    public GenericAudio audio;
    public int frameSize;

    public int threadId = 0;
    /**
     * Counts read failures in a row, not counting timeouts; a successful read resets it, and the
     * fourth failure in a row ends run.
     */
    public int errorCount = 0;

    /**
     * Static, so every instance shares it: each constructor resets it, and any reader that hits a
     * read timeout sets it.
     */
    public static boolean createNewSock = false;

    public Socket socket = null;
    public DataInputStream input = null;
    public OutputStream output = null;


    public boolean isRunning = false;
    public boolean closed = false;

    /**
     * Addresses from the latest register reply that had a usable tms6 or tms4 part; left unchanged
     * when a reply has neither.
     */
    public static ArrayList<String> spmMagicIp = new ArrayList<>();


    public tcpSpmMedIpMediaTransport(String ip, int port, GenericAudio _audio, int _threadId, int _frameSize, String tag) {

        audio = _audio;
        errorCount = 0;
        frameSize = _frameSize;
        threadId = _threadId;
        firstPacket = true;
        createNewSock = false;

        try {

            if (SettingsActivity.enableLogger) {
                String msg = "----- init  ip : " + ip + "  , p= " + port + " threadID =" + threadId;
            }

            // If resolving or connecting throws, the exception is only printed and socket, input
            // and output stay null; send then falls into its catch and returns 0.
            socket = new Socket(InetAddress.getByName(ip), port);

            input = new DataInputStream(socket.getInputStream());
            output = socket.getOutputStream();

            socket.setPerformancePreferences(1000, 1000, 10000);
            socket.setTcpNoDelay(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads one chunk of up to 64 bytes. Its text decides the returned status, and its trailer may
     * announce an encrypted payload that follows on the stream.
     */
    private int readSessionResult() throws IOException {

        byte[] buffer = new byte[64];
        int size = input.read(buffer);

        String res = new String(buffer, 0, size);

        try {

            // Byte 60 marks the trailer, and bytes 62 (low) and 63 (high) give the payload length.
            // For example, 0x10 and 0x01 give 0x0110 = 272 bytes, all read before decrypting.
            int marker = buffer[60] & 0xff;

            if (marker == 0x1A) {

                int lengthHigh = (buffer[63] & 0xff) << 8;
                int lengthLow = (buffer[62] & 0xff);

                int len = lengthHigh | lengthLow; // 0 -  65535

                byte[] encrypted = new byte[len];
                input.readFully(encrypted);

                byte[] decrypted = GenericAudio.decrypt(encrypted, len);

                String reply = new String(decrypted, 0, len);

                reply = reply.trim();

                if (SettingsActivity.enableLogger) {
                    String msg = " size  " + len + " " + reply;
                }

                if (reply.contains(";") && reply.contains("tms")) {

                    String parts[] = reply.split(";");


                    // The first part's addresses are used only when the device reports IPv6
                    // reachability; otherwise the second part is tried if it is tagged tms4.
                    if (Utils.validateIpv6reachable() == 1 && parts[0].contains("tms6")) {

                        reply = parts[0]; //  selecting :ipv6

                        //  tms6 ip1, ip2
                        reply = reply.replace(";", "");

                        // For example, a part "tms6,x, y" splits into "tms6", "x" and " y"; the
                        // tag token and empty entries are skipped and spaces stripped, leaving x
                        // and y.
                        String addresses[] = reply.split(",");
                        spmMagicIp.clear();

                        for (int i = 0; i < addresses.length; i++) {

                            if (!addresses[i].equals("tms6") && !addresses[i].equals("")) {
                                spmMagicIp.add(addresses[i].trim().replace(" ", ""));
                            }

                        }

                    } else if (parts.length > 1 && parts[1].contains("tms4")) { // whens there is ipv4 or ip v6

                        reply = parts[1]; // selectign ipv4

                        //  tms4 ip1, ip2
                        reply = reply.replace(";", "");

                        String addresses[] = reply.split(",");
                        spmMagicIp.clear();

                        for (int i = 0; i < addresses.length; i++) {

                            if (!addresses[i].equals("tms4") && !addresses[i].equals("")) {
                                spmMagicIp.add(addresses[i].trim().replace(" ", ""));
                            }

                        }

                    }

                }

                if (SettingsActivity.enableLogger) {
                    String msg = "spmMagicIp >>>>>>  " + spmMagicIp + " size : " + spmMagicIp.size();
                }

            }

        } catch (Exception e) {
            // Parse failures are swallowed, so the status below is still computed from the first
            // chunk.
            String msg = "--- " + e.getMessage();
        }


        // Success words match in any case and are checked first, so a reply holding both a success
        // word and an error token yields 1; error tokens must match case exactly.
        if (res.toLowerCase().contains("ok") || res.toLowerCase().contains("success")) {
            return 1;

        } else if (res.contains("badrequest") || res.contains("callnotfound") || res.contains("404- Not found") || res.contains("callunderclose")) {
            return -1;

        } else {
            return 0;
        }
    }

    public void close() {

        if (!closed) {

            try {
                if (socket != null)
                    socket.close();
                isRunning = false;
                closed = true;

                if (SettingsActivity.enableLogger) {
                    String msg = "  TID=" + threadId;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            if (SettingsActivity.enableLogger) {
            }
        }
    }

    @Override
    public void run() {

        isRunning = true;

        while (isRunning) {

            try {

                // Each read waits for exactly frameSize * 20 bytes, e.g. 3200 bytes for 160-byte
                // frames. len is that product, not a count of bytes read, so the stop branch below
                // runs only when frameSize is 0.
                byte[] buffer = new byte[frameSize * 20];
                int len = frameSize * 20;

                input.readFully(buffer);

                errorCount = 0;

                if (firstPacket) {
                    firstPacket = false;
                    // No timeout applies while waiting for the first block. After it, a read that
                    // waits over 4000 ms throws SocketTimeoutException, which sets createNewSock
                    // but keeps the loop going.
                    socket.setSoTimeout(4000);

                }

                if (len > 0) {
                    audio.decodeMedia(buffer, len);

                } else {
                    isRunning = false;
                    break;
                }

            } catch (SocketTimeoutException e) {
                String msgr = " Already c method invoke" + e.getMessage();
                createNewSock = true;

            } catch (Exception e) {
                e.printStackTrace();
                errorCount++;

                if (errorCount == 4) {
                    break;
                }

            }

        }// end of while loop

        // Runs however the loop ends; close ignores the call if it has already run.
        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }// end of run


    /**
     * A size of exactly 192 means registration: the last four bytes become CRLF CRLF, the message
     * is sent, the status is read on the caller's thread, and then thread 0 starts its reader. Any
     * other size is media: the reader is started if this thread has never started, then the bytes
     * are written. Returns the register status (1, 0 or -1), 1 for media, and 0 if anything
     * throws.
     */
    public int send(byte[] buffer, int size) {

        int ret = 1;

        try {

            if (size == 192) { // register
                buffer[188] = '\r';
                buffer[189] = '\n';
                buffer[190] = '\r';
                buffer[191] = '\n';


                output.write(buffer, 0, size);
                output.flush();

                ret = readSessionResult();

                //  1 ->ok
                // -1 ->unAuthorize
                // 0 ->RegFailed

                if (threadId == 0) {
                    this.start(); // we r start listening ws
                }

            } else {

                // Starts the reader for streams with a threadId other than 0, or for any stream
                // that never registered; the state check prevents a second start.
                if (getState() == State.NEW) {
                    this.start();
                }

                if (SettingsActivity.enableLogger) {
                    String msg = "tx:" + size + " tid=" + threadId;
                }

                output.write(buffer, 0, size);
                output.flush();

            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }

        return ret;
    }

}
