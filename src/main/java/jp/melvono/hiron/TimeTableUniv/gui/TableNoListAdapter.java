/*
 * Plain ArrayAdapter over timetables with no getView override.
 */
package jp.melvono.hiron.TimeTableUniv.gui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.R;
import jp.melvono.hiron.TimeTableUniv.database.TableNo;

/**
 * 時間割（テーブル）一覧のアダプタ。行は CheckedTextView で、単一選択の ListView で使う。
 * 表示は TableNo.toString() (名前)。
 */
public class TableNoListAdapter extends ArrayAdapter<TableNo> {

	public TableNoListAdapter(Context context, List<TableNo> list) {
		// The text1 view inside tableno_row receives each item's toString(), which is the
		// timetable name.
		super(context, R.layout.tableno_row, R.id.text1, list);
	}
}
