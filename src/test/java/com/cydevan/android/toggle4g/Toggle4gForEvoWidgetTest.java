/*
 * Tests the widget provider under Robolectric by sending it the broadcasts a home screen and the
 * radio would send, with a WimaxRadio installed as the "wimax" service and widget 7 bound before
 * each test. HomeScreen's helpers fire a widget's alarm, run the services that alarms and taps
 * start, and read back the icon resource name, so each test checks scheduling, drawing, tapping,
 * deletion and start-up behaviour from outside.
 */
package com.cydevan.android.toggle4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class Toggle4gForEvoWidgetTest {

	private static final int WIDGET_ID = 7;

	private static final int OTHER_WIDGET_ID = 8;

	private final Application context = RuntimeEnvironment.getApplication();

	private WimaxRadio radio;

	@Before
	public void setUp() {
		radio = WimaxRadio.install(context);
		HomeScreen.addWidget(context, WIDGET_ID);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idle() runs the receiver before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void hostUpdate(int... appWidgetIds) {
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
	}

	private int alarmCount() {
		// Counts every alarm in the AlarmManager, whichever widget it belongs to.
		return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
	}

	@Test
	public void hostUpdateSchedulesARepeatingAlarmPerWidget() {
		hostUpdate(WIDGET_ID, OTHER_WIDGET_ID);
		assertEquals(2, alarmCount());
		for (int appWidgetId : new int[] { WIDGET_ID, OTHER_WIDGET_ID }) {
			ScheduledAlarm alarm = HomeScreen.alarmOf(context, appWidgetId);
			assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
			// Each widget gets its own alarm, repeating every 5000 ms on the elapsed-realtime
			// clock.
			assertEquals(5000, alarm.interval);
		}
	}

	@Test
	public void refreshDrawsTheRadioStateInTheWidgetsThemeAndBindsTheTap() {
		radio.setWimaxEnabled(true);
		// setWimaxEnabled reports waiting and posts the switch; idle() runs that post, so the
		// radio is on before the refresh.
		shadowOf(Looper.getMainLooper()).idle();
		SettingsManager.setTheme(context, WIDGET_ID, 2);
		hostUpdate(WIDGET_ID);
		HomeScreen.fireAlarm(context, WIDGET_ID);
		assertEquals("toggle4g_on_theme2", HomeScreen.iconName(context, WIDGET_ID));
		assertEquals(SettingsManager.WIMAX_STATE_ENABLED, SettingsManager.getLastWimaxState(context));

		radio.setWimaxEnabled(false);
		shadowOf(Looper.getMainLooper()).idle();
		HomeScreen.fireAlarm(context, WIDGET_ID);
		assertEquals("toggle4g_off_theme2", HomeScreen.iconName(context, WIDGET_ID));
		assertEquals(SettingsManager.WIMAX_STATE_DISABLED, SettingsManager.getLastWimaxState(context));

		// The icon's click starts SwitchToggle4gService; the intent's last path segment is the
		// widget id, the same segment alarmOf uses to find a widget's alarm.
		HomeScreen.iconOf(context, WIDGET_ID).performClick();
		Intent tap = shadowOf(context).getNextStartedService();
		assertEquals(SwitchToggle4gService.class.getName(), tap.getComponent().getClassName());
		assertEquals(String.valueOf(WIDGET_ID), tap.getData().getLastPathSegment());
	}

	@Test
	public void radioCodesOtherThanOnAndOffShowAsWaitingAndNoRadioAsOff() {
		ShadowContextImpl baseContext = Shadow.extract(context.getBaseContext());
		// The "wimax" object is reached by reflection, so an anonymous class with only
		// getWimaxState serves; its code is expected to be drawn as waiting.
		baseContext.setSystemService("wimax", new Object() {
			public int getWimaxState() {
				return 4;
			}
		});
		hostUpdate(WIDGET_ID);
		HomeScreen.fireAlarm(context, WIDGET_ID);
		assertEquals("toggle4g_waiting_theme1", HomeScreen.iconName(context, WIDGET_ID));
		assertEquals(SettingsManager.WIMAX_STATE_WAITING, SettingsManager.getLastWimaxState(context));

		// With no service at all, the widget draws the off icon.
		baseContext.setSystemService("wimax", null);
		HomeScreen.fireAlarm(context, WIDGET_ID);
		assertEquals("toggle4g_off_theme1", HomeScreen.iconName(context, WIDGET_ID));
	}

	private boolean runsAndStopsItself(Class<? extends Service> service) {
		Intent intent = shadowOf(context).getNextStartedService();
		// Runs the next started service through create and one start command, then reports whether
		// it stopped itself.
		return shadowOf(Robolectric.buildService(service, intent).create().startCommand(0, 1).get()).isStoppedBySelf();
	}

	@Test
	public void aTapFlipsTheRadioAndRedrawsTheWidget() {
		hostUpdate(WIDGET_ID);
		HomeScreen.fireAlarm(context, WIDGET_ID);
		HomeScreen.iconOf(context, WIDGET_ID).performClick();
		assertTrue(runsAndStopsItself(SwitchToggle4gService.class));
		// Right after the switch service runs, the icon still shows waiting, though the radio is
		// asserted on in the next line; the next started service is expected to be UpdateService,
		// which draws the on icon.
		assertEquals("toggle4g_waiting_theme1", HomeScreen.iconName(context, WIDGET_ID));
		assertEquals(SettingsManager.WIMAX_STATE_ENABLED, radio.getWimaxState());
		assertTrue(runsAndStopsItself(Toggle4gForEvoWidget.UpdateService.class));
		assertEquals("toggle4g_on_theme1", HomeScreen.iconName(context, WIDGET_ID));

		// tap runs every started service in turn, so this second tap switches the radio off and
		// redraws in one step.
		HomeScreen.tap(context, WIDGET_ID);
		assertEquals(SettingsManager.WIMAX_STATE_DISABLED, radio.getWimaxState());
		assertEquals("toggle4g_off_theme1", HomeScreen.iconName(context, WIDGET_ID));
	}

	@Test
	public void removingAWidgetCancelsOnlyItsAlarm() {
		hostUpdate(WIDGET_ID, OTHER_WIDGET_ID);
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
		// The deleted broadcast names only WIDGET_ID, so only its alarm goes.
		assertNull(HomeScreen.alarmOf(context, WIDGET_ID));
		assertNotNull(HomeScreen.alarmOf(context, OTHER_WIDGET_ID));
	}

	@Test
	public void aRadioChangeAtStartUpIsUndoneOnlyWhenTheRadioWasLastOff() {
		radio.setWimaxEnabled(true);
		shadowOf(Looper.getMainLooper()).idle();
		SettingsManager.setLastWimaxState(context, SettingsManager.WIMAX_STATE_ENABLED);
		broadcast(new Intent("com.htc.net.wimax.WIMAX_ENABLED_CHANGED"));
		// With the last state stored as enabled, the change broadcast leaves the radio on.
		assertEquals(SettingsManager.WIMAX_STATE_ENABLED, radio.getWimaxState());

		SettingsManager.setLastWimaxState(context, SettingsManager.WIMAX_STATE_DISABLED);
		broadcast(new Intent("com.htc.net.wimax.WIMAX_ENABLED_CHANGED"));
		// With the last state stored as disabled, the radio is switched back off; the radio's own
		// change broadcast then finds it already off and nothing changes.
		assertEquals(SettingsManager.WIMAX_STATE_DISABLED, radio.getWimaxState());
	}

	@Test
	public void aNewUpdatePeriodIsStoredAndReplacesTheAlarm() {
		hostUpdate(WIDGET_ID);
		SettingsManager.setUpdatePeriod(context, WIDGET_ID, 60);
		assertEquals(60, SettingsManager.getUpdatePeriod(context, WIDGET_ID));
		assertEquals(1, alarmCount());
		// Period 60 gives an interval of 60000 ms, and the count stays 1, so the old alarm is
		// replaced rather than joined by a second one.
		assertEquals(60000, HomeScreen.alarmOf(context, WIDGET_ID).interval);
	}
}
