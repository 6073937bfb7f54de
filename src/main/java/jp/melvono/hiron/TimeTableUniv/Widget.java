/*
 * Redraws or re-arms every home-screen widget the app has placed. Both methods walk the same
 * PROVIDERS table and ask AppWidgetManager for the widget ids of each provider class.
 * updateAllWidgets creates a fresh provider by reflection and calls its onUpdate with those ids;
 * updateAllTimers gives each id to WidgetTimer.setAlarm.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import jp.melvono.hiron.TimeTableUniv.util.WidgetTimer;

/**
 * すべてのウィジェットの更新とタイマーの設定。
 */
public class Widget {

	/**
	 * Both methods only see the providers listed here, so a new widget size must be added to this
	 * table.
	 */
	private static final Class<?>[] PROVIDERS = {
		WidgetProvider.class,
		WidgetProvider12.class, WidgetProvider13.class, WidgetProvider14.class,
		WidgetProvider21.class, WidgetProvider22.class, WidgetProvider23.class, WidgetProvider24.class,
		WidgetProvider31.class, WidgetProvider32.class, WidgetProvider33.class, WidgetProvider34.class,
		WidgetProvider41.class, WidgetProvider42.class, WidgetProvider43.class, WidgetProvider44.class
	};

	/**
	 * すべてのウィジェットを描き直す
	 */
	public void updateAllWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (Class<?> provider : PROVIDERS) {
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
			// Providers with no widgets on screen are skipped, so no instance is created for them.
			if (ids == null || ids.length == 0)
				continue;
			try {
				((AppWidgetProvider) provider.newInstance()).onUpdate(context, manager, ids);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * すべてのウィジェットのタイマーを設定し直す
	 */
	public void updateAllTimers(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		WidgetTimer timer = new WidgetTimer();
		for (Class<?> provider : PROVIDERS) {
			for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) {
				// One alarm per widget id, across all providers.
				timer.setAlarm(context, id);
			}
		}
	}
}
