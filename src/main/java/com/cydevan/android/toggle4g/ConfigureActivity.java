/*
 * Widget configuration screen started with the id of the widget being placed: it reads that id
 * from the launching intent, builds a theme spinner and two clickable panels, and reports the
 * outcome through setResult. A theme choice is saved through SettingsManager as soon as the
 * spinner selection changes, so the save panel only has to return RESULT_OK with the widget id.
 * When the device offers no WiMax service, a dialog explains this and its OK button cancels
 * configuration.
 */
package com.cydevan.android.toggle4g;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydevan.android.toggle4g.SettingsManager.Theme;

public class ConfigureActivity extends Activity implements View.OnClickListener {

	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.configure);

		Intent configIntent = getIntent();
		// Stays INVALID_APPWIDGET_ID when the extra is absent, so a missing id is caught by the
		// check below.
		appWidgetId = configIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			setResult(RESULT_CANCELED);
			finish();
		}
		initControls();
		if (!SwitchToggle4gService.has4G(ConfigureActivity.this)) {
			AlertDialog alertDialog = new AlertDialog.Builder(ConfigureActivity.this).create();
			alertDialog.setTitle(R.string.no4g_title);
			alertDialog.setMessage(getResources().getString(R.string.no4g_description));
			// The dialog's only button cancels configuration, so on such a device the widget is
			// never confirmed from here.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alertDialog.show();
		}
	}

	private void initControls() {
		TextView themeTitle = findViewById(R.id.conf_theme_title);
		themeTitle.setText(R.string.conf_theme_title);

		Spinner spinner = findViewById(R.id.conf_theme_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, android.R.id.text1);
		for (Theme theme : SettingsManager.getThemes()) {
			adapter.add(theme.getName(this));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Theme indices start at 1 while spinner positions start at 0, so stored theme 2 selects
		// position 1; a widget with no stored theme gets index 1 and position 0.
		spinner.setSelection(SettingsManager.getTheme(this, appWidgetId).getIndex() - 1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Turns the 0-based position back into a 1-based theme index (position 1 saves
				// theme 2); setTheme also redraws the widget with the new icons.
				SettingsManager.setTheme(ConfigureActivity.this, appWidgetId, position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		TextView aboutTitle = findViewById(R.id.conf_about_title);
		aboutTitle.setText(R.string.conf_about_title);

		TextView aboutDescription = findViewById(R.id.conf_about_description);
		aboutDescription.setText(R.string.conf_about_description);

		View aboutButtonPanel = findViewById(R.id.conf_about);
		aboutButtonPanel.setOnClickListener(this);

		TextView saveTitle = findViewById(R.id.conf_save_title);
		saveTitle.setText(getResources().getString(R.string.conf_save_title));

		TextView saveDescription = findViewById(R.id.conf_save_description);
		saveDescription.setText(getResources().getString(R.string.conf_save_description));

		View saveButtonPanel = findViewById(R.id.conf_save);
		saveButtonPanel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conf_about: {
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		}

		// Handing back the widget id with RESULT_OK tells the widget host that configuration
		// succeeded; the about panel leaves the result untouched.
		case R.id.conf_save: {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
			break;
		}
		}
	}

}
