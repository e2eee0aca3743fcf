/*
 * Runs a UDP audio call over one DatagramSocket. startStream sets the audio mode, starts the
 * recorder and player, opens the socket, and then starts a sender thread and a receiver thread
 * that share the running flag. The sender turns each 160-sample block into an RTP packet with a
 * rising sequence number and timestamp and sends it to the remote media address. The receiver
 * strips the RTP header from each datagram and passes the payload to decodeMedia. stopStream
 * clears running and closes the socket, which ends both loops, and then releases the audio
 * devices.
 */
package com.prirara.zeo.media.udp;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.RtpPacket;
import com.prirara.zeo.media.codecs.Codecs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Sends each encoded 160-sample block as one RTP packet over UDP and plays the RTP packets that
 * come back on the same socket.
 */
public class UdpAudio extends GenericAudio {

    /**
     * True while audio flows. SipService.mute(isOn) sets it to !isOn, and the other transports
     * read it too.
     */
    public static boolean isMute = true;
    /**
     * Shared by both threads and stopStream; once it is false, each loop exits at its next check.
     */
    public boolean running = true;
    public DatagramSocket socket = null;
    public Thread sendThread = null;
    public Thread receiveThread = null;

    public UdpAudio(Context context, String remoteMediaIp, int remoteMediaPort, int frameSize, Codecs.Map codecMap) {
        super(context, remoteMediaIp, remoteMediaPort, frameSize, codecMap);
    }

    @Override
    public void startStream() {
        audioControl.setAudioMode();
        // A failure to start recording is ignored, so playback and the socket are still set up.
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
        }
        audioTrack.play();
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            logger.e(e);
            return;
        }
        // Set before the threads start because both loops exit at once while it is false, which is
        // how stopStream leaves it.
        running = true;
        sendThread = new Thread(new StreamSender());
        sendThread.start();
        receiveThread = new Thread(new StreamReceiver());
        receiveThread.start();
    }

    @Override
    public void stopStream() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        try {
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class StreamSender implements Runnable {
        @Override
        public void run() {
            byte[] rtpBuffer = new byte[MAX_BUFFER_SIZE];
            RtpPacket rtpPacket = new RtpPacket(rtpBuffer, rtpBuffer.length);
            // Without a codec the payload type falls back to 18, the G729 number in Codecs.
            int payloadType = codec == null ? 18 : codec.number();
            short[] lin = new short[160];
            byte[] encoded = new byte[160];
            int sequenceNumber = 0;
            long timestamp = 0;
            while (running) {
                // Packets go out only while isMute is true; otherwise the loop idles in 20 ms
                // steps and the sequence number and timestamp stay unchanged.
                if (!isMute) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                int read = audioRecord.read(lin, 0, 160);
                int len = RtpPlayer.m(handle, lin, 0, encoded, read, read, 0);
                // A result of zero or less stops both threads, since running is shared with the
                // receiver.
                if (len <= 0) {
                    running = false;
                    break;
                }
                rtpPacket.setPayloadType(payloadType);
                rtpPacket.setPayload(encoded, len);
                // Only the low 16 bits reach the header, so after 65535 the value on the wire
                // wraps to 0 while the int keeps counting.
                rtpPacket.setSequenceNumber(sequenceNumber++);
                rtpPacket.setTimestamp(timestamp);
                // The timestamp counts samples: full 160-sample reads give timestamps 0, 160, 320
                // and so on.
                timestamp += read;
                try {
                    // A send failure ends only this thread; running stays true, so the receiver
                    // keeps going.
                    socket.send(new DatagramPacket(rtpPacket.getPacket(), rtpPacket.getLength(), mediaInetAddress, mediaPort));
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    public class StreamReceiver implements Runnable {
        @Override
        public void run() {
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            while (running) {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                try {
                    // Closing the socket in stopStream makes a blocked receive throw, which ends
                    // this loop.
                    socket.receive(datagram);
                } catch (IOException e) {
                    break;
                }
                // A datagram of 12 bytes or fewer holds at most a bare header and no payload.
                if (datagram.getLength() <= 12) {
                    continue;
                }
                // buffer is reused by the next receive, so the payload is copied out before
                // decoding.
                byte[] payload = new RtpPacket(buffer, datagram.getLength()).getPayload();
                decodeMedia(payload, payload.length);
            }
        }
    }
}
