package com.cydevan.android.toggle4g;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Static helpers for per-widget preferences and the wimax state shared by all widgets. Holds no
 * instance state.
 */
public class SettingsManager {

	// Wimax states
	/**
	 * Wimax is disabled and not active
	 */
	public static final int WIMAX_STATE_DISABLED = 1;

	/**
	 * Wimax is either attempting to become enabled or is attempting to become
	 * disabled
	 */
	public static final int WIMAX_STATE_WAITING = 2;

	/**
	 * Wimax is enabled and active
	 */
	public static final int WIMAX_STATE_ENABLED = 3;

	/**
	 * Some other state
	 */
	public static final int WIMAX_STATE_UNKNOWN = -1;

	/**
	 * Must match the count of toggle4g_*_themeN drawables and conf_theme_title_N strings. A theme
	 * without them resolves to id 0, and getName then throws.
	 */
	private static final int THEMES_COUNT = 2;

	private static ArrayList<Theme> themes = new ArrayList<Theme>();

	/**
	 * Default update period of the widget
	 */
	private static final int DEFAULT_UPDATE_PERIOD = 5;

	static {
		// Indexes are 1-based so they append directly to resource names: theme 2 reads
		// toggle4g_on_theme2.
		for (int i = 1; i <= THEMES_COUNT; i++) {
			themes.add(new Theme(i));
		}
	}

	public static class Theme {
		private int index;

		public Theme(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public int getToggle4gOnIcon(Context context) {
			return getIconId(context, "toggle4g_on_theme");
		}

		public int getToggle4gOffIcon(Context context) {
			return getIconId(context, "toggle4g_off_theme");
		}

		public int getToggle4gWaitingIcon(Context context) {
			return getIconId(context, "toggle4g_waiting_theme");
		}

		public String getName(Context context) {
			String packageName = "com.cydevan.android.toggle4g";
			int titleId = context.getResources().getIdentifier("conf_theme_title_" + index, "string", packageName);
			return context.getResources().getString(titleId);
		}

		private int getIconId(Context context, String id) {
			return context.getResources().getIdentifier(id + index, "drawable", "com.cydevan.android.toggle4g");
		}
	}

	public static Collection<Theme> getThemes() {
		return Collections.unmodifiableCollection(SettingsManager.themes);
	}
	
	/**
	 * Builds a new Theme from the stored index, or theme 1 when nothing is stored. The index is
	 * not checked against THEMES_COUNT.
	 */
	public static Theme getTheme(Context context, int widgetId) {
		SharedPreferences sp = getPreferences(context, widgetId);
		return new Theme(sp.getInt("themeId", 1));
	}

	/**
	 * Registers theme for widget
	 * 
	 * @param context
	 * @param widgetId
	 * @param themeId
	 *            id of a theme
	 */
	public static void setTheme(Context context, int widgetId, int themeId) {
		// commit() writes synchronously, so the redraw that follows reads the new theme.
		getPreferences(context, widgetId).edit().putInt("themeId", themeId).commit();
		Toggle4gForEvoWidget.UpdateService.updateWidget(context, widgetId);
	}

	/**
	 * Get preferences associated with widgetId
	 * 
	 * @param context
	 * @param widgetId
	 * @return
	 */
	private static SharedPreferences getPreferences(Context context, int widgetId) {
		// One preferences file per widget, e.g. widget 42 uses toggle4gForEvoWidget42, so each
		// widget keeps its own theme and period.
		return context.getSharedPreferences("toggle4gForEvoWidget" + widgetId, Context.MODE_PRIVATE);
	}

	/**
	 * Gets update period of a widget
	 * 
	 * @param context
	 * @param widgetId
	 * @return
	 */
	public static int getUpdatePeriod(Context context, int widgetId) {
		SharedPreferences sp = getPreferences(context, widgetId);
		// Value is in seconds. updateAlarm multiplies it by 1000, so the default is 5000 ms.
		return sp.getInt("updatePeriod", DEFAULT_UPDATE_PERIOD);
	}

	/**
	 * Sets update period of a widget
	 * 
	 * @param context
	 * @param widgetId
	 * @param updatePeriod
	 */
	public static void setUpdatePeriod(Context context, int widgetId, int updatePeriod) {
		SharedPreferences sp = getPreferences(context, widgetId);
		sp.edit().putInt("updatePeriod", updatePeriod).commit();
		Toggle4gForEvoWidget.updateAlarm(context, widgetId);
	}	
	
	/**
	 * Gets the last known wimax state
	 * @param context
	 * @return
	 */
	public static int getLastWimaxState(Context context) { 
		// This file is shared by every widget, unlike the per-widget files above.
		SharedPreferences sp = context.getSharedPreferences("systemInfoWidgetCommonSettings", Context.MODE_PRIVATE);
		// WIMAX_STATE_UNKNOWN is returned until some state has been stored.
		return sp.getInt("lastWimaxState", WIMAX_STATE_UNKNOWN);
	}
	
	/**
	 * Sets the last known state of the wimax 
	 * @param context
	 * @param state
	 */
	public static void setLastWimaxState(Context context,  int state) {
		SharedPreferences sp = context.getSharedPreferences("systemInfoWidgetCommonSettings", Context.MODE_PRIVATE);
		sp.edit().putInt("lastWimaxState", state).commit();
	}	
}
