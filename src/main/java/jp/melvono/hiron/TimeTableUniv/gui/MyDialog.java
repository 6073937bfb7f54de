/*
 * Keeps a prebuilt AlertDialog and passes show, dismiss and the on-show callback straight to it.
 */
package jp.melvono.hiron.TimeTableUniv.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * AlertDialog を保持して表示・非表示するラッパー。
 */
public class MyDialog {

	/**
	 * ダイアログが表示されたときに呼ばれる
	 */
	public interface OnShowListener {
		void onShow(DialogInterface dialog);
	}

	private AlertDialog dialog;

	public MyDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setOnShowListener(final OnShowListener listener) {
		// Adapts this class's listener to the platform interface; the listener is called without a
		// null check, so it must not be null.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				listener.onShow(d);
			}
		});
	}
}
