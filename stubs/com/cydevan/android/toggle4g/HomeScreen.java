package com.cydevan.android.toggle4g;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Home-screen stand-in: does the host's part for the widget under Robolectric (binds an id, opens
 * the configuration screen, sends the host's update, fires the widget's alarms, runs the services
 * Android would start, taps the icon) and prints what a person would see. Run it with
 * mvn test -Dtest=HomeScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	private static final String[] RADIO_STATES = { "?", "off", "switching", "on" };

	/**
	 * Binds a widget id to the provider, as the host does before it opens the configuration screen.
	 */
	public static void addWidget(Context context, int appWidgetId) {
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(appWidgetId,
				new ComponentName(context, Toggle4gForEvoWidget.class));
	}

	/**
	 * Runs the services started so far, as Android would.
	 */
	public static void runStartedServices(Context context) {
		Application application = (Application) context.getApplicationContext();
		Intent intent;
		for (int n = 1; (intent = shadowOf(application).getNextStartedService()) != null; n++) {
			try {
				Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(service, intent).create().startCommand(0, n);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The widget's scheduled alarm, or null.
	 */
	public static ScheduledAlarm alarmOf(Context context, int appWidgetId) {
		for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (String.valueOf(appWidgetId).equals(shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Delivers the widget's alarm to the receiver, then runs the services it starts.
	 */
	public static void fireAlarm(Context context, int appWidgetId) {
		new Toggle4gForEvoWidget().onReceive(context, shadowOf(alarmOf(context, appWidgetId).operation).getSavedIntent());
		runStartedServices(context);
	}

	/**
	 * The widget's icon as the home screen shows it.
	 */
	public static ImageView iconOf(Context context, int appWidgetId) {
		return (ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId).findViewById(R.id.toggle_icon);
	}

	/**
	 * The resource name of the widget's icon.
	 */
	public static String iconName(Context context, int appWidgetId) {
		int resId = shadowOf(iconOf(context, appWidgetId).getDrawable()).getCreatedFromResId();
		return context.getResources().getResourceEntryName(resId);
	}

	/**
	 * Taps the widget's icon, then runs the service the tap starts.
	 */
	public static void tap(Context context, int appWidgetId) {
		iconOf(context, appWidgetId).performClick();
		runStartedServices(context);
	}

	@Test
	public void run() {
		Application context = RuntimeEnvironment.getApplication();
		WimaxRadio radio = WimaxRadio.install(context);
		int appWidgetId = 1;
		addWidget(context, appWidgetId);
		System.out.println("Widget " + appWidgetId + " added; radio " + RADIO_STATES[radio.getWimaxState()]);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		Activity activity = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.conf_theme_spinner);
		StringBuilder themes = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			themes.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
		}
		System.out.println("Configuration screen: " + ((TextView) activity.findViewById(R.id.conf_theme_title)).getText() + ": " + themes
				+ " | " + ((TextView) activity.findViewById(R.id.conf_about_title)).getText()
				+ " | " + ((TextView) activity.findViewById(R.id.conf_save_title)).getText());
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Chose theme " + spinner.getSelectedItem() + "; widget shows " + iconName(context, appWidgetId));
		activity.findViewById(R.id.conf_save).performClick();
		System.out.println("Saved: result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "cancelled")
				+ ", screen closed " + activity.isFinishing());

		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Host update: widget refreshed every " + alarmOf(context, appWidgetId).interval + " ms");
		fireAlarm(context, appWidgetId);
		System.out.println("Refresh: icon " + iconName(context, appWidgetId) + "; radio " + RADIO_STATES[radio.getWimaxState()]);

		for (int i = 0; i < 2; i++) {
			tap(context, appWidgetId);
			System.out.println("Tap: icon " + iconName(context, appWidgetId) + ", then radio " + RADIO_STATES[radio.getWimaxState()]);
			fireAlarm(context, appWidgetId);
			System.out.println("Refresh: icon " + iconName(context, appWidgetId) + "; radio " + RADIO_STATES[radio.getWimaxState()]);
		}
	}
}
