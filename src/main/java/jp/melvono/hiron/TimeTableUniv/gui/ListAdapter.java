package jp.melvono.hiron.TimeTableUniv.gui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * 掲示板一覧のアダプタ。Map のキー (from) の値を行のビュー (to) に表示する。
 * 元のリストに行を追加したら notifyDataSetChanged() で反映する。
 */
public class ListAdapter extends SimpleAdapter {

	public ListAdapter(Context context, ArrayList<Map<String, Object>> data, int layout, String[] from, int[] to) {
		super(context, data, layout, from, to);
	}
}
