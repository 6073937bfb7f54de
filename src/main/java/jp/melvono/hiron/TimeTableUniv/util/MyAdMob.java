/*
 * Fills an ad slot with a plain gray 50 dp TextView labeled "広告" that has no network behind it.
 * show remembers the layout and the view so destroy can remove the same view later.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 広告の表示。広告ネットワークは組み込まず、広告枠（AdMob）に無地の仮バナーを置くだけのスタンドイン。
 */
public class MyAdMob {
	private LinearLayout layout = null;
	private TextView banner = null;

	/**
	 * Does nothing.
	 */
	public void init(Activity activity) {
	}

	/**
	 * Same as show.
	 */
	public void show_admob(Activity activity, LinearLayout layout) {
		show(activity, layout);
	}

	public void show(Activity activity, LinearLayout layout) {
		// A null layout changes nothing, not even the stored fields.
		if (layout == null)
			return;
		this.layout = layout;
		// Each call creates a new banner and replaces the stored reference, so destroy removes
		// only the most recent one.
		banner = new TextView(activity);
		banner.setText("広告");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.DKGRAY);
		banner.setBackgroundColor(Color.LTGRAY);
		// Full width and 50 dp tall; at density 3.0 that is 150 px.
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (50 * activity.getResources().getDisplayMetrics().density)));
	}

	public void destroy() {
		if (layout != null && banner != null)
			layout.removeView(banner);
		// After clearing, calling destroy again does nothing.
		banner = null;
		layout = null;
	}
}
