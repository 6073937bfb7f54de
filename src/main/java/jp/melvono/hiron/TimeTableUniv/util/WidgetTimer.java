/*
 * Schedules and cancels a daily repeating wake-up broadcast for each widget, sent to
 * WidgetUpdateReceiver with the widget's id. setAlarm and deleteAlarm build the same PendingIntent
 * through getPendingAlarmIntent, so the alarm that deleteAlarm cancels matches the one that
 * setAlarm registered. deleteAlarm also removes the widget's stored settings.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.melvono.hiron.TimeTableUniv.WidgetConfigure;
import jp.melvono.hiron.TimeTableUniv.WidgetUpdateReceiver;

/**
 * ウィジェットのタイマーを管理するクラス
 */
public class WidgetTimer {

    /**
     * アラームを設定する
     *
     * @param context コンテキスト
     * @param appWidgetId ウィジェットID
     */
    public void setAlarm(Context context, int appWidgetId) {

        // 設定がなければ終了
        if (WidgetConfigure.loadSettings(context, appWidgetId) < 0) {
            // A negative result from loadSettings means the widget has no settings, so no alarm is
            // registered.
            return;
        }

        // アラームマネージャの取得
        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getPendingAlarmIntent(context,
                appWidgetId);

        // 更新時間設定
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        final int setTime = WidgetConfigure
                .getUpdateTime(context, appWidgetId);
        // An hour equal to setTime also moves the alarm to tomorrow: with setTime 9, at 9:30 it
        // fires tomorrow at 9:00, and at 8:59 it fires today at 9:00.
        if (c.get(Calendar.HOUR_OF_DAY) >= setTime) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The first trigger lands exactly on the hour, and INTERVAL_DAY repeats it at that time
        // each day.
        c.set(Calendar.HOUR_OF_DAY, setTime);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        // アラーム開始
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * アラームを削除する
     *
     * @param context コンテキスト
     * @param appWidgetId ウィジェットのId
     */
    public void deleteAlarm(Context context, int appWidgetId) {

        // アラームマネージャの取得
        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getPendingAlarmIntent(context,
                appWidgetId);

        // アラームマネージャからのインテント削除
        am.cancel(pendingIntent);
        pendingIntent.cancel();

        // 設定の削除
        WidgetConfigure.deleteWidget(context, appWidgetId);
    }

    /**
     * pendingIntentを取得する。
     *
     * @param context
     *            コンテキスト
     * @param appWidgetId
     *            アプリウィジェットID
     * @return PendingIntent
     */
    private PendingIntent getPendingAlarmIntent(Context context, int appWidgetId) {
        final Intent intent = new Intent(context, WidgetUpdateReceiver.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Extras are not used when PendingIntents are matched, so the widget id as request code
        // keeps each widget's alarm separate. FLAG_CANCEL_CURRENT replaces any existing one.
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
