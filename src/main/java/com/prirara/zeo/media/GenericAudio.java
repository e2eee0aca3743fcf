/*
 * Base for one call's media stream. The constructor builds an RtpPlayer handle, a voice-capture
 * AudioRecord and a voice-call AudioTrack for one remote address, loads transport tuning values
 * from DataObject, and wires an AudioControl for speaker and Bluetooth routing. Subclasses supply
 * startStream and stopStream. Incoming payloads pass through decodeMedia, which hands them to
 * RtpPlayer and writes the returned PCM samples to audioTrack. Four-byte control markers pass
 * through mediaSignaling, which broadcasts a status inside the app. Static fields such as
 * FINAL_PTIME and callID are shared by all instances.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selsafen.sip.media.RtpPlayer;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.sip.SipInvite;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public abstract class GenericAudio {

	public static final String TAG = "GenericAudios";
	/**
	 * getRandomString draws from this string by index, so a character that occurs more than once
	 * is picked proportionally more often.
	 */
	public static final String ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyz7599466483973386934226859583984648543683";
	public  AudioRecord audioRecord = null;
	public AudioTrack audioTrack = null;	
	public static Boolean ZooluLogEnable = false;
	public int handle = 0;
	public int mediaPort;
	public boolean isStun;
	public String mediaIPStr = "";
	public InetAddress mediaInetAddress = null;
	public Context context;
	public GenericAudio genericAudio = null;
	public String options;
	public static Boolean sipMsgEnable = true;
	/**
	 * Field initializers run before the constructor body, so this is read from DataObject at
	 * construction; a null value would make the contains check in the constructor throw.
	 */
	public String mparam = DataObject.getDataObjectInstance().getMparam();
	public String ptimeUdp = "11";
	public String jitterBuff = "50,0.6";
	public long lastpktRecv = -1L;
	/**
	 * Stays 0 unless the constructor finds VAD enabled in DataObject, then becomes 1; it is passed
	 * to RtpPlayer as a byte.
	 */
	public byte VAD_ENABLE;
	public boolean vadEnableFromOms ;
	public boolean altDpEnableFromOms ;
	public static int FINAL_PTIME = 0;
	public static String SCORE = "";

    public static boolean sshChangePortForFirstSock = false;

    public final int MAX_BUFFER_SIZE = 2048;

    public Logger logger = LoggerFactory.getLogger(SSlAudio.class);

    public Codec codec = null;

    public AudioManager audioManager = null;
    public  boolean firstPktSend = false;
    /**
     * Overwritten in the constructor: 3 when mparam contains "cc", otherwise 0.
     */
    public int RTP_CIPHER_ENABLE = 3;
	/**
	 * Used for the AudioTrack minimum buffer size in the constructor's codec branch; setOptions
	 * may overwrite it with the "j" flag.
	 */
	public  int sampleRate = 44100 ;
	public  boolean playbackParamsEnabled = false;
	public  boolean audioTrackEnabled = false;
	public boolean is200recv = false;


    public int SSLPtime = 10;
    public int UdpNewPortCount = 60;
	public int TcpPtime = 10;
	public int TcpSockIncCount = 1;
	public int TcpNewPortCount = 50;
	public int stunCount = 300;
    public int maxJitter;
	public int SSLSockIncCount = 5;
	public boolean firstTimeout = false;
	public static  boolean isCallClosed = false;
	public int SslNewPortCount = 100;
	public int UdpSPNewPortCount = 50;


    public static String callID = "123456789@123";


	/**
	 * Runs at the start of every constructor so that a FINAL_PTIME value from an earlier call does
	 * not carry over to this one.
	 */
	private void resetStatic(){
		FINAL_PTIME = 0;
	}

    public GenericAudio(Context context, String remoteMediaIp,
                        int remoteMediaPort, int frameSize, Codecs.Map codecMap) {
    	
    	// RtpPlayer setup and the call-status reset run before any field below is configured.
    	RtpPlayer.p(context,SipService.shortKeys);
        SipInvite.resetCallStatus();
        resetStatic();
        if (mparam.contains("cc")){
            RTP_CIPHER_ENABLE = 3;
        }else {
           RTP_CIPHER_ENABLE = 0;
        }

        vadEnableFromOms = DataObject.getDataObjectInstance().isVad();
        if (vadEnableFromOms){
            VAD_ENABLE = 1;
        }
        // With a codec map, the codec's number and sample rate are used; without one, number 18
        // and 8000 Hz are used, and decodeMedia also falls back to 18.
        if (codecMap != null) {
            this.codec = codecMap.codec;
            this.codec.number();
            handle = RtpPlayer.y((short) codecMap.codec.number(), (short) 12,(byte) RTP_CIPHER_ENABLE, VAD_ENABLE, frameSize, 0, remoteMediaIp);
            // The buffer size is computed for 44100 Hz mono 16-bit even though the recorder runs
            // at the codec's own rate.
            int recordBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION , codecMap.codec.samp_rate(),
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufSize);

            // maxJitter is a minimum buffer size in bytes for sampleRate (44100 by default) and is
            // also used as the AudioTrack buffer size.
            maxJitter = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO ,AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    codecMap.codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxJitter, AudioTrack.MODE_STREAM);
            // PlaybackParams exist only from API 23, so older devices skip this; speed stays 1.0
            // and the track mutes instead of distorting when it cannot keep that speed.
            if (playbackParamsEnabled){
                if (Build.VERSION.SDK_INT >= 23 ) {
                    PlaybackParams playbackParams = audioTrack.getPlaybackParams().setSpeed(1.0f).setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                    audioTrack.setPlaybackParams(playbackParams);
                }
            }

        }else{
            handle = RtpPlayer.y((short) 18, (short) 12,(byte) RTP_CIPHER_ENABLE, VAD_ENABLE, frameSize, 0, remoteMediaIp);
            int recordBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION  , 8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufSize);

            maxJitter = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO ,AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxJitter, AudioTrack.MODE_STREAM);
            if (playbackParamsEnabled){
                if (Build.VERSION.SDK_INT >= 23 ) {
                    PlaybackParams playbackParams = audioTrack.getPlaybackParams().setSpeed(1.0f).setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                    audioTrack.setPlaybackParams(playbackParams);
                }
            }

        }

        // If the host cannot be resolved, the error is logged, mediaInetAddress stays null and
        // mediaIPStr stays empty.
        try {
            mediaInetAddress = InetAddress.getByName(remoteMediaIp);
            this.mediaIPStr = remoteMediaIp;
        } catch (UnknownHostException e) {
           logger.e(e);
        }
        mediaPort = remoteMediaPort;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // These DataObject values replace the field defaults declared above.
        ptimeUdp = DataObject.getDataObjectInstance().getUdpPtime();
        UdpNewPortCount = DataObject.getDataObjectInstance().getUdpNewPortCount();
        UdpSPNewPortCount = DataObject.getDataObjectInstance().getUdpSpNewPortCount();
        SSLPtime = DataObject.getDataObjectInstance().getSsLPtime();
        SSLSockIncCount = DataObject.getDataObjectInstance().getSslsockIncr();
        SslNewPortCount = DataObject.getDataObjectInstance().getSslNewPortCount();
        TcpPtime = DataObject.getDataObjectInstance().getTcpPtime();
        TcpSockIncCount = DataObject.getDataObjectInstance().getTcpSockIncre();
        TcpNewPortCount = DataObject.getDataObjectInstance().getTcpNewportCount();
        stunCount = DataObject.getDataObjectInstance().getStunCount();
        isStun = DataObject.getDataObjectInstance().isIsstun();
        altDpEnableFromOms = DataObject.getDataObjectInstance().isAltDp();

        this.context = context;
        genericAudio = this;
        // audioControl is declared below this constructor, but its "= null" initializer runs
        // before the constructor body, so this assignment is kept.
        audioControl = new AudioControl(audioManager);
        // Bluetooth.init only does work while no adapter has been found yet.
        Bluetooth.init(context);

        // Builds a summary of the effective settings, only when logging is enabled.
        if (SettingsActivity.enableLogger){
            StringBuilder sb =  new StringBuilder();
            sb.append(" SETTINGS   ,\n mediaIPStr =  ").append(this.mediaIPStr)
                    .append(" ,\n mediaPort =  ").append(remoteMediaPort)
                    .append(" ,\n mparam =  ").append(DataObject.getDataObjectInstance().getMparam())
                    .append(" ,\n TransportMode =  ").append(DataObject.getDataObjectInstance().getTransportMode())
                    .append(" ,\n simOpCode =  ").append(DataObject.getDataObjectInstance().getSimOpCode())
                    .append(" ,\n ptimeUdp =  ").append(ptimeUdp)
                    .append(" ,\n udpNewPort =  ").append(UdpNewPortCount)
                    .append(" ,\n udpspNewPort =  ").append(UdpSPNewPortCount)
                    .append(" ,\n SSLptime =  ").append(SSLPtime)
                    .append(" ,\n SSlNewportCount =  ").append(SslNewPortCount)
                    .append(" ,\n SSlNewSockCount =  ").append(SSLSockIncCount)
                    .append(" ,\n TCpPtime =  ").append(TcpPtime)
                    .append(" ,\n tcpnewportCount =  ").append(TcpNewPortCount)
                    .append(" ,\n tcpnewSockCount =  ").append(TcpSockIncCount)
                    .append(" ,\n maxjitter =  ").append(maxJitter)
                    .append(" ,\n sampleRate =  ").append(sampleRate)
                    .append(" ,\n PlybackParams =  ").append(playbackParamsEnabled)
                    .append(" ,\n autiotrackPlay =  ").append(audioTrackEnabled)
                    .append(" ,\n isstun =  ").append(isStun)
                    .append(" ,\n isvad =  ").append(vadEnableFromOms);

        }

    }
    public AudioControl audioControl = null;

    public void toggleBluetooth(boolean onoff) {
        audioControl.toggleBluetooth(onoff);
    }

    // Updates the speaker state (on/off).
    public void toggleSpeakerMode(boolean isOn) {
        audioControl.toggleSpeakerMode(isOn);
    }

    public abstract void startStream();

    public abstract void stopStream();

    /**
     * Reverses the order of the four 2-bit groups in each of the first packetLength bytes, in
     * place; 0x1B (00 01 10 11) becomes 0xE4 (11 10 01 00). Doing it twice restores the byte,
     * which is why decrypt just calls this method. A packetLength larger than the array throws.
     */
    public static byte[] encrypt(byte[] packetBytes, int packetLength) {

        for(int i=0;i<packetLength;i++) {
            // The sign-extended high bits of the int are masked off, so negative bytes are
            // transformed the same way as unsigned ones.
            int byteTemp = packetBytes[i];
            byteTemp = (byteTemp & 0x03)<<6 | (byteTemp & 0x0C)<<2 | (byteTemp & 0x30)>>2 | (byteTemp & 0xC0)>>6;

            packetBytes[i] = (byte) byteTemp;
        }
        return packetBytes;
    }

    public static byte[] decrypt(byte[] packetBytes, int packetLength){
        return encrypt(packetBytes,packetLength);
    }

    /**
     * A length of 0 gives an empty string; a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * Returns 1 only when the first four bytes are all 6, after broadcasting status 200. When they
     * are all 4 or all 7, it clears is200recv and broadcasts 500 "score", returning 0, and any
     * other packet also gives 0. Exceptions inside the try, such as a packet shorter than four
     * bytes, are swallowed and give 0.
     */
    public int mediaSignaling(byte[] inputPacket) {

        // This block reads the first four bytes outside the try, so with logging on, a packet
        // shorter than four bytes throws to the caller.
        if (SettingsActivity.enableLogger) {
            StringBuilder dataSeq = new StringBuilder();
            dataSeq.append("---------------").append(inputPacket[0]).append(" ")
                    .append(inputPacket[1]).append(" ").append(inputPacket[2]).append(" ")
                    .append(inputPacket[3]);
        }
        try {
            switch (inputPacket[0]) {
                case 4: {
                    if (inputPacket[0] == 4 && inputPacket[1] == 4 && inputPacket[2] == 4 && inputPacket[3] == 4) {
                        is200recv = false;
                        Date recvt = new Date();
                        sendMessageToLightAgent(500, "score");
                        return 0;
                    } else
                        break;
                }
                case 6: {
                    if (inputPacket[0] == 6 && inputPacket[1] == 6 && inputPacket[2] == 6 && inputPacket[3] == 6) {
                        Date recvt = new Date();
                        sendMessageToLightAgent(200, "");
                        return 1;
                    } else
                        break;
                }
                case 7: {
                    if (inputPacket[0] == 7 && inputPacket[1] == 7 && inputPacket[2] == 7 && inputPacket[3] == 7) {
                        is200recv = false;
                        Date recvt = new Date();
                        sendMessageToLightAgent(500, "score");
                        return 0;
                    } else
                        break;
                }
            }
        } catch (Exception e) {

        }
        return 0;

    }


     /**
      * setPackage limits the Intent to this app, so only its own receivers get sig_status and
      * sig_reason; it needs context, which the constructor sets.
      */
     public void sendMessageToLightAgent(int statusCode, String statusMessage){
        Intent intent = new Intent("com.candyfonepluss.ua.incallreceiver");
        intent.putExtra("sig_status",statusCode);
        intent.putExtra("sig_reason",statusMessage);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
     }

	/**
	 * Reads comma-separated flags from DataObject, and each flag must equal "j", "p" or "a"
	 * exactly, so in "j, p" the " p" is not matched. "j" copies the argument into sampleRate, "p"
	 * sets playbackParamsEnabled, and "a" sets audioTrackEnabled, which changes how decodeMedia
	 * plays audio. Null or empty options leave all three unchanged, and exceptions are ignored.
	 */
	public void setOptions(int samplerate){
		try {
			 options = DataObject.getDataObjectInstance().getOpt();
			 if ((options != null) && (!options.isEmpty())){
				 String[] opts_array = options.split(",");
				 for (String val:opts_array){
					 if (val.equals("j")){
						 sampleRate = samplerate;
					 }else if (val.equals("p")){
						 playbackParamsEnabled = true;
					 }else if (val.equals("a")) {
						 audioTrackEnabled = true;
					 }
				}
			}
		}catch (Exception e){}
	}

	/**
	 * Display a message to user (Mainly used for debugging version of application).
	 * @param messageStr
	 */
	public void showToast(final Context context,final String messageStr) {
		// A Toast must be shown on the main thread, so it is posted to the main looper; nothing is
		// shown unless logging is enabled.
		if (SettingsActivity.enableLogger){
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, messageStr, Toast.LENGTH_LONG).show();
				}
			});
		}
	}



    /**
     * Synchronized so that concurrent callers do not interleave writes to audioTrack; lastpktRecv
     * is stamped before decoding, even when decoding later fails.
     */
    public synchronized void decodeMedia(byte[] payload, int payloadLength) {
        //Decode codec samples.
        int sampleCount = 0;
        short[] samples = new short[4048];
        lastpktRecv = System.currentTimeMillis();
        try {
        	if (codec == null){
        		// The codec number goes in the high 16 bits and the payload length in the low 16;
        		// length 160 with codec 18 gives 18 << 16 | 160 = 1179808.
        		sampleCount = RtpPlayer.M(handle, payload, samples, payloadLength | (18 << 16));
        	}else{
        		sampleCount = RtpPlayer.M(handle, payload, samples, payloadLength | (codec.number() << 16));

        	}
            // With audioTrackEnabled, the track is started for this batch and paused after it;
            // otherwise its play state is left as it is.
            if (audioTrackEnabled && sampleCount > 0) {
                audioTrack.play();
                // Samples are written in chunks of a full 160 each, so a count of 200 writes two
                // chunks, and the second ends with 120 samples past sampleCount. copyOfRange
                // zero-pads any chunk that reaches past index 4048.
                for (int i = 0; i < sampleCount; i += 160) {
                    audioTrack.write(Arrays.copyOfRange(samples, i, 160 + i), 0, 160);
                }
                audioTrack.pause();
            }
            else if (sampleCount > 0) {
                for (int i = 0; i < sampleCount; i += 160) {
                    audioTrack.write(Arrays.copyOfRange(samples, i, 160 + i), 0, 160);
                }
            }
        } catch (Exception e) {
            // Errors from decoding or playback are logged, and that packet's audio is dropped.
            logger.e("  decodeM exception --- > " + e.getMessage());        }
    }

}
