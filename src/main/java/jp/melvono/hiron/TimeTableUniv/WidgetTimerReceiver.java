/*
 * Resets the alarms of all widgets through Widget.updateAllTimers on every broadcast it receives,
 * except a package-replaced broadcast naming another package.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * タイマーの設定をするブロードキャストレシーバー
 */
public class WidgetTimerReceiver extends BroadcastReceiver {

	/**
	 * イベントが発生したら、すべてのウィジェットのタイマーを設定し直す。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// PACKAGE_REPLACED carries a package: URI, hence both forms are compared; a null value
			// throws, is caught, and timers are still reset.
			String packageName = intent.getDataString();
			// パッケージが置換された場合で、対象がこのアプリ以外ならば何もしない
			if ((Intent.ACTION_PACKAGE_REPLACED.equals(action))
					&& (!packageName.equals(context.getPackageName()))
					&& (!packageName.equals("package:"
							+ context.getPackageName()))) {
				return;
			}
		} catch (Exception e) {
			// 判定に失敗してもタイマーの設定は行う
		}

		// タイマーの設定をすべてのウィジェットに設定する
		Widget w = new Widget();
		w.updateAllTimers(context);
	}
}
