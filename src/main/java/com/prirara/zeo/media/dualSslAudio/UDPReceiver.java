/*
 * Receives UDP datagrams from one address and port and passes each one to the audio object's
 * decodeMedia. run opens a socket on a free local port and first sends a 10-byte packet whose
 * first two bytes hold a header value, low byte first. It then blocks on receive in a loop until
 * close clears running and closes the socket.
 */
package com.prirara.zeo.media.dualSslAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UDPReceiver extends Thread {
    public DatagramSocket socket = null;
    public InetAddress address = null;
    public int port = 0;
    public int ptime = 200;
    public int header = 100;
    public GenericAudio audio;
    public boolean running = true;

    /**
     * If the name does not resolve, the exception is printed and address stays null; port, ptime,
     * header and audio also keep their defaults.
     */
    public UDPReceiver(String address, int port, int ptime, GenericAudio audio, int header) {
        try {
            if (SettingsActivity.enableLogger) {
                String msg = "ip :   "+address +" port ="+port;
            }
            this.address = InetAddress.getByName(address);
            this.port = port;
            this.ptime = ptime;
            this.header = header;
            this.audio = audio;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        running = false;
        // Needs run to have created the socket; closing it makes a blocked receive throw, which
        // ends run through its catch.
        socket.close();
    }

    @Override
    public void run() {
        try {
            socket = new DatagramSocket();
            // Holds ptime * 20 bytes, 4000 for the default ptime of 200; a longer datagram is cut
            // to that length.
            byte[] holder = new byte[ptime * 20];

            // The header passed to the constructor is replaced by a fixed value before its two
            // bytes are written.
            header = 12345;
            holder[0] = (byte) header;
            holder[1] = (byte) (header >> 8);

            DatagramPacket sendPacket = new DatagramPacket(holder, 10, address, port);
            socket.send(sendPacket);

            while (running) {
                DatagramPacket packet = new DatagramPacket(holder, ptime * 20);
                socket.receive(packet);
                if (SettingsActivity.enableLogger) {
                    String msg = "ssldual , udp len  "+packet.getLength()+" , ip "+ address.toString()+" : "+port;
                }

                // decodeMedia gets the shared holder array, which the next receive overwrites.
                audio.decodeMedia(packet.getData(), packet.getLength());
            }
        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }
}
