/*
 * Shows each subject's name colored with its own color index, using ColorResource for the
 * background drawable and the matching text color.
 */
package jp.melvono.hiron.TimeTableUniv.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.ColorResource;
import jp.melvono.hiron.TimeTableUniv.R;
import jp.melvono.hiron.TimeTableUniv.database.Subject;

/**
 * 科目一覧のアダプタ。科目名を科目の色 (背景と文字色) で表示する。
 */
public class SubjectListAdapter extends ArrayAdapter<Subject> {

	private LayoutInflater inflater;

	public SubjectListAdapter(Context context, List<Subject> list) {
		super(context, R.layout.subject_row, list);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Rows are recycled, so both the background and the text color are set on every call;
		// otherwise a row would keep the previous subject's colors.
		if (view == null) {
			view = inflater.inflate(R.layout.subject_row, parent, false);
		}
		Subject item = getItem(position);

		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(item.getName());
		//科目の色
		name.setBackgroundResource(ColorResource.getDrawable(item.getColor()));
		ColorResource.setTextColor(name, item.getColor());
		return view;
	}
}
