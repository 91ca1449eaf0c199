/*
 * Tests the widget's configuration screen under Robolectric: the texts and theme list it shows,
 * saving a theme and drawing it on the bound widget, its OK and cancelled results, the About
 * screen it opens, and the dialog shown when no "wimax" service exists. Before each test, setUp
 * clears the cached 4G answer, installs a switched-off WimaxRadio and binds widget 7, so every
 * test opens the screen against a fresh radio and a bound widget.
 */
package com.cydevan.android.toggle4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	private static final int WIDGET_ID = 7;

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// has4G keeps its first answer for the process.
		Field has4G = SwitchToggle4gService.class.getDeclaredField("has4G");
		// getDeclaredField plus setAccessible lets the reflective write reach the field whatever
		// its access modifier.
		has4G.setAccessible(true);
		// A null receiver addresses the static field, and writing null clears the kept answer, so
		// a test that removes the "wimax" service gets the check run again.
		has4G.set(null, null);
		// Registers a new radio in the off state as the application's "wimax" service, so each
		// test starts with the radio off.
		WimaxRadio.install(context);
		HomeScreen.addWidget(context, WIDGET_ID);
	}

	private static Activity open(Class<? extends Activity> activity, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist and any
		// start-up dialog is already shown.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	private static Activity configure() {
		// Carries WIDGET_ID in the extra the screen reads, so it does not take the cancel path
		// tested below.
		return open(ConfigureActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
	}

	private void assertText(Activity activity, int viewId, int stringId) {
		assertEquals(context.getString(stringId), ((TextView) activity.findViewById(viewId)).getText().toString());
	}

	@Test
	public void showsTheThemesAndTheAboutAndSavePanels() {
		Activity activity = configure();
		assertText(activity, R.id.conf_theme_title, R.string.conf_theme_title);
		Spinner spinner = (Spinner) activity.findViewById(R.id.conf_theme_spinner);
		assertEquals(2, spinner.getCount());
		assertEquals(context.getString(R.string.conf_theme_title_1), spinner.getItemAtPosition(0));
		assertEquals(context.getString(R.string.conf_theme_title_2), spinner.getItemAtPosition(1));
		assertText(activity, R.id.conf_about_title, R.string.conf_about_title);
		assertText(activity, R.id.conf_about_description, R.string.conf_about_description);
		assertText(activity, R.id.conf_save_title, R.string.conf_save_title);
		assertText(activity, R.id.conf_save_description, R.string.conf_save_description);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutAWidgetIdTheScreenCancelsAndFinishes() {
		// Android neither starts nor shows an activity that finishes in onCreate.
		Activity activity = Robolectric.buildActivity(ConfigureActivity.class, new Intent()).create().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choosingAThemeStoresItAndRedrawsTheWidget() {
		Spinner spinner = (Spinner) configure().findViewById(R.id.conf_theme_spinner);
		// Spinner position 1 is the second theme; the stored theme index asserted below is 2, one
		// above the position.
		spinner.setSelection(1);
		// The selection callback reaches the activity through the main looper, so idle() runs it
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, SettingsManager.getTheme(context, WIDGET_ID).getIndex());
		assertEquals("toggle4g_off_theme2", HomeScreen.iconName(context, WIDGET_ID));
	}

	@Test
	public void saveReturnsOkWithTheWidgetId() {
		Activity activity = configure();
		activity.findViewById(R.id.conf_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default 0 differs from WIDGET_ID, so a result without the extra fails here.
		assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsItsTextsAndClosesOnItsButton() {
		Activity configure = configure();
		configure.findViewById(R.id.conf_about).performClick();
		// Robolectric records the started intent instead of launching it; the test then opens
		// AboutActivity with that same intent.
		Intent started = shadowOf(configure).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
		Activity about = open(AboutActivity.class, started);
		assertText(about, R.id.about_title, R.string.about_title);
		assertText(about, R.id.about_text1, R.string.about_text1);
		assertText(about, R.id.about_text2, R.string.about_text2);
		assertText(about, R.id.about_text3, R.string.about_text3);
		assertText(about, R.id.about_close_button, R.string.about_close_button);
		about.findViewById(R.id.about_close_button).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void withoutWimaxTheNo4gDialogCancelsOnOk() {
		ShadowContextImpl baseContext = Shadow.extract(context.getBaseContext());
		// With no "wimax" service, and has4G cleared in setUp, the screen finds no radio and shows
		// the no4g dialog at start-up.
		baseContext.setSystemService("wimax", null);
		Activity activity = configure();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.no4g_title), shadowOf(dialog).getTitle().toString());
		assertEquals(context.getString(R.string.no4g_description), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button click leaves on the main looper before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
