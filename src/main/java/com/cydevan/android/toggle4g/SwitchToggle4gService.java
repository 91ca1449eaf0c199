package com.cydevan.android.toggle4g;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.cydevan.android.toggle4g.Toggle4gForEvoWidget.UpdateService;

import java.lang.reflect.Method;

/**
 * Started by a tap on a widget. Flips wimax, then redraws the tapped widget.
 */
public class SwitchToggle4gService extends Service {

	private static final String CONTEXT_WIMAX_SERVICE = "wimax";

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Any state but enabled, waiting included, requests enabling.
		toggleWimax(this, getWimaxState(this) != SettingsManager.WIMAX_STATE_ENABLED);

		Uri data = intent.getData();
		// The widget id is the last segment of the URI built in buildUpdate: ".../<millis>/42"
		// gives 42.
		int appWidgetId = Integer.parseInt(data.getLastPathSegment());
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			UpdateService.updateWidget(this, appWidgetId);
		}
		stopSelf(startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Get current state of WiMax
	 * 
	 * @param context
	 *            The current context
	 * @return The wimax state from the state set
	 */
	public static int getWimaxState(Context context) {
		int uiStatus = SettingsManager.WIMAX_STATE_DISABLED;

		// If the service is absent or any reflective call fails, the result stays disabled.
		try {
			final Object wimaxService = context.getSystemService(CONTEXT_WIMAX_SERVICE);

			// getWimaxState() is fetched via reflection
			final Method getWimaxState = wimaxService.getClass().getMethod("getWimaxState");
			final int wimaxState = (Integer) getWimaxState.invoke(wimaxService);

			// Only the enabled and disabled codes pass through. Every other code is reported as
			// waiting.
			uiStatus = (wimaxState == SettingsManager.WIMAX_STATE_ENABLED || wimaxState == SettingsManager.WIMAX_STATE_DISABLED) ? wimaxState
					: SettingsManager.WIMAX_STATE_WAITING;
		} catch (Exception e) {
		}

		return uiStatus;
	}

	/**
	 * Enable or disable WiMax
	 */
	public static void toggleWimax(Context context, boolean enable) {
		// The requested state is stored before the call, so it is recorded even when the call
		// fails.
		SettingsManager.setLastWimaxState(context, enable ? SettingsManager.WIMAX_STATE_ENABLED : SettingsManager.WIMAX_STATE_DISABLED);
		try {
			final Object wimaxService = context.getSystemService(CONTEXT_WIMAX_SERVICE);

			// setWimaxEnabled is fetched via reflection
			final Method setWimaxEnabled = wimaxService.getClass().getMethod("setWimaxEnabled", boolean.class);
			setWimaxEnabled.invoke(wimaxService, enable);
		} catch (Exception e) {
		}
	}

	private static Boolean has4G = null;

	/**
	 * Check whether the device has WiMax (4G) support or not
	 * 
	 * @param context
	 *            The current context
	 * @return True when the device has WiMax support
	 */
	public static boolean has4G(Context context) {
		// Looked up once and kept for the life of the process.
		if (has4G == null) {
			Object wimaxService = context.getSystemService(CONTEXT_WIMAX_SERVICE);
			has4G = wimaxService != null;
		}
		return has4G;
	}

}
