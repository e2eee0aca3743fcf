package com.prirara.zeo.media.udpSkipCopy;

import android.content.Context;

import com.selsafen.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.RtpPacket;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UdpAudioSkipCopy extends GenericAudio {

    public static final String TAG = "com.prirara.zeo.media.udpSkipCopy.UdpAudioSkipCopy";
    public static int sequenceNumber = 5678;
    public static long rtpTimestamp = System.currentTimeMillis();
    public static byte[] rtpBuffer = new byte[2048];
    public static RtpPacket rtpPacket = new RtpPacket(rtpBuffer, rtpBuffer.length);
    public static boolean isMute = true;
    public Thread recordThread = null;
    public volatile boolean running = true;
    public boolean senderClosed = false;
    public boolean jniOpened = false;
    public int frameBytes = 1760;
    public boolean stopRequested = false;
    public LinkedBlockingQueue<byte[]> sendQueue = null;
    public DatagramSocket socket = null;
    public UdpSkipCopyMediaTransport mediaTransport = null;
    public UdpSkipCopyMediaTransport oldMediaTransport = null;
    public int portCounter = 0;
    public int stunCounter = 0;
    public int paddingSeq = 1;
    public int paddingSize = 0;

    public UdpAudioSkipCopy(Context context, String remoteMediaIp, int remoteMediaPort, int frameSize, Codecs.Map codecMap) {
        super(context, remoteMediaIp, remoteMediaPort, frameSize, codecMap);
    }


    private synchronized void closeJNI() {
        if (senderClosed && jniOpened && stopRequested) {
            stopRequested = false;
            try {
                RtpPlayer.c(handle);
            } catch (Exception e) {
                e.toString();
            }
        }
    }


    public static byte[] getRTP(byte[] payload) {

        rtpPacket.setPayloadType(18);
        rtpPacket.setPayload(payload, payload.length);
        rtpPacket.setTimestamp(rtpTimestamp);
        rtpPacket.setSequenceNumber(sequenceNumber++);

        rtpTimestamp += payload.length * 160;

        return Arrays.copyOf(rtpPacket.getPacket(), rtpPacket.getLength());
    }

    private void sendNormalSocket(byte[] encData, int sendCount) {
        try {
            if (socket == null)
                socket = new DatagramSocket();
            DatagramPacket packet = new DatagramPacket(encData, encData.length, this.mediaInetAddress, this.mediaPort);
            if (packet.getLength() > 0) {
                sendPkt(socket, packet);
            }

        } catch (Exception e) {
        }

        if (stunCounter == stunCount) {
            sendStunByte(socket);
            stunCounter = 0;
        }

        // Switch to a fresh local port every UdpNewPortCount packets
        if (portCounter == UdpNewPortCount) {
            try {
                socket = new DatagramSocket();
                oldMediaTransport = mediaTransport;
                mediaTransport = new UdpSkipCopyMediaTransport(socket, this.genericAudio, sendCount, paddingSize);
                mediaTransport.setOldTransport(oldMediaTransport);
                mediaTransport.start();
                this.portCounter = 0;

            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        this.portCounter++;
        this.stunCounter++;
    }

    private void sendPkt(DatagramSocket soc, DatagramPacket pkt) {

        try {
            soc.send(pkt);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendStunByte(DatagramSocket soc) {
        if (isStun) {
            byte[] stunBytes = Helper.getStun();
            DatagramPacket pkt = new DatagramPacket(stunBytes, stunBytes.length, this.mediaInetAddress, this.mediaPort);
            try {
                soc.send(pkt);
                Thread.sleep(100);
                soc.send(pkt);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private void sendLoop(int toSendFrameBytes) throws IOException {

        int ptime = 4;
        int frameSize = 15;

        try {
            ptime = Integer.parseInt(ptimeUdp.split(",")[0]);
            if (ptimeUdp.contains(",")) {
                frameSize = Integer.parseInt(ptimeUdp.split(",")[1]);
            }
            if (ptime == 0)
                ptime = 10;
            if (frameSize == 0)
                frameSize = 14;

        } catch (Exception ex) {
        }


        ByteArrayOutputStream concatenated = new ByteArrayOutputStream(1000);

        if (sendQueue == null)
            sendQueue = new LinkedBlockingQueue<byte[]>();

        if (socket == null)
            socket = new DatagramSocket();

        if (mediaTransport == null) {
            mediaTransport = new UdpSkipCopyMediaTransport(socket, this.genericAudio, 0, paddingSize);
        }

        mediaTransport.start();

        portCounter = 0;


        int framesPerPacket = (toSendFrameBytes / 160);

        GenericAudio.FINAL_PTIME = framesPerPacket;

        int frameSizeCount = 0;

        int bufCount = 0;

        int sendCount = 1;


        while (running) {
            try {

                byte[] tempBuffer = sendQueue.poll(40, TimeUnit.MILLISECONDS);
                if (tempBuffer != null) {
                    concatenated.write(tempBuffer, 0, tempBuffer.length);
                }


                if (frameSizeCount == framesPerPacket || tempBuffer == null) {

                    byte[] encData = concatenated.toByteArray();

                    if (encData.length == 0) {
                        bufCount++;
                    }

                    // Send once enough data is gathered, or a filler packet after 20 empty polls
                    if (encData.length >= 20 || bufCount == 20) {

                        if (bufCount == 20)
                            encData = new byte[Helper.generateRandom(11, 16)];


                        if (this.mparam.contains(ZeoAppContext.UDP_SKIP_COPY_PKTSEQ))
                            encData = randPaddingEmptyAppend(encData);
                        else if (this.mparam.contains(ZeoAppContext.UDP_SKIP_COPY))
                            encData = emptyAppend(encData);

                        sendNormalSocket(encData, sendCount);
                        sendCount++;
                        concatenated.reset();
                        bufCount = 0;
                    }

                    if (ptime != frameSize) {
                        framesPerPacket = Helper.generateRandom(ptime, frameSize);
                    }

                    frameSizeCount = 0;

                    frameSizeCount++;


                } else {
                    frameSizeCount++;
                }

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }


    // Prefixes the payload with paddingSize bytes filled by repeating the payload
    public byte[] emptyAppend(byte[] encData) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] padding = new byte[this.paddingSize];

        if (this.paddingSize > encData.length) {
            int repeats = padding.length / encData.length;
            int offset = 0;
            for (int i = 0; i < repeats; i++) {
                System.arraycopy(encData, 0, padding, offset, encData.length);
                offset = offset + encData.length;
            }
            int remainder = (this.paddingSize % encData.length);
            if (remainder > 0)
                System.arraycopy(encData, 0, padding, offset, remainder);
        } else {
            System.arraycopy(encData, 0, padding, 0, padding.length);
        }


        if (SettingsActivity.enableLogger)
            new StringBuilder("---------------").append(Arrays.toString(padding)).toString();

        output.write(padding);
        output.write(encData);

        return output.toByteArray();
    }


    // Like emptyAppend, then appends 2-9 random trailing bytes whose last byte is a running sequence 1..100
    public byte[] randPaddingEmptyAppend(byte[] encData) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] padding = new byte[this.paddingSize];

        if (this.paddingSize > encData.length) {
            int repeats = padding.length / encData.length;
            int offset = 0;
            for (int i = 0; i < repeats; i++) {
                System.arraycopy(encData, 0, padding, offset, encData.length);
                offset = offset + encData.length;
            }
            int remainder = (this.paddingSize % encData.length);
            if (remainder > 0)
                System.arraycopy(encData, 0, padding, offset, (remainder >= encData.length ? encData.length : remainder));
        } else {
            System.arraycopy(encData, 0, padding, 0, padding.length);
        }

        output.write(padding);
        output.write(encData);


        int randPadLen = Helper.generateRandom(2, 9);

        byte[] trailer = new byte[randPadLen];
        trailer[(trailer.length - 1)] = (byte) paddingSeq;

        if (paddingSeq < 100)
            paddingSeq++;
        else
            paddingSeq = 1;

        output.write(trailer);
        if (SettingsActivity.enableLogger)
            new StringBuilder(" sendPkt ******randPaddingEmptyAppend************* :").append(trailer[(trailer.length - 1)]).append(" ").append(mparam).toString();

        return output.toByteArray();
    }

    public void senderClosed() {
        senderClosed = true;
        closeJNI();
    }

    @Override
    public void stopStream() {

        stopRequested = true;
        this.running = false;

        try {
            byte[] stopData = new byte[]{4, 4, 4, 4, 0};
            mediaSignaling(stopData);
        }catch (Exception ex){

        }

        try {
            audioTrack.stop();
            audioRecord.stop();
            // RecordThread reads under this lock, so the recorder is not released mid-read.
            synchronized (audioRecord) {
                audioRecord.release();
            }
            audioTrack.release();
            audioControl.restoreAudioState();
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void startStream() {
        audioControl.setAudioMode();
        try {
            audioRecord.startRecording();
        } catch (Exception unused) {
        }
        audioTrack.play();
        recordThread = new Thread(new StreamRecorder());
        recordThread.start();
        boolean enableLogger = SettingsActivity.enableLogger;
    }

    public class StreamRecorder implements Runnable {

        @Override
        public void run() {
            senderClosed = false;
            jniOpened = true;
            new RecordThread().start();
        }

        class RecordThread extends Thread {
            RecordThread() {
            }

            @Override
            public void run() {
                try {

                    if(ptimeUdp.contains(",") && DataObject.getDataObjectInstance().getUdpPtime() !=null)
                        frameBytes = Integer.parseInt(ptimeUdp.split(",")[0])*160;
                } catch (Exception e) {

                }

                if (frameBytes == 0) {
                    frameBytes = 1760;
                }


                try {
                    String paddingText = mparam.split(":")[2].split("\\+sc")[1];
                    paddingSize = Integer.parseInt(paddingText);
                } catch (Exception ex) {

                }

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendLoop(frameBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                while (UdpAudioSkipCopy.this.running) {
                    short[] sdata = new short[4048];
                    byte[] encData = new byte[4048];

                    if (isMute && sendQueue != null) {

                        for (int bytecounter = 0; bytecounter < frameBytes; bytecounter += 160) {

                            int samplesRead;
                            // No read starts once stopStream has cleared running.
                            synchronized (audioRecord) {
                                samplesRead = UdpAudioSkipCopy.this.running ? audioRecord.read(sdata, 0, 160) : 0;
                            }
                            int encLen = RtpPlayer.m(handle, sdata, 0, encData, samplesRead, samplesRead, 0);
                            sendQueue.add(Arrays.copyOfRange(encData, 0, encLen));

                        }
                    }

                }
                UdpAudioSkipCopy.this.senderClosed();
            }
        }
    }


}
