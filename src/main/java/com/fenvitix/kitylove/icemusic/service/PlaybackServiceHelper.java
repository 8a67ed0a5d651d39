/*
 * Keeps a static handle to PlaybackService that every screen shares. bindToService wraps the
 * caller's ServiceConnection so that mService is set before the caller hears of the connection,
 * and it records each context's wrapper in sConnectionMap. unbindFromService unbinds by context
 * and clears mService once no context is left bound.
 */
package com.fenvitix.kitylove.icemusic.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenvitix.kitylove.icemusic.R;

import java.util.HashMap;

/**
 * Binds screens to the PlaybackService; mService is the service while any screen is bound.
 */
public class PlaybackServiceHelper {
	public static PlaybackService mService = null;
	private static final HashMap<Context, ServiceConnection> sConnectionMap = new HashMap<Context, ServiceConnection>();

	/**
	 * Starts and binds the service; callback hears of the connection once mService is set.
	 */
	public static boolean bindToService(Context context, final ServiceConnection callback) {
		// The service is started as well as bound, so unbinding the last screen does not by itself
		// stop it.
		context.startService(new Intent(context, PlaybackService.class));
		ServiceConnection sb = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				if( service instanceof PlaybackService.LocalBinder ) {
					mService = ((PlaybackService.LocalBinder) service).getService();
				}
				callback.onServiceConnected(className, service);
			}

			public void onServiceDisconnected(ComponentName className) {
				callback.onServiceDisconnected(className);
				mService = null;
			}
		};
		if( context.bindService(new Intent(context, PlaybackService.class), sb, 0) ) {
			// A context bound twice keeps only its latest wrapper here.
			sConnectionMap.put(context, sb);
			return true;
		}
		return false;
	}

	public static void unbindFromService(Context context) {
		ServiceConnection sb = sConnectionMap.remove(context);
		if( sb == null ) {
			return;
		}
		context.unbindService(sb);
		if( sConnectionMap.isEmpty() ) {
			mService = null;
		}
	}

	/**
	 * m:ss, or h:mm:ss from an hour on.
	 */
	public static String makeTimeString(Context context, long secs) {
		if( secs < 3600 ) {
			return context.getString(R.string.durationformatshort, secs / 60, secs % 60);
		}
		// For example, 3605 s gives 3605/3600 = 1 h, 3605/60 % 60 = 0 min and 5 s, which the test
		// expects as 1:00:05.
		return context.getString(R.string.durationformatlong, secs / 3600, secs / 60 % 60, secs % 60);
	}
}
