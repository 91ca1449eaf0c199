/*
 * Home-screen widget that shows the WiMax radio state as one themed icon and toggles it on tap.
 * System update broadcasts only schedule a per-widget repeating alarm; when it fires, its
 * broadcast carries this widget's own URI scheme and reaches onUpdate, which starts UpdateService
 * to read the radio state, store it as the last known state and push fresh RemoteViews. Each
 * icon's click intent starts SwitchToggle4gService with the widget id as the last path segment of
 * its data URI. Radio state broadcasts redraw every widget of this provider and, shortly after the
 * class is loaded, can force the radio back off.
 */
package com.cydevan.android.toggle4g;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.cydevan.android.toggle4g.SettingsManager.Theme;

import java.util.Calendar;
import java.util.Date;

/**
 * Provides a single button to toggle 4G state.
 */
public class Toggle4gForEvoWidget extends AppWidgetProvider {

	/**
	 * URI scheme
	 */
	protected static final String URI_SCHEME = "toggle4g_widget";

	/**
	 * Extra with an array of widget ids
	 */
	protected static final String EXTRA_WIDGET_IDS = "extra_widget_ids";

	/**
	 * A date time when the widget was initialized
	 */
	private static final Date widgetStartTime = new Date();

	/**
	 * Drawing happens in UpdateService, not here; the ids travel in EXTRA_WIDGET_IDS, the only
	 * extra its onStart reads.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent i = new Intent(context, UpdateService.class);
		i.putExtra(Toggle4gForEvoWidget.EXTRA_WIDGET_IDS, appWidgetIds);
		context.startService(i);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			removeAlarm(context, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Cancels the alarm set by updateAlarm for this widget: PendingIntent matching compares action
	 * and data but not extras, so the per-widget data URI finds that alarm even though the extra
	 * here differs from the one updateAlarm stores.
	 */
	private static void removeAlarm(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.htc.net.wimax.WIMAX_ENABLED_CHANGED".equals(action)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(widgetStartTime);
			cal.add(Calendar.SECOND, 30);

			// within 30 seconds of widget start, keep wimax off if it was
			// last known to be disabled
			int lastState = SettingsManager.getLastWimaxState(context);
			// Example: with the class loaded at second 0, a change broadcast at second 20 while
			// the stored state is WIMAX_STATE_DISABLED turns the radio off again; one at second 40
			// does not.
			if (new Date().before(cal.getTime()) && lastState == SettingsManager.WIMAX_STATE_DISABLED) {
				SwitchToggle4gService.toggleWimax(context, false);
			}
			// Every widget is redrawn with the radio's new state.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, Toggle4gForEvoWidget.class)));
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Bundle extras = intent.getExtras();
			// A missing id leaves every alarm in place.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// Broadcasts without this scheme come from the system and only (re)schedule alarms;
			// alarm broadcasts carry the scheme and go to the superclass, which passes their
			// EXTRA_APPWIDGET_IDS to onUpdate.
			if (!URI_SCHEME.equals(intent.getScheme())) {
				Bundle extras = intent.getExtras();
				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				for (int appWidgetId : appWidgetIds) {
					updateAlarm(context, appWidgetId);
				}
			} else {
				super.onReceive(context, intent);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Update scheduled refresh period of the widget
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static void updateAlarm(Context context, int appWidgetId) {
		// Cancel the existing alarm, then schedule a repeating update
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Clears any schedule already tied to this widget's intent before the new one is set.
		alarms.cancel(newPending);

		intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
		newPending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first update fires immediately and then once per period in seconds, so the default
		// period of 5 gives 5000 ms; ELAPSED_REALTIME alarms do not wake a sleeping device.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				SettingsManager.getUpdatePeriod(context, appWidgetId) * 1000, newPending);
	}

	/**
	 * The service is invoked to update the widget.
	 * 
	 */
	public static class UpdateService extends Service {

		@Override
		public void onStart(Intent intent, int startId) {
			// Handles only the ids passed by onUpdate, then stops itself after this single pass.
			int[] widgetIds = intent.getIntArrayExtra(Toggle4gForEvoWidget.EXTRA_WIDGET_IDS);
			for (int widgetId : widgetIds) {
				updateWidget(this, widgetId);
			}
			stopSelf(startId);
		}

		/**
		 * Update 4g toggle widget
		 * 
		 * @param context
		 * @param appWidgetId
		 */
		public static void updateWidget(Context context, int appWidgetId) {
			// Storing the current state here keeps the value checked by onReceive's 30-second rule
			// in step with what the widget shows.
			SettingsManager.setLastWimaxState(context, SwitchToggle4gService.getWimaxState(context));
			RemoteViews updateViews = buildUpdate(context, appWidgetId);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Update ui of the widget
		 * 
		 * @param context
		 * @param appWidgetId
		 * @return
		 */
		public static RemoteViews buildUpdate(Context context, int appWidgetId) {
			Theme theme = SettingsManager.getTheme(context, appWidgetId);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

			views.setImageViewResource(R.id.toggle_icon, getItemDrawableId(context, theme));

			Intent toggleIntent = new Intent(context, SwitchToggle4gService.class);

			// The current time makes each click intent's data unique so a fresh PendingIntent is
			// created, while the widget id stays the last path segment that SwitchToggle4gService
			// parses; for widget 7 the URI ends in /7.
			toggleIntent.setData(Uri.withAppendedPath(Uri.parse("toggle4gForEVO://toggle4g/" + System.currentTimeMillis()), "" + appWidgetId));

			PendingIntent pendingIntent = PendingIntent.getService(context, 0, toggleIntent, 0);
			views.setOnClickPendingIntent(R.id.toggle_icon, pendingIntent);

			return views;
		}

		public static int getItemDrawableId(Context context, Theme theme) {
			int uiStatus = SwitchToggle4gService.getWimaxState(context);
			int iconId = 0;
			// Any state other than enabled or waiting, WIMAX_STATE_UNKNOWN included, shows the off
			// icon.
			switch (uiStatus) {
			case SettingsManager.WIMAX_STATE_DISABLED:
			default:
				iconId = theme.getToggle4gOffIcon(context);
				break;
			case SettingsManager.WIMAX_STATE_ENABLED:
				iconId = theme.getToggle4gOnIcon(context);
				break;
			case SettingsManager.WIMAX_STATE_WAITING:
				iconId = theme.getToggle4gWaitingIcon(context);
				break;
			}
			return iconId;
		}
	}

}
