/*
 * Any broadcast it receives, whatever its action, triggers one Widget.updateAllWidgets call.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetUpdateReceiver  extends BroadcastReceiver{
	/**
	 * 各イベントが発生したら、すべてのウィジェットを1回ずつ更新する。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// すべてのウィジェットを更新する
		Widget w = new Widget();
		w.updateAllWidgets(context);
	}
	
}
