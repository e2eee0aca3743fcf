/*
 * Static holder for the Bluetooth adapter and AudioManager that reports whether a paired audio
 * device exists and starts or stops the SCO audio link. init must run first, because enable and
 * isSupported use audioManager and isAvailable uses adapter, and both stay null until then.
 */
package com.prirara.zeo.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;

import java.util.Set;

public class Bluetooth {

	public static android.bluetooth.BluetoothAdapter adapter;	
	public static AudioManager audioManager;
	public static Logger logger = LoggerFactory
			.getLogger(Bluetooth.class);;
	public static void enable(boolean enable) {
		logger.v("Bluetooth toggle "+enable+"   "+audioManager);
		if(enable){
			audioManager.startBluetoothSco();
		}else{
			audioManager.stopBluetoothSco();
		}
    }
	
	public static void init(Context context){
		logger.v("Bluetooth init");
		// Does its work only while adapter is null; on a device with no adapter, adapter stays
		// null, audioManager is never set, and every later call repeats this block.
		if(adapter==null){
			adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
			audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			logger.v("Bluetooth init success");
		}
	}
	public static boolean isAvailable(){
		if (!adapter.isEnabled()) {
            return false;
        }
		
		Set<android.bluetooth.BluetoothDevice> bondedDevices = adapter.getBondedDevices();
		// Returns true on the first bonded device whose class renders audio or is a hands-free,
		// car-audio or wearable headset; an empty bonded set, or devices with no class, give
		// false.
		for(android.bluetooth.BluetoothDevice device :bondedDevices){
			BluetoothClass bt = device.getBluetoothClass();
			if(bt!=null){
				 if(bt.hasService(android.bluetooth.BluetoothClass.Service.RENDER)
						 ||bt.getDeviceClass()==BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
						 ||bt.getDeviceClass()==BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
						 ||bt.getDeviceClass()==BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
					  return true;
				 }
			}	
		}
		return false;
	}
	
	public static boolean isSupported(){
		logger.v("Bluetooth isSupported "+audioManager);
		return audioManager.isBluetoothScoAvailableOffCall();
	}
}
