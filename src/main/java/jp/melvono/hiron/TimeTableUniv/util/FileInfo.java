package jp.melvono.hiron.TimeTableUniv.util;

/**
 * バックアップ画面のファイル一覧の1行。type は 6 上の階層、7 フォルダ、8 バックアップファイル、
 * 9 ここに新規作成、10 Google Drive。
 */
public class FileInfo {
	public int type;
	public String filename = "";
}
