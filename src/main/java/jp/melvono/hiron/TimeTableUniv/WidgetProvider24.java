/*
 * For each widget id with a stored table number of zero or more, builds a tap intent that opens
 * MainActivity on that table and draws the widget with a routine chosen by its stored layout,
 * while ids with a negative number are skipped and drawn nothing. Deleting widgets cancels each
 * removed widget's alarm before Widget.updateAllTimers runs once.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import jp.melvono.hiron.TimeTableUniv.util.WidgetTimer;

public class WidgetProvider24 extends WidgetBaseProvider {
	/** ウィジェットの作成・更新処理 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] widgetIds) {
		// ウィジェットごとにアップデート
		for (int widgetId : widgetIds) {
			// Widget 保存データ読み出し（表示するテーブルNoを読み込み）
			int tableNo = WidgetConfigure.loadWidget(context, widgetId);
			// Widget設定データ読み出し
			int widgetSetting = WidgetConfigure.loadSettings(context, widgetId);

			// 利用可能な場合のみ処理する
			if (tableNo >= 0) {
				
				//クリック時に起動するアクティビティ
				Intent clickIntent = new Intent(context, MainActivity.class);
				// NEW_TASK is needed to start an activity from a non-activity context such as a
				// widget tap.
				clickIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// テーブル番号をインテントに格納
				clickIntent.putExtra("table_no", tableNo);

				// Using the widget id as request code keeps one PendingIntent per widget; extras
				// don't count in intent matching, so a shared code would let FLAG_UPDATE_CURRENT
				// overwrite every widget's table_no.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						widgetId, clickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				if (WidgetConfigure.dispWidgetTypeWeek(context, widgetId)) { // 2Xタイプの描画
					drawWidgetContents(context, appWidgetManager, widgetId,
							pendingIntent, tableNo, widgetSetting);
				} else { // 1Xタイプの描画（スクロールあり、なし）
					if (WidgetConfigure.dispWidgetScrollable(context, widgetId)) {
						drawWidgetContents1(context, appWidgetManager, widgetId,
								pendingIntent, tableNo, widgetSetting, true);
					} else {
						drawWidgetContents1(context, appWidgetManager, widgetId,
								pendingIntent, tableNo, widgetSetting, false);
					}
				}

			} // Widget利用可能
		}
	}

	@Override
	public void onDeleted(Context context, int[] widgetIds) {
		// WidgetTimer
		for (int widgetId : widgetIds) {
			WidgetTimer wt = new WidgetTimer();
			wt.deleteAlarm(context, widgetId);
		}
		new Widget().updateAllTimers(context);
		super.onDeleted(context, widgetIds);
	}
	
}
