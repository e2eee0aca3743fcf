/*
 * Runs two-way audio over several plain TCP connections. startStream starts recording and playback
 * and runs StreamRecorder on its own thread. The recorder opens sockCount transports, each of
 * which plays what it receives. While UdpAudio.isMute is set, it reads microphone frames in
 * 160-sample chunks, encodes them, and sends each full packet on the transport at transportIndex.
 * After a set number of packets, a background thread replaces that transport with a new connection
 * and moves transportIndex to the next slot; stopStream clears running and releases the audio
 * devices, after which the recorder closes all transports.
 */
package com.prirara.zeo.media.normalTcpAudio;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.ByteArrayOutputStream;

public class tcpAudio extends GenericAudio {

    /**
     * Static fields, shared by all instances; transportIndex picks the sending slot and is
     * advanced only by replacement threads.
     */
    public static int transportCounter;
    public static int transportIndex;
    public Thread streamThread = null;
    public boolean running = true;
    public int pending=0;
    public int sockCount=SSLSockIncCount;

    public tcpAudio(Context context, String mediaIP, int mediaPort, int frameSize, Codecs.Map codecMap) {
        super(context, mediaIP, mediaPort, frameSize, codecMap);
    }

    @Override
    public void startStream() {
        audioControl.setAudioMode();
        try {
            // A failure here is ignored; StreamRecorder calls startRecording again.
            audioRecord.startRecording();
        } catch (Exception ignored) {
        }

        audioTrack.play();
        streamThread = new Thread(new StreamRecorder());
        streamThread.start();
    }

    @Override
    public void stopStream() {
        // Cleared before release so the recorder stops starting new reads.
        running = false;
        try {
            audioTrack.stop();
            audioRecord.stop();
            // StreamRecorder reads under this lock, so the recorder is not released mid-read.
            synchronized (audioRecord) {
                audioRecord.release();
            }
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
        }
    }

    public class StreamRecorder implements Runnable {

        @Override
        public void run() {
            int ptime = TcpPtime;
            // One 160-sample chunk per ptime unit; for example, TcpPtime 10 gives 1600 samples,
            // read in ten chunks.
            int totalSamples = ptime * 160;
            FINAL_PTIME = ptime;

            short[] samples = new short[4096];
            byte[] encoded = new byte[2048];

            running = true;
            audioTrack.play();
            audioRecord.startRecording();


            tcpAudioTCPMediaTransport[] transports = new tcpAudioTCPMediaTransport[sockCount];
                transportCounter = 0;
            for (int j = 0; j < sockCount; j++) {
                if (SettingsActivity.enableLogger) {
                    String msg = " ,sockCount :"+j+" ---- > "+sockCount;
                }
                transports[j] = new tcpAudioTCPMediaTransport(mediaIPStr, mediaPort, genericAudio, transportCounter++, TcpPtime,"");
            }
            int pktsCount = 0;

            int count = 0;


            while (running) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1000);

                if (UdpAudio.isMute) {

                    // A ptime of 0 falls back to 1600 samples, which is ten chunks.
                    if (totalSamples == 0) {
                        totalSamples = 1600;
                    }

                    int i = 0;
                    while (i < totalSamples) {
                        int read;
                        // No read starts once stopStream has cleared running.
                        synchronized (audioRecord) {
                            // Once running is false, read is 0 and the encoder gets no samples.
                            read = running ? audioRecord.read(samples, 0, 160) : 0;
                        }
                        //Encode here
                        int encodedCount = RtpPlayer.m(handle, samples, 0, encoded, read, read, 0);
                        outputStream.write(encoded, 0, encodedCount);
                        i += 160;
                    }

                    byte[] tcpData = outputStream.toByteArray();
                    int packetSize = tcpData.length;

                    // An empty packet ends the stream.
                    if (packetSize <= 0) {

                        running = false;

                        break;

                    }
                    // Only packets of exactly TcpPtime * 20 bytes are sent, for example 200 bytes
                    // for ptime 10, which is 20 bytes per chunk; other sizes are dropped, but the
                    // counters still move on.
                    if (packetSize == TcpPtime*20) {
                        // A result of 0 means the connection broke or never opened, and it ends
                        // the stream.
                        if (transports[transportIndex].send(tcpData, packetSize) == 0) {

                            running = false;
                            break;
                        }
                    }

                    count++;
                    pending = 0;
                    if (count == sockCount) {
                        count = 0;
                    }

                    if (SettingsActivity.enableLogger) {
                        String msg = " ,sockCount :"+sockCount+", "+packetSize+" "+pktsCount+" "+ SslNewPortCount+" , nx ="+transportIndex+" "+ TcpPtime;
                    }

                    pending++;

                    // pktsCount is reset to 0 and then incremented to 1, so with SslNewPortCount
                    // 50 the replacements happen at packets 51, 101, 151 and so on.
                    if (pktsCount == SslNewPortCount) {
                        // Replace the current transport with a fresh connection
                        final int slotCount = sockCount;
                        Thread replaceThread = new Thread() {
                            @Override
                            public void run() {
                                // Connecting inside this thread keeps the send loop from waiting;
                                // the old transport keeps sending until the swap.
                                tcpAudioTCPMediaTransport newTransport = new tcpAudioTCPMediaTransport(mediaIPStr, mediaPort, genericAudio, transportCounter++, TcpPtime,"");
                                // Replacements that overlap take their slots one at a time.
                                synchronized (transports) {
                                    int slot = transportIndex;

                                    // This ends the old transport's receive loop once its current
                                    // read returns; its socket is not closed here.
                                    transports[slot].running = false;
                                    transports[slot] = newTransport;

                                    // Wraps round-robin; with three slots, slot 2 is followed by
                                    // slot 0.
                                    transportIndex = slot + 1;
                                    if (transportIndex == slotCount) {
                                        transportIndex = 0;
                                    }
                                }
                            }
                        };
                        replaceThread.start();
                        pktsCount = 0;
                    }
                    pktsCount++;
                }
            }
            try {
                int i = 0;
                // Closes the transports now in the array, including any that replacements put
                // there.
                while (i < sockCount) {
                    // Closing each transport's socket also ends its pending read.
                    transports[i].close();
                    i = i + 1;
                }
            }catch(Exception ignored){}
        }

    }
}
