/*
 * Wraps a File so it can be sorted; compareTo uses String.compareTo on the names, so uppercase
 * sorts before lowercase, and the cast lets only FileWrapper values be compared.
 */
package jp.melvono.hiron.TimeTableUniv;

import java.io.File;

// 各項目をラップするクラス.
class FileWrapper implements Comparable {
	private File file;

	public FileWrapper(File file) {
		super();
		this.file = file;
	}

	//=== comparableインターフェースの実装
	public int compareTo(Object another) {
		FileWrapper f = (FileWrapper) another;

		// ファイルの前後比較は、名前のみで行う
		String my_name = file.getName();
		String other_name = f.getFile().getName();

		if (my_name.compareTo(other_name) > 0) {
			return 1;
		}

		if (my_name.compareTo(other_name) < 0) {
			return -1;
		}
		return 0;
	}

	// ファイルの取得
	public File getFile() {
		return file;
	}
}
