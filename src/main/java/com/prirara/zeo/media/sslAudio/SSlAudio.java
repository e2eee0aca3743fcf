/*
 * Captures microphone audio, encodes it, and streams it to the media server over a pool of
 * SSLMediaTransport connections. startStream sets up the audio devices and launches a
 * StreamRecorder thread. That thread registers the call id on each connection: it opens slot 0
 * itself and fills the remaining slots from a background thread. It then encodes 160-sample blocks
 * into packets and writes them to the slot at currentSocketIndex. When the packet count, the
 * shared createNewSock flag or the port-change counter calls for it, a further thread swaps a
 * fresh connection into that slot and moves the index on round-robin. stopStream clears running,
 * which ends the recording loop and stops every transport.
 */
package com.prirara.zeo.media.sslAudio;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.ByteArrayOutputStream;

/**
 * Stream encoded audio data to the server
 */
public class SSlAudio extends GenericAudio {

    public Thread streamThread = null;
    /**
     * Volatile because the recorder loop and the background connect and replace threads all poll
     * it, while stopStream clears it from another thread.
     */
    public volatile boolean running = true;
    /**
     * Advances only while sshChangePortForFirstSock is set; reaching 25 triggers a connection
     * replacement.
     */
    public int packetsSinceNewPort = 0;
    /**
     * Gives each new transport its thread id, so only the first one created gets id 0.
     */
    public int transportCount = 0;
    /**
     * Pool size, taken from SSLSockIncCount when the object is built.
     */
    public int socketCount = SSLSockIncCount;
    /**
     * Shared by the send loop and the replacement threads; it names the slot that is written to
     * and that will be replaced next.
     */
    public int currentSocketIndex = 0;

    public SSlAudio(Context context,
                    String host, int port, int packetTime, Codecs.Map codecMap) {
        super(context, host, port, packetTime, codecMap);
    }

    @Override
    public void startStream() {
        audioControl.setAudioMode();
        try {
            audioRecord.startRecording();
        } catch (Exception ignored) {
        }
        audioTrack.play();
        streamThread = new Thread(new StreamRecorder());
        streamThread.start();
        boolean enableLogger = SettingsActivity.enableLogger;
    }

    @Override
    public void stopStream() {
        // Clearing this stops the recorder loop and the retry loops of the connect threads.
        running = false;
        try {
            byte[] stopSignal = new byte[5];
            stopSignal[0] = 4;
            stopSignal[1] = 4;
            stopSignal[2] = 4;
            stopSignal[3] = 4;
            mediaSignaling(stopSignal);
        } catch (Exception ignored) {
        }
        try {
            // Stops and then releases the record and playback devices before restoring the saved
            // audio state.
            audioTrack.stop();
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean enableLogger = SettingsActivity.enableLogger;
    }

    public class StreamRecorder implements Runnable {
        @Override
        public void run() {

            // SSLPtime 20 gives 3200, read as 20 blocks of 160.
            int samplesPerPacket = SSLPtime * 160;
            FINAL_PTIME = SSLPtime;
            short[] samples = new short[4096];

            byte[] encoded = new byte[2048];
            running = true;
            audioTrack.play();
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
            }
            SSLMediaTransport[] sockArray = new SSLMediaTransport[socketCount];
            // The id gets a "call_id: " prefix and a trailing NUL, then is copied into a
            // zero-filled 64-byte array, the exact length SSLMediaTransport.send treats as the
            // call-id block.
            callID = "call_id: " + callID + String.valueOf((char) 0);
            byte[] callIDArray = new byte[64];
            byte[] callIdBytes = callID.getBytes();
            for (int i = 0; i < callIdBytes.length; i++) {
                callIDArray[i] = callIdBytes[i];
            }
            transportCount = 0;
            if (SettingsActivity.enableLogger) {
                String sockCountMessage = " sockCount :" + socketCount;
                String callIdMessage = " callID :" + callID;
                String newPortCountMessage = " SslNewPortCount :" + SslNewPortCount;
                String ptimeMessage = " ptime :" + SSLPtime;
            }
            int retryCount = 0;
            // Makes at most 3 attempts; only a reply of 1 fills slot 0, and while slot 0 is null
            // the loop below sends nothing.
            do {
                SSLMediaTransport transport = new SSLMediaTransport(mediaIPStr, mediaPort,
                        genericAudio, transportCount++, SSLPtime, "");
                int result = transport.send(callIDArray, callIDArray.length);
                if (result == 1) {
                    sockArray[0] = transport;
                    break;
                }
                retryCount++;
                String teString = "tried---" +
                        retryCount;
            } while (3 > retryCount);
            // Open the remaining sockets in the background
            new Thread() {
                @Override
                public void run() {
                    // Fills slots 1 to socketCount-1 in the background, and a slot stays null
                    // until accepted. While the reply is 0 it allows up to socketCount+1 tries, and
                    // none once running is false.
                    for (int i = 1; i < socketCount; i++) {
                        int retryCount = 0;
                        int result;
                        do {
                            SSLMediaTransport transport = new SSLMediaTransport(mediaIPStr, mediaPort,
                                    genericAudio, transportCount++, SSLPtime, "");
                            result = transport.send(callIDArray, callIDArray.length);
                            retryCount++;
                            if (result == 1) {
                                sockArray[i] = transport;
                            }
                        } while (retryCount <= socketCount && running && result == 0);
                    }
                }
            }.start();
            int id = 0;
            int written = 0;


            // Each pass builds one packet, but only while UdpAudio.isMute is set.
            while (running) {
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(1000);
                if (UdpAudio.isMute) {
                    if (samplesPerPacket == 0) samplesPerPacket = 1600;
                    int readSamples = 0;
                    while (readSamples < samplesPerPacket) {
                        int samplesRead = audioRecord.read(samples, 0, 160);
                        // Each 160-sample read is encoded and appended, so a packet is the
                        // concatenation of SSLPtime blocks.
                        int len = RtpPlayer.m(handle, samples, 0, encoded, samplesRead, samplesRead, 0);
                        outBuffer.write(encoded, 0, len);
                        readSamples += 160;
                    }

                    byte[] packet = outBuffer.toByteArray();
                    int len = packet.length;
                    if (len <= 0) {
                        running = false;
                        break;
                    } else if (len == SSLPtime * 20 && sockArray[currentSocketIndex] != null) {
                        if (sockArray[currentSocketIndex].send(packet, len) == 0) {
                            running = false;
                            break;
                        }
                    }
                    if (SettingsActivity.enableLogger) {
                        String encLenMessage = " enc_len :" + len +
                                " cunt =" + SslNewPortCount + " ++ " + written;
                    }

                    id = id + 1;
                    if (id == socketCount) id = 0;
                    if (GenericAudio.sshChangePortForFirstSock) packetsSinceNewPort++;
                    // A replacement starts when written reaches SslNewPortCount, when any
                    // transport has raised createNewSock, or when packetsSinceNewPort hits 25; the
                    // flag is cleared first so one failure triggers one replacement.
                    if (written == SslNewPortCount || SSLMediaTransport.createNewSock
                            || packetsSinceNewPort == 25) {
                        SSLMediaTransport.createNewSock = false;
                        final int socketTotal = socketCount;
                        new Thread() {
                            @Override
                            public void run() {
                                int replacements = 0;
                                int result;
                                // Retries without limit while the server's reply is 0 and the
                                // stream runs.
                                do {
                                    SSLMediaTransport transport = new SSLMediaTransport(mediaIPStr, mediaPort,
                                            genericAudio, transportCount++, SSLPtime, "");
                                    result = transport.send(callIDArray, callIDArray.length);
                                    // On a reply of 1 the old transport in the slot is retired,
                                    // the new one takes its place, and the index advances
                                    // round-robin (with 3 slots, 0 to 1 to 2 to 0). Because the
                                    // loop repeats only on 0, each thread makes one replacement.
                                    if (result == 1) {
                                        if (sockArray[currentSocketIndex] != null)
                                            sockArray[currentSocketIndex].isRunning = false;
                                        sockArray[currentSocketIndex] = transport;
                                        currentSocketIndex = currentSocketIndex + 1;
                                        if (currentSocketIndex == socketTotal) {
                                            currentSocketIndex = 0;
                                        }
                                        replacements++;
                                        if (replacements > 2 && running)
                                            break;
                                    } else if (result == -1) {
                                        if (sockArray[currentSocketIndex] != null)
                                            sockArray[currentSocketIndex].isRunning = false;
                                        break;
                                    }
                                } while (result == 0 && running);
                            }
                        }.start();
                        if (SettingsActivity.enableLogger) {
                            String newPortMessage = " ssl new port created :" + 0 + " , max_count :" + SslNewPortCount;
                        }
                        // The counter restarts at 0, and the increment below makes it 1, so the
                        // next count-based replacement comes SslNewPortCount packets later.
                        written = 0;
                    }

                    written++;
                }
            }
            // Clearing isRunning makes each transport's read loop end on its next pass, and its
            // run then closes the socket.
            try {
                // A slot that never connected is null and is skipped.
                for (int i = 0; i < socketCount; i++) {
                    if (sockArray[i] != null) sockArray[i].isRunning = false;
                }
            } catch (Exception ignored) {
            }
        }
    }
}
