/*
 * Runs the SIP clients for registration, calls, config fetch, outbound lookup and balance queries
 * as an Android bound service, and turns their results into broadcasts limited to this app's
 * package. Callers use mBinder. Its methods store credentials and settings in the service fields
 * and the DataObject singleton, then build or reuse the static clients on background threads.
 * Every client gets the same callBack object, which forwards results to the sendMessageTo…
 * methods, and call states also show or clear the ongoing foreground notification. The choice of
 * outbound server is saved in the "user_acc_pref_service" preferences, so the position reached
 * during failover carries over to the next registration.
 */
package com.prirara.zeo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.R;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.sip.SipBalance;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipFetch;
import com.prirara.zeo.sip.SipInvite;
import com.prirara.zeo.sip.SipRegister;
import com.prirara.zeo.sip.SipSmOutFecth;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.NotificationReceiverActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client fields are static, so they are shared by every instance of the service. The instance
 * fields hold the values from the latest register call, and later calls and fetches reuse them.
 */
public class SipService extends Service {
	/**
	 * Both point at the "user_acc_pref_service" file. register fills them if they are null, and
	 * getOutBound and registrationCallback use them afterwards.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefEditor;

	public static SipInvite sipInvite;
	public static SipRegister sipRegister;
	public static SipFetch sipFetch;
	public static SipSmOutFecth sipSmOutFetch;
	public static SipBalance sipBalance;
	/**
	 * Built in onCreate from BuildConfig.shortK and passed to the native call there.
	 */
	public static short[] shortKeys = null;
	/**
	 * Set by register from Utils.validateIpv6reachable(). If that probe throws, the previous value
	 * stays.
	 */
	public static int isIpv6Reachable = 0;
	// ----
	public String userName;
	public String password;
	public String sipHost;
	public String sipConfig;
	public String opcode;
	public String fetchInput;
	public String registerParam;
	/**
	 * The outbound server actually used. When the raw value is JSON, getOutBound replaces it with
	 * one entry of the "ip" array.
	 */
	public String outBound = null;
	public String transportMode = "udp";
	/**
	 * "fixed" when the outbound JSON has "m" equal to "f", otherwise "random". Only "random" lets
	 * registrationCallback fail over to the next entry.
	 */
	public static String outIpMethod = "random";
	/**
	 * Entries of the outbound JSON "ip" array. outListPosition indexes into this list.
	 */
	public ArrayList outList = null;
	public int outListSize;
	public int outListPosition = 0;
	/**
	 * Taken from the outbound JSON key "v". It keeps its previous value when that key is absent.
	 */
	public int ipVersion = 0;
	/**
	 * One callback instance is given to every client built here, so all registration, call, fetch,
	 * outbound-lookup and balance results come back through these methods.
	 */
	public SipCallBack callBack = new SipCallBack() {

		@Override
		public void callStatusCallback(int callStatus, int statusValue,
									   String statusText, int errCode, String mediaIpAndCallId) {

			try{
				// A statusValue of 3026 sets the shared GenericAudio.isCallClosed flag before any
				// logging or broadcasting.
				if (statusValue == 3026) {
					GenericAudio.isCallClosed = true;
				}
				// Logs the result code and reason as JSON through SessionLogUtils. Any failure
				// while logging is swallowed, so the broadcast below always runs.
				JSONObject mJsonObject = new JSONObject();
				mJsonObject.put("code", String.valueOf(errCode));
				mJsonObject.put("reason", statusText);
				try{
					// mediaIpAndCallId may hold two parts, "a,b". The first part goes to "mip" and the
					// second to "cid". A null or malformed value is ignored here, so the broadcast
					// below is still sent.
					mJsonObject.put("mip", mediaIpAndCallId.split(",")[0]);
					if(mediaIpAndCallId.contains(","))
						mJsonObject.put("cid", mediaIpAndCallId.split(",")[1]);
				}catch (Exception e){
				}

				SessionLogUtils.insertInvRequestDetails(mJsonObject, getApplicationContext(), false);
			}catch (Exception e){}

			// The current outBound goes along so the in-call receiver sees which server carried
			// the call.
			sendInCallMessage(SipService.this, callStatus, statusValue,
					statusText, ZeoAppContext.SIG_TYPE_INVITE, errCode,
					mediaIpAndCallId, outBound);
		}

		@Override
		public void connectedTime(long timeinsec) {

		}

		// Fails over between outbound entries. Example in random mode with 3 entries at position
		// 0: status 3012 stores position 1, reads it back, sets outBound to entry 1, and registers
		// again without broadcasting. At position 2, which is size - 1, the check fails and 3012
		// is broadcast. Each later entry is therefore tried once before the failure is reported.
		@Override
		public void registrationCallback(int status, String statusText,String sip_bal, String natIp) {

			try {
				if (outIpMethod.equals("random")) {
					if (outList != null) {
						if (outListPosition < (outList.size() - 1)) {

							if (status == 3012
									&& outList.toString().startsWith("[")
									&& outList.toString().endsWith("]")) {

								if (outListPosition < (outList.size())) {
									// The next position is written first and then read back below,
									// so the field and the stored preference agree before the
									// entry is chosen.
									prefEditor.putInt("PREF_OUTLIST_CURRENT_POSITION",
											(outListPosition + 1));
									prefEditor.commit();
									prefEditor.apply();
								}

								prefs = getSharedPreferences("user_acc_pref_service",
										MODE_PRIVATE);
								prefEditor = getApplicationContext()
										.getSharedPreferences("user_acc_pref_service",
												MODE_PRIVATE).edit();
								outListSize = prefs.getInt("PREF_OUTLIST_SIZE", 0);
								outListPosition = prefs.getInt(
										"PREF_OUTLIST_CURRENT_POSITION", 0);


								if ((outList.isEmpty() == false)
										&& outList.size() > outListPosition) {
									outBound = outList.get(outListPosition).toString();

								}
								// Records the list length so the stored size matches the list
								// being walked.
								prefEditor.putInt("PREF_OUTLIST_SIZE", outList.size());
								prefEditor.commit();
								prefEditor.apply();


								// Holds the same SipRegister.class lock as register(). The old
								// registration is therefore unregistered and shut down before its
								// replacement starts, and the two paths cannot interleave.
								new Thread(new Runnable() {

									@Override
									public void run() {
										synchronized (SipRegister.class) {
											if (sipRegister != null) {
												sipRegister.unregister();
												sipRegister.shutdown();
											}
											sipRegister = new SipRegister(userName, password,sipHost, outBound, opcode, sipConfig,callBack, registerParam,getApplicationContext());
											sipRegister.start();
										}
									}
								}).start();
								// Skips the broadcast, so receivers only see the result of the
								// last attempt.
								return;
							}

						}
					}
				}
				sendMainActivityMessage( SipService.this, status, statusText,ZeoAppContext.SIG_TYPE_REGISTER, sip_bal, natIp);
			} catch (Exception ex) {
				// Any exception during failover still reports the original status to the home
				// receiver.
				sendMainActivityMessage( SipService.this, status, statusText,
						ZeoAppContext.SIG_TYPE_REGISTER, sip_bal, natIp);
			}
		}

		@Override
		public void udpBalanceCallback(int balanceStatus, String balance) {
			sendMainActivityMessage( SipService.this, balanceStatus,"sipbalance",
					ZeoAppContext.SIG_TYPE_BALANCE, balance, "");
		}

		@Override
		public void udpFethCallback(int flag, String sip, String header,
									String footer, String omsSettings, String dbver, String balSetup) {
			String mStartFetchResponse="emptyRes";
			if(flag==3000){
				JSONObject fetchResult=new JSONObject();
				try {
					fetchResult.put("status",flag);
					fetchResult.put("sip",sip.trim());
					fetchResult.put("footer",footer.trim());
					fetchResult.put("header",header.trim());
					fetchResult.put("dbver",dbver.trim());
					fetchResult.put("omsSettings",omsSettings.trim());
					fetchResult.put("balSetup",balSetup.trim().replace(" ",""));

				} catch (JSONException e) {e.printStackTrace();
				}
				mStartFetchResponse=fetchResult.toString();

			}
			sendStartMessage( SipService.this, flag, "",ZeoAppContext.SIG_TYPE_FTECH ,mStartFetchResponse);
			sendMainUdpMessage( SipService.this, flag, "",ZeoAppContext.SIG_TYPE_FTECH ,mStartFetchResponse);
		}

		@Override
		public void udpSmOutCallback(int flag, String outbound) {
            String smOutResult="";
            if(outbound==null || outbound.equals("null"))
                { smOutResult="service not reachable !";
            }else{
                smOutResult=outbound;
            }
			sendStartMessage( SipService.this, flag, "sipsmout",ZeoAppContext.SIG_TYPE_SMOUTBOUND,smOutResult);
            sendInCallMessage( SipService.this, 0,0, smOutResult, ZeoAppContext.SIG_TYPE_SMOUTBOUND,flag,"mediaIp",""
            );

		}

	};


	public native static int c(Object context, short[] _shortK);
	public native static int a(byte[] input, int orgsize, byte[] output, int sizeout);

	public native static int b(byte[] input, int orgsize, byte[] output, int sizeout);

	/**
	 * Created lazily by appNotifyOreo.
	 */
	public NotificationManager notificationManager = null;

	/**
	 * These static helpers let the anonymous callback and binder code reach the private instance
	 * methods through an explicit service reference.
	 */
	public static void launchInCallActivity(SipService service) {
		service.startInCallActivity();
	}

	public static void sendInCallMessage(SipService service, int callStatus,
										 int statusValue, String statusText, int signalType, int errCode,
										 String mediaIp, String outBoundIp) {
		service.sendMessageToInCall(callStatus, statusValue, statusText,
				signalType, errCode, mediaIp, outBoundIp);
	}

	public static void sendMainActivityMessage(SipService service, int callStatus, String statusText,int signalType, String  sip_bal,String nat_ip) {
		service.sendMessageToMainActivity(callStatus, statusText,signalType,sip_bal,nat_ip);
	}
	public static void sendMainUdpMessage(SipService service, int callStatus, String statusText,int signalType , String response) {
		service.sendMessageToMainudp(callStatus, statusText,signalType,response);
	}
	public static void sendStartMessage(SipService service, int callStatus, String statusText,int signalType , String response) {
		service.sendMessageToStart(callStatus, statusText,signalType,response);
	}


	@Override
	public void onCreate() {
		SettingsActivity.enableLogger=BuildConfig.log;
		shortKeys = Utils.toShorts(BuildConfig.shortK);// ndk
		c(getApplicationContext(), shortKeys);
		super.onCreate();
	}

	static {
		// Loading the native library during class initialisation binds the native methods before
		// onCreate calls c.
		LoggerFactory.getLogger(SipService.class);
		System.loadLibrary("hello-jniV5");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if its process is killed. The start intent
		// itself is ignored.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding client receives the same stub.
		return mBinder;
	}

	/**
	 * The notification is chosen from the status. "Connected" or 3015 shows it with a running
	 * chronometer. "Session in progress" or 3014 shows it without one. 3026, "bye", "Request
	 * Terminated" or "Call Closed" clears it. The broadcast is sent in every case, for example
	 * after "Connected" has started the timed notification.
	 */
	private void sendMessageToInCall(int callStatus, int statusValue,
									  String statusText, int signalType, int errCode, String mediaIp,
									  String outBoundIp) {

		if (statusText.equals("Connected") || callStatus==3015) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				appNotifyOreo(statusText,true);

			} else {
				appNotify(1, statusText,true);
			}

		}

		if (statusText.equals("Session in progress") || callStatus==3014) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				appNotifyOreo(statusText,false);

			} else {
				appNotify(1, statusText,false);
			}
		}

		if(callStatus==3026 || statusText.equals("bye") || statusText.equals("Request Terminated") || statusText.equals("Call Closed")){
			clearNotify();
		}
		Intent intent = new Intent();
		intent.setAction("com.candyfonepluss.ua.incallreceiver");
		intent.putExtra("SIG_CALL_STATUS", callStatus);
		intent.putExtra("sig_status", statusValue);
		intent.putExtra("Signal_type", signalType);
		intent.putExtra("status_code_error", errCode);
		intent.putExtra("out_bound_ip", outBoundIp);
		intent.putExtra("media_ip", mediaIp);
		intent.putExtra("sig_reason", statusText);
		// Limiting the intent to this package keeps other apps' receivers from getting call data.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

	}
	private void sendMessageToMainActivity(int statusValue,String statusText, int signalType, String sip_balance, String natIp) {
		Intent intent = new Intent();
		intent.setAction("com.candyfonepluss.ua.homereceiver");
		intent.putExtra("sig_status", statusValue);
		intent.putExtra("Signal_type", signalType);
		intent.putExtra("Signal_sip_bal", sip_balance);
		intent.putExtra("sig_reason", statusText);
		// The outbound comes from the service field, not a parameter, so it reflects the server
		// chosen most recently.
		intent.putExtra("out_bound_ip", outBound);
		intent.putExtra("nat_or_recv_ip", natIp);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendMessageToMainudp(int statusValue,String statusText, int signalType, String response) {
		Intent intent = new Intent();
		// Uses the same action as sendMessageToInCall but carries a udpresponse extra instead of
		// call fields.
		intent.setAction("com.candyfonepluss.ua.incallreceiver");
		intent.putExtra("sig_status", statusValue);
		intent.putExtra("Signal_type", signalType);
		intent.putExtra("udpresponse", response.toString());
		intent.putExtra("sig_reason", statusText);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void sendMessageToStart(int statusValue,String statusText, int signalType , String  response) {
		Intent intent = new Intent();
		intent.setAction("com.candyfonepluss.ua.startreceiver");
		intent.putExtra("sig_status", statusValue);
		intent.putExtra("Signal_type", signalType);
		intent.putExtra("udpresponse", response.toString());
		intent.putExtra("sig_reason", statusText);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

	}
	private void startInCallActivity() {
		// Called from checkActiveCall. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
		// started from a service context.
		Intent intent = new Intent(this,CallLandingActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Path for releases before O. Posting with startForeground and then notify under id 12345
	 * keeps the service in the foreground for the call. The content intent opens
	 * CallLandingActivity. Any exception is swallowed, so a notification failure never stops the
	 * broadcast that follows.
	 */
	public void appNotify(int id, String text, Boolean usesChronometer){
		try {

			PendingIntent contentIntent = PendingIntent.getActivity(SipService.this, 0,
					new Intent(getApplicationContext(), CallLandingActivity.class), 0);
			Notification.Builder mBuilder = new Notification.Builder(SipService.this);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			mBuilder.addAction(R.drawable.ic_launcher, "Hang up", hangUpIntent());
			mBuilder.setOngoing(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {}
		 	if(usesChronometer){
			 			mBuilder.setUsesChronometer(true);
					}else{
					 mBuilder.setUsesChronometer(false);
				 }
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setTicker(this.getResources().getText(
					R.string.app_name));
			mBuilder.setContentText(text);
			mBuilder.setContentTitle(this.getResources().getText(
					R.string.app_name));
			// 12345 is shared with appNotifyOreo and clearNotify, so each call replaces the same
			// notification.
			final int NOTIFICATION_ID = 12345;
			SipService.this.startForeground(NOTIFICATION_ID,mBuilder.getNotification());

			notificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
		} catch (Exception ex) {

		}

	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void appNotifyOreo(String notificationText, boolean usesChronometer){
		int NOTIFICATION_ID = 12345;
		try {

			PendingIntent mNotificationIntent = PendingIntent.getActivity(SipService.this, 0,
					new Intent(getApplicationContext(), CallLandingActivity.class), 0);

			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			// The id of the channel.
			String name = getString(R.string.app_name);
			NotificationChannel mChannel = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mChannel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT);
			}
			mChannel.setDescription(name);
			mChannel.setSound(null,null);
			notificationManager.createNotificationChannel(mChannel);
 			Notification.Builder builder = new Notification.Builder(getApplicationContext(),name);

			builder.setContentTitle(getString(R.string.app_name))
					.setContentText(notificationText)
					.setTicker(this.getResources().getText(
							R.string.app_name))
					.setContentIntent(mNotificationIntent)
					.setSmallIcon(R.drawable.ic_launcher)
					.addAction(R.drawable.ic_launcher, "Hang up", hangUpIntent())
					.setPriority(Notification.PRIORITY_DEFAULT);

			if(usesChronometer){
				builder.setUsesChronometer(true);
			}else{
				builder.setUsesChronometer(false);
			}
		  Notification notification = builder.build();
			startForeground(NOTIFICATION_ID,notification);
		} catch (Exception ex) {
		}
	}

	/**
	 * The ongoing notification's hang-up action opens NotificationReceiverActivity, which ends the call.
	 */
	public PendingIntent hangUpIntent() {
		return PendingIntent.getActivity(SipService.this, 1,
				new Intent(getApplicationContext(), NotificationReceiverActivity.class), 0);
	}

	/**
	 * Drops the foreground state, removes the notification, and cancels id 12345 in case it was
	 * posted through notify. Any failure is ignored, so callers such as register and makeCall
	 * continue.
	 */
	public void clearNotify(){

		try {
			stopForeground(true);
			stopForeground(false);
			this.stopSelf(12345);
			NotificationManager notificationManager =(NotificationManager)SipService.this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(12345);
		}catch (Exception ex){
			String message = "clearNotify" + ex.getMessage();
		}
	}


	/**
	 * Work that touches the network or the client locks runs on new threads, so these binder calls
	 * return at once.
	 */
	public final ISipServiceInterface.Stub mBinder = new ISipServiceInterface.Stub() {

		@Override
		public void hangUp() {
			new Thread(new Runnable() {
				public void run() {
					clearNotify();
					if(sipInvite !=null){
						GenericAudio.isCallClosed=true;
						sipInvite.hangup();
					}

				}
			}).start();

		}

		@Override
		public void register(String userName, String password, String opcode,
							 String sipConfig, String outbound, String sipHost,
							 String registerParam, String transportMode, String track_id) {
			try {
				if (prefs == null) {
					prefs = getSharedPreferences("user_acc_pref_service",MODE_PRIVATE);
				}
				if (prefEditor == null) {
					prefEditor = getApplicationContext().getSharedPreferences("user_acc_pref_service", MODE_PRIVATE).edit();
				}
			} catch (Exception e) {}


			reloadConfig();
			clearNotify();


			DataObject dataObject = DataObject.getDataObjectInstance();
			dataObject.setUserName(userName);
			dataObject.setPassword(password);
			dataObject.setOpcode(opcode);
			dataObject.setOutbound(outbound);

			SipService.this.opcode = opcode;
			// Spaces are stripped before parsing, so a JSON value such as {"m": "f", ...} is
			// compared in compact form.
			SipService.this.outBound = getOutBound(
					outbound.trim().replace(" ", ""), opcode);
 			if(SettingsActivity.enableLogger) {
				String f_out = "final_out :" + outBound;
			}
			SipService.this.sipConfig = sipConfig;

			dataObject.setSipHost(sipHost);
			dataObject.setTransportMode(transportMode);
			SipService.this.userName = userName;
			SipService.this.password = password;

			SipService.this.sipHost = sipHost;

			SipService.this.registerParam = registerParam;
			SipService.this.transportMode = transportMode;
			try{

				isIpv6Reachable =Utils.validateIpv6reachable();

			}catch (Exception e){}
			new Thread(new Runnable() {

				@Override
				public void run() {

					synchronized (SipRegister.class) {
						if (sipRegister != null) {
							sipRegister.unregister();
							sipRegister.shutdown();
						}
						sipRegister = new SipRegister(SipService.this.userName, SipService.this.password, SipService.this.sipHost,outBound, SipService.this.opcode, SipService.this.sipConfig, callBack, SipService.this.registerParam, getApplicationContext());
						sipRegister.start();
					}
				}
			}).start();

		}

		@Override
		public void unRegister() {
			if (sipRegister != null) {
				sipRegister.unregister();
				sipRegister = null;
			}
		}

		@Override
		public void shutdown() {
			if (sipInvite != null) {
				sipInvite.shutdown();
			}
			if (sipRegister != null) {
				sipRegister.unregister();
				sipRegister.shutdown();
			}
			if (sipFetch != null) {
				sipFetch.shutdown();
				sipFetch = null;
				SipService.this.stopSelf();
			}
			if (sipBalance != null) {
				sipBalance.shutdown();
				sipBalance = null;
				SipService.this.stopSelf();
			}

			SipService.this.stopSelf();

		}

		@Override
		public void makeCall(final String phoneNumber) {

			// Sets isMute to true, the same value that mute(false) sets.
			UdpAudio.isMute=true;

			clearNotify();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Any previous invite is shut down before the new one is built from the fields
					// set by register or reloadConfig.
					if (sipInvite != null) {
						sipInvite.shutdown();
					}
					sipInvite = new SipInvite(userName, password, sipHost,outBound, opcode, sipConfig, callBack,SipService.this.getApplicationContext());
					sipInvite.makeCall(phoneNumber);
				}
			}).start();

		}

		@Override
		public void toggleBluetooth(boolean isOn) {
			if (sipInvite != null) {
				sipInvite.toggleBluetooth(isOn);
			}

		}

		@Override
		public void speakerPhone(boolean isOn) {
			if (sipInvite != null) {
				sipInvite.toggleSpeakerMode(isOn);
			}

		}

		@Override
		public boolean isActiveCall() {
			if (sipInvite != null) {

				return sipInvite.isActiveCall();

			}

			return false;
		}

		@Override
		public int getActiveTime() {
			if (sipInvite != null) {
				return 0;
			}
			return 0;
		}

		@Override
		public void fetchOpcode(String fetchInput, String opcode) {
			DataObject dataObject = DataObject.getDataObjectInstance();
			dataObject.setOpcode(opcode);

			SipService.this.opcode = opcode;
			SipService.this.fetchInput = fetchInput;
			new Thread(new Runnable() {
				public void run() {
					makeFetchClient();
					sipFetch.send(fetchInput.replace(" ",""), SipService.this.opcode);
				}
			}).start();
		}

		@Override
		public void fetchSmOut(String smOutAddress, String dohQuery) {
			new Thread(new Runnable() {
				public void run() {
					DataObject dataObject = DataObject.getDataObjectInstance();
					dataObject.setTransportMode(transportMode);
					makeSmOutClient();
					sipSmOutFetch.send(smOutAddress, dohQuery);
				}
			}).start();

		}

		@Override
		public void fetchBalance(final String balanceUrl) {
			new Thread(new Runnable() {
				public void run() {
					DataObject dataObject = DataObject.getDataObjectInstance();
					dataObject.setTransportMode(transportMode);
					makeBalanceClient();
					sipBalance.send(opcode, outBound, balanceUrl, transportMode);
				}
			}).start();
		}

		@Override
		public void mute(boolean isOn) {
			// isOn true stores false in UdpAudio.isMute, and isOn false stores true.
			UdpAudio.isMute=!isOn;
		}

		@Override
		public void checkActiveCall() {

			if (sipInvite != null) {
				if (sipInvite.isActiveCall()) {
					launchInCallActivity(SipService.this);
				}
			}

		}

		@Override
		public void loadSettings(String mparam, String udpPtimeRange, int udpNewPortCount,
								 int udpSpNewPortCount, int ssLPtime, int sslsockIncr,
								 int sslNewPortCount, int tcpPtime, int tcpSockIncre,
								 int tcpNewportCount, boolean isstun, String simOpCode,
								 String dbver, boolean vad, boolean altDp, int numSpNewPortCount, String opt) {
			DataObject dataObject = DataObject.getDataObjectInstance();

			dataObject.setMparam(mparam);

			dataObject.setUdpPtimeRange(udpPtimeRange);
			dataObject.setUdpPtime(udpPtimeRange);
			dataObject.setUdpNewPortCount(udpNewPortCount);
			dataObject.setUdpSpNewPortCount(udpSpNewPortCount);
			dataObject.setSsLPtime(ssLPtime);
			dataObject.setSslsockIncr(sslsockIncr);
			dataObject.setSslNewPortCount(sslNewPortCount);
			dataObject.setOpt(opt);
			if (tcpPtime == 0) {
				tcpPtime = 10;
			}

			dataObject.setTcpPtime(tcpPtime);
			dataObject.setTcpSockIncre(tcpSockIncre);
			dataObject.setStunCount(numSpNewPortCount);
			dataObject.setTcpNewportCount(tcpNewportCount);
			dataObject.setIsstun(isstun);
			dataObject.setSimOpCode(simOpCode);
			dataObject.setDbver(dbver);
			dataObject.setVad(vad);
			dataObject.setAltDp(altDp);

			String s = "tcpPtime" + ssLPtime + " " + tcpPtime;

		}

		@Override
		public void init() {
			// Each client is created once, on its own thread, and only while its static field is
			// null. A fetch that runs before that thread creates the client itself.
			if (sipFetch == null) {
				new Thread(new Runnable() {
					public void run() {
						makeFetchClient();

					}
				}).start();
			}

			if (sipSmOutFetch == null) {

				new Thread(new Runnable() {
					public void run() {

						makeSmOutClient();

					}
				}).start();
			}
			if (sipBalance == null) {
				new Thread(new Runnable() {
					public void run() {
						makeBalanceClient();
					}
				}).start();
			}

		}

		// The clients are made once, under one lock, by whichever of init's threads and the
		// fetches comes first.
		private void makeFetchClient() {
			synchronized (SipService.class) {
				if (sipFetch == null) sipFetch = new SipFetch(callBack);
			}
		}

		private void makeSmOutClient() {
			synchronized (SipService.class) {
				if (sipSmOutFetch == null) sipSmOutFetch = new SipSmOutFecth(callBack,getApplicationContext());
			}
		}

		private void makeBalanceClient() {
			synchronized (SipService.class) {
				if (sipBalance == null) sipBalance = new SipBalance(callBack);
			}
		}


		public int sumDigits(String num)
		{
			int sum = 0;
			for(int i = 0; i < num.length(); i++) {
				char ch = num.charAt(i);
				int n = ch - '0';
				sum += n;
			}
			return sum;
		}

		// Non-JSON input is returned unchanged and leaves outIpMethod as it was. The new opcode is
		// saved only after the previous opcode and IP version are read, so a change can be
		// detected below.
		public String getOutBound(String rawOutbound, String opcode) {
			outBound = rawOutbound;

			try {

				String prevOpCode = prefs.getString(
						"user_acc_pref_service_opcode", "");
				int prevIpVersion = prefs.getInt("user_acc_pref_service_ipversion", 0);
				if (prefEditor != null) {
					prefEditor.putString("user_acc_pref_service_opcode", opcode.trim().replace(" ",""));
					prefEditor.commit();
					prefEditor.apply();
				}


				if (Helper.isJSONValid(SipService.this.outBound)) {
					JSONObject jsonObject = new JSONObject(SipService.this.outBound
							.trim().replace(" ", ""));


					if ((jsonObject.has("m")
							&& (!jsonObject.getString("m").contains("null")
							&&!jsonObject.getString("m").equals(""))) && jsonObject.getString("m").equals("f")) {
						outIpMethod ="fixed";
						JSONArray jsonArray = jsonObject.getJSONArray("ip");
						outList = new ArrayList();
						outList.clear();
 						if(SettingsActivity.enableLogger) {
							String size = "workspase_array :" + jsonArray;
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							outList.add(jsonArray.get(i));
						}

 						if(SettingsActivity.enableLogger) {
							String size = "mOutArrayList :" + outList;
						}

						if ((outList.isEmpty() == false)
								&& outList.size() > outListPosition) {
							// pick a fixed outbound derived from the device id
							try {
								// Example: a device id of "1203" gives a digit sum of 6. With 3
								// entries, 6 % 3 = 0, so this device always gets the first entry.
								// If this throws, the earlier position is kept.
								int sumOfId = sumDigits(Utils.uniqueId(getApplicationContext()));
								int fixedOutIpBasedIndex = sumOfId % outList.size();
								outListPosition =fixedOutIpBasedIndex;
							} catch (Exception ex) {
								ex.getMessage();
							}

							outBound = outList.get(outListPosition).toString();
 							if(SettingsActivity.enableLogger) {
								String f_out = " workspace out_bound :"+ outBound + " , pos : "+outListPosition;
							}
						}

					} else {
						outIpMethod ="random";
						if(jsonObject.has("v")){
							ipVersion = jsonObject.getInt("v");
							prefEditor.putInt("user_acc_pref_service_ipversion",ipVersion);

						}

						// && binds tighter than ||. The reset therefore happens when the editor
						// exists, the opcode changed and the outbound is JSON, or whenever the IP
						// version changed. For example, the same opcode with "v" changing from 4
						// to 6 restarts at entry 0.
						if (prefEditor != null
								&& prevOpCode.equals(opcode) == false
								&& Helper.isJSONValid(outBound)
								|| ipVersion!=prevIpVersion) {
							prefEditor.putInt("PREF_OUTLIST_SIZE", 0);
							prefEditor.putInt("PREF_OUTLIST_CURRENT_POSITION",
									0);

						}

						// Also saves the IP version put above, even when no reset happened.
						prefEditor.commit();
						prefEditor.apply();

						JSONArray jsonArray = jsonObject.getJSONArray("ip");

						outList = new ArrayList();
						outList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							outList.add(jsonArray.get(i));
						}

						outListSize = prefs.getInt("PREF_OUTLIST_SIZE", 0);
						// A position saved by an earlier failover is reused. For example, a stored
						// 1 selects the second entry again on the next registration with the same
						// opcode and version.
						outListPosition = prefs.getInt("PREF_OUTLIST_CURRENT_POSITION",0);

						if ((outList.isEmpty() == false)
								&& outList.size() > outListPosition) {

							outBound = outList.get(outListPosition).toString();

						}

						// Stores the current list length for registrationCallback.
						prefEditor.putInt("PREF_OUTLIST_SIZE", outList.size());
						prefEditor.commit();
						prefEditor.apply();

					}

				}
			} catch (Exception ex) {
				ex.toString();
			}

			return outBound;
		}

		@Override
		public void clearnotify() {
			clearNotify();
		}
	};

	/**
	 * Restores the account values from the DataObject singleton into the fields that the clients
	 * are built from.
	 */
	public void reloadConfig() {
		userName = DataObject.getDataObjectInstance().getUserName();
		password = DataObject.getDataObjectInstance().getPassword();
		opcode = DataObject.getDataObjectInstance().getOpcode();
		outBound = DataObject.getDataObjectInstance().getOutbound();
		sipHost = DataObject.getDataObjectInstance().getSipHost();
		transportMode = DataObject.getDataObjectInstance().getTransportMode();
	}


	@Override
	public void onDestroy() {
		if (sipInvite != null) {
			sipInvite.shutdown();
		}
		if (sipRegister != null) {
			sipRegister.unregister();
			sipRegister.shutdown();
		}
		if (sipFetch != null) {
			sipFetch.shutdown();
			SipService.this.stopSelf();
		}

		if (sipBalance != null) {
			sipBalance.shutdown();
			SipService.this.stopSelf();
		}

		clearNotify();

		SipService.this.stopSelf();

		android.os.Process.killProcess(android.os.Process.myPid());
		stopForeground(false);
		super.onDestroy();
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		try{
			clearNotify();
		}catch (Exception e){}
		super.onTaskRemoved(rootIntent);

	}

}
