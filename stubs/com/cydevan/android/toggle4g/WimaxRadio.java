package com.cydevan.android.toggle4g;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the device's WiMAX radio, the object the widget reaches by reflection as system
 * service "wimax". It keeps the radio's state in SettingsManager's codes. Switching reports
 * waiting until the main looper next runs, then the new state and the radio's change broadcast.
 */
public class WimaxRadio {

	private final Context context;

	private int state = SettingsManager.WIMAX_STATE_DISABLED;

	private WimaxRadio(Context context) {
		this.context = context;
	}

	/**
	 * Registers a new radio, switched off, as the application's "wimax" service.
	 */
	public static WimaxRadio install(Context context) {
		Application application = (Application) context.getApplicationContext();
		WimaxRadio radio = new WimaxRadio(application);
		ShadowContextImpl baseContext = Shadow.extract(application.getBaseContext());
		baseContext.setSystemService("wimax", radio);
		return radio;
	}

	public int getWimaxState() {
		return state;
	}

	public void setWimaxEnabled(boolean enable) {
		final int requested = enable ? SettingsManager.WIMAX_STATE_ENABLED : SettingsManager.WIMAX_STATE_DISABLED;
		if (state == requested) {
			return;
		}
		state = SettingsManager.WIMAX_STATE_WAITING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				state = requested;
				context.sendBroadcast(new Intent("com.htc.net.wimax.WIMAX_ENABLED_CHANGED"));
			}
		});
	}
}
