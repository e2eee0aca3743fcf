/*
 * Carries one audio media stream over a plain TCP socket. The constructor connects, send pushes a
 * 192-byte register message and reads back a status, and the thread's run loop reads fixed-size
 * blocks into GenericAudio.decodeMedia. The reader starts only after the register reply has been
 * read, so status bytes are never decoded as audio. Any read failure other than a timeout ends the
 * loop, and the closed flag turns repeat close calls into no-ops.
 */
package com.prirara.zeo.media.tcp_spm;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class tcpSpmMediaTransport extends Thread {

    public boolean firstPacket = true;

    public GenericAudio audio;
    public int frameSize;

    public int threadId = 0;

    public static boolean createNewSock = false;

    public Socket socket = null;
    public DataInputStream input = null;
    public OutputStream output = null;


    public boolean isRunning = false;
    public boolean closed = false;

    public static ArrayList<String> magicIp = new ArrayList<>();


    public tcpSpmMediaTransport(String ip, int port, GenericAudio _audio, int _threadId, int _frameSize, String tag) {

        audio = _audio;
        frameSize = _frameSize;
        threadId = _threadId;
        firstPacket = true;

        createNewSock = false;

        try {

            if (SettingsActivity.enableLogger) {
                String msg = tag + "->" + ip + " | p = " + port + "  TID=" + threadId;
            }

            // If resolving or connecting throws, the exception is only printed and the streams
            // stay null; send then falls into its catch and returns 0.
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
     * Reads one chunk of up to 192 bytes. "ok" or "success" in any case gives 1, an exact-case
     * error token gives -1, and anything else gives 0; success is checked first, so it wins when
     * both appear.
     */
    private int readSessionResult() throws IOException {

        byte[] buffer = new byte[192];
        int size = input.read(buffer);

        String res = new String(buffer, 0, size);

        if (SettingsActivity.enableLogger) {
            String msg = " ret " + res;
        }

        if (res.toLowerCase().contains("ok") || res.toLowerCase().contains("success")) {
            return 1;

        } else if (res.contains("badrequest") || res.contains("callnotfound") || res.contains("404- Not found") || res.contains("callunderclose")) {
            return -1;

        } else {
            return 0;
        }
    }

    /**
     * Also clears isRunning, so the reader loop stops at its next check.
     */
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

                // Blocks are frameSize * 20 bytes, e.g. 3200 for 160-byte frames. Because len is
                // fixed rather than read, the stop branch below is taken only when frameSize is 0.
                byte[] buffer = new byte[frameSize * 20];
                int len = frameSize * 20;


                input.readFully(buffer);

                if (firstPacket) {
                    firstPacket = false;
                    // Until the first block arrives, reads have no timeout. Afterwards a stall
                    // over 4000 ms throws SocketTimeoutException, which is ignored, and the loop
                    // simply reads again.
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

            } catch (Exception e) {
                e.printStackTrace();
                // end of stream, reset or closed socket: every later read fails too
                isRunning = false;

            }

        }// end of while loop

        // Reached on every loop exit; close ignores the call if it has already run.
        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }// end of run


    /**
     * A size of exactly 192 means registration: bytes 188 to 191 become CRLF CRLF, the message is
     * sent, the status is read on the caller's thread, and then thread 0 starts reading. Other
     * sizes are media and are written after starting the reader if needed. Returns the register
     * status, 1 for media, or 0 on any exception.
     */
    public int send(byte[] buffer, int size) {

        int ret = 1;

        try {

            if (size == 192) { // register
                buffer[188] = '\r';
                buffer[189] = '\n';
                buffer[190] = '\r';
                buffer[191] = '\n';

                if (SettingsActivity.enableLogger) {
                    String msg = "tx:" + size + " tid=" + threadId + " " + new String(buffer, 0, size);
                }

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

                // Starts the reader for threads other than 0, or for a stream that never
                // registered; the state check prevents a second start.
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
