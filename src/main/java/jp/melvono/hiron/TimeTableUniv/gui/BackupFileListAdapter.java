/*
 * Shows each FileInfo in the backup list by its filename in the backup_file_row layout. The type
 * field is not shown, so rows differ only by their text.
 */
package jp.melvono.hiron.TimeTableUniv.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.melvono.hiron.TimeTableUniv.R;
import jp.melvono.hiron.TimeTableUniv.util.FileInfo;

/**
 * バックアップ画面のファイル一覧のアダプタ。FileInfo のファイル名を表示する。
 */
public class BackupFileListAdapter extends ArrayAdapter<FileInfo> {

	private LayoutInflater inflater;

	public BackupFileListAdapter(Context context, ArrayList<FileInfo> list) {
		// The layout is passed to the superclass as well, but getView below inflates it itself.
		super(context, R.layout.backup_file_row, list);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is replaced, so the text must be set every
		// time.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.backup_file_row, parent, false);
		}
		((TextView) view.findViewById(R.id.filename)).setText(getItem(position).filename);
		return view;
	}
}
