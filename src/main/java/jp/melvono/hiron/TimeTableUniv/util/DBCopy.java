/*
 * Copies the app database file byte for byte to or from another file. Both directions use the path
 * from getDatabasePath for MySQLiteHelper.DATABASE_NAME and share the private copy loop.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.melvono.hiron.TimeTableUniv.database.MySQLiteHelper;

/**
 * アプリのDBファイルとバックアップファイルの間のコピー。
 */
public class DBCopy {

	//DBをファイルへ書き出す
	public static void fromDB(Context context, File file) throws IOException {
		copy(context.getDatabasePath(MySQLiteHelper.DATABASE_NAME), file);
	}

	//ファイルをDBへ書き戻す
	public static void toDB(Context context, File file) throws IOException {
		// Replaces the database file in place.
		copy(file, context.getDatabasePath(MySQLiteHelper.DATABASE_NAME));
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			// FileOutputStream creates the target or truncates it, so a shorter source never
			// leaves old bytes behind.
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read returns -1 at end of file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// Both streams are closed in finally, output before input, even if the copy fails
				// partway.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
