package com.prirara.zeo.media.udpSkipCopy;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpSkipCopyMediaTransport extends Thread {

    public DatagramSocket datagramSocket = null;
    public int headBytes = 0;

    public GenericAudio genericAudio = null;
    public UdpSkipCopyMediaTransport oldTransport;

    public volatile boolean receiving = true;


    public UdpSkipCopyMediaTransport(DatagramSocket datagramSocket, GenericAudio genericAudio, int sendCount, int headBytes) {
        this.datagramSocket = datagramSocket;
        this.headBytes = headBytes;
        try {
            this.datagramSocket.setSoTimeout(30000);
            InetAddress address = InetAddress.getByName("localhost");
            this.genericAudio = genericAudio;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOldTransport(UdpSkipCopyMediaTransport oldTransport) {
        this.oldTransport = oldTransport;
    }

    @Override
    public void run() {
        byte[] incomingData = new byte[4024];
        DatagramPacket incomingPacket = new DatagramPacket(incomingData, incomingData.length);

        try {
            while (receiving) {
                datagramSocket.receive(incomingPacket);

                int signalResult = genericAudio.mediaSignaling(incomingData);

                // First packet on the new port ends the previous listener
                if (oldTransport != null && oldTransport.receiving) {
                    oldTransport.stopReceiving();
                }

                int portLenMod = (incomingPacket.getLength() % 10);
                if (SettingsActivity.enableLogger)
                    new StringBuilder(" recvPkt ").append("len= :").append(incomingPacket.getLength()).append(" portLenMod= ").append(portLenMod).append(" rm_head=").append(headBytes).toString();

                if (signalResult != 1)
                    genericAudio.decodeMedia(Arrays.copyOfRange(incomingPacket.getData(), headBytes, incomingPacket.getData().length - portLenMod), ((incomingPacket.getLength() - portLenMod) - headBytes));

            }
        } catch (SocketTimeoutException e) {
            new StringBuilder(" stopStream :").append(e.toString()).toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // the port is freed however the loop ends: a timeout, stopReceiving or an I/O error
            datagramSocket.close();
        }
    }

    public void stopReceiving() {
        receiving = false;
    }


}
