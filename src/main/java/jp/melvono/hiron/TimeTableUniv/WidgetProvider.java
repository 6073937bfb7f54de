/*
 * Redraws each widget of this provider from the options WidgetConfigure stored for its id.
 * onUpdate reads the saved timetable number and count, builds a tap intent that opens MainActivity
 * on that table, and picks a draw routine from the stored type and scrollable flags; onDeleted
 * cancels removed widgets' alarms.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import jp.melvono.hiron.TimeTableUniv.util.WidgetTimer;

public class WidgetProvider extends WidgetBaseProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int timetable_no;
		for (int appWidgetId : appWidgetIds) {

			timetable_no = WidgetConfigure.loadWidget(context, appWidgetId);
			int timetable_count = WidgetConfigure.loadSettings(context, appWidgetId);
			// A negative number means no table is saved for this id, so that widget is skipped.
			if (timetable_no < 0) {
				continue;
			}

			Intent click = new Intent(context, MainActivity.class);
			click.putExtra("table_no", timetable_no);
			// Using the widget id as request code keeps a separate PendingIntent per widget, so
			// FLAG_UPDATE_CURRENT does not replace another widget's table_no extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, click, PendingIntent.FLAG_UPDATE_CURRENT);

			if (WidgetConfigure.dispWidgetTypeWeek(context, appWidgetId)) {
				drawWidgetContents(context, appWidgetManager, appWidgetId, pendingIntent, timetable_no, timetable_count);
			} else {
				if (WidgetConfigure.dispWidgetScrollable(context, appWidgetId)) {
					drawWidgetContents1(context, appWidgetManager, appWidgetId, pendingIntent, timetable_no, timetable_count, true);
				} else {
					drawWidgetContents1(context, appWidgetManager, appWidgetId, pendingIntent, timetable_no, timetable_count, false);
				}
			}
		}
	}

	/**
	 * Cancels each removed widget's alarm first, then calls Widget.updateAllTimers before the base
	 * class handles the deletion.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			WidgetTimer timer = new WidgetTimer();
			timer.deleteAlarm(context, appWidgetId);
		}

		Widget widget = new Widget();
		widget.updateAllTimers(context);
		super.onDeleted(context, appWidgetIds);
	}
}
