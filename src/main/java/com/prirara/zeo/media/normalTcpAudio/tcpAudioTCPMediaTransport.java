/*
 * Wraps one TCP connection to the media server. The constructor connects and starts the thread
 * itself. run reads chunks of up to ptime * 20 bytes and passes each one to decodeMedia until end
 * of stream or an error, then closes the connection. send writes a buffer and reports 1 or 0.
 */
package com.prirara.zeo.media.normalTcpAudio;

import com.prirara.zeo.media.GenericAudio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class tcpAudioTCPMediaTransport extends Thread {
    public GenericAudio audio;

    public OutputStream output = null;
    public InputStream input = null;
    public Socket socket = null;
    public int ptime;
    public boolean running = true;
    public boolean closed=false;
    public tcpAudioTCPMediaTransport(String ipAddress, int serverPort, GenericAudio audio, int threadId, int ptime,String sessionId) {
        this.audio = audio;
        this.ptime = ptime;

        try {

            socket = new Socket(InetAddress.getByName(ipAddress),serverPort);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // These are relative weights for connection time, latency and bandwidth, so bandwidth
            // is ranked highest.
            socket.setPerformancePreferences(1000,1000,10000);
            socket.setTcpNoDelay(true);
            // The thread starts only after the connection succeeds; on failure, socket and output
            // stay null and send returns 0 through its catch.
            start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void close(){
        if(!closed) {
            try {
                socket.close();
                running = false;
                closed=true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                // A new buffer for each read, ptime * 20 bytes long, for example 200 bytes for
                // ptime 10.
                byte[] data = new byte[ptime * 20];
                int bytesRead = input.read(data, 0, ptime * 20);

                // read returns -1 at end of stream, and 0 only when ptime is 0; either case ends
                // the loop.
                if (bytesRead > 0)
                    audio.decodeMedia(data, bytesRead);
                else
                    running = false;
            } catch (Exception ex) {
                // A reset or closed socket fails every later read too.
                running = false;
                ex.printStackTrace();
            }
        }

        try {
            // close is guarded, so a later call from the recorder does nothing.
            close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 on success and 0 on failure, e.g. a broken connection or one that never opened.
     */
    public int send(byte[] data, int size) {
        try {
            output.write(data, 0, size);
            output.flush();
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
}
