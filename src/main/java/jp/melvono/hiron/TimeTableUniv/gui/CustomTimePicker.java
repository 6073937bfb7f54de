/*
 * Builds a small vertical picker in code, with no XML layout, and keeps min, max and value in
 * fields. Buttons call change, which wraps around the range and notifies the listener. Code calls
 * setValue or setRange, which clamp to the range and stay silent. showValue redraws the number
 * after every change.
 */
package jp.melvono.hiron.TimeTableUniv.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 時・分を「＋」「－」ボタンで選ぶ縦並びのピッカー。タイトル、＋、値、－の順に並ぶ。
 * 値は setRange の範囲内で循環する (最大の次は最小、最小の前は最大)。
 */
public class CustomTimePicker extends LinearLayout {

	/**
	 * ボタンで値が変わったときに呼ばれる
	 */
	public interface OnTimeChangedListener {
		/**
		 * Fired only by the buttons, never by setValue or setRange.
		 */
		void onTimeChanged(CustomTimePicker picker, int value);
	}

	private int min = 0;
	/**
	 * The default range 0..59 fits minutes; hours need setRange(0, 23).
	 */
	private int max = 59;
	private int value = 0;

	private TextView titleView;
	private TextView valueView;
	private OnTimeChangedListener listener;

	public CustomTimePicker(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// 4 dp turned into pixels; at density 2.0 the padding is 8 px on every side.
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		//タイトル
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		addView(titleView);

		//＋ボタン
		Button up = new Button(context);
		up.setText("+");
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change(value + 1);
			}
		});
		addView(up);

		//値
		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER);
		valueView.setTextSize(20);
		addView(valueView);

		//－ボタン
		Button down = new Button(context);
		down.setText("-");
		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change(value - 1);
			}
		});
		addView(down);

		// Shows "00" before any range or value is set.
		showValue();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * 範囲を設定する。今の値が範囲外なら範囲内に収める。
	 */
	public void setRange(int min, int max) {
		this.min = min;
		this.max = max;
		// Clamps the current value to the new range; for example, a value of 45 becomes 23 after
		// setRange(0, 23).
		setValue(value);
	}

	/**
	 * 値を設定する (リスナーは呼ばない)。範囲外の値は範囲内に収める。
	 */
	public void setValue(int value) {
		// Clamping, not wrapping: in 0..59, setValue(70) gives 59 and setValue(-3) gives 0.
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		this.value = value;
		showValue();
	}

	public int getVal() {
		return value;
	}

	public void setOnChangeListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}

	//ボタン操作：範囲を超えたら反対側へ循環
	private void change(int newValue) {
		// Wrapping, not clamping: in 0..59, pressing + at 59 gives 0 and pressing - at 0 gives 59.
		if (newValue > max) {
			newValue = min;
		} else if (newValue < min) {
			newValue = max;
		}
		value = newValue;
		showValue();
		if (listener != null) {
			listener.onTimeChanged(this, value);
		}
	}

	private void showValue() {
		// Always at least two digits, so 5 shows as "05".
		valueView.setText(String.format("%02d", value));
	}
}
