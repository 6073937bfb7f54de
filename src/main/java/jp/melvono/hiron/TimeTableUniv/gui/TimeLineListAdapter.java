/*
 * Fills timeline_row with a period's number, name and time span. A recycled row gets all three
 * texts set again on every call.
 */
package jp.melvono.hiron.TimeTableUniv.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.R;
import jp.melvono.hiron.TimeTableUniv.database.TimeLine;

/**
 * 時限一覧のアダプタ。番号、名前、開始〜終了を表示する。
 */
public class TimeLineListAdapter extends ArrayAdapter<TimeLine> {

	private LayoutInflater inflater;

	public TimeLineListAdapter(Context context, List<TimeLine> list) {
		super(context, R.layout.timeline_row, list);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflated only when there is no recycled row to reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.timeline_row, parent, false);
		}
		TimeLine item = getItem(position);

		((TextView) view.findViewById(R.id.no)).setText(String.valueOf(item.getNo()));
		((TextView) view.findViewById(R.id.name)).setText(item.getName());
		//時刻は開始・終了の両方があるときだけ表示
		String time = "";
		// Shows the span only when both times are non-empty; "9:00" and "10:30" become
		// "9:00〜10:30", but if either is empty the field is set to "", which also clears a
		// recycled row.
		if (item.getStartTime().length() > 0 && item.getEndTime().length() > 0) {
			time = item.getStartTime() + "\u301c" + item.getEndTime();
		}
		((TextView) view.findViewById(R.id.time)).setText(time);
		return view;
	}
}
