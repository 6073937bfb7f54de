/*
 * Compares the VersionCode stored in default preferences with the installed versionCode and
 * applies one-time steps when it has grown. A fresh install opens IntroductionActivity and turns
 * on startup restore. An upgrade runs, in order, each database migration whose threshold the old
 * version is below, through the data source classes, then backs up the database. show_about builds
 * the about dialog with the version name and a Play Store button.
 */
package jp.melvono.hiron.TimeTableUniv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.melvono.hiron.TimeTableUniv.IntroductionActivity;
import jp.melvono.hiron.TimeTableUniv.R;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.HistoryDataSource;
import jp.melvono.hiron.TimeTableUniv.database.SubjectDataSource;

public class VersionUp {
	public void checkVersionUp(Context context){
		int lastVersion;
		int nowVersion = -1;
	    //バージョン情報
	    PackageInfo packageInfo = null;
		SharedPreferences prefData = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no version was ever stored, as on a fresh install.
		lastVersion = prefData.getInt("VersionCode", -1);
		
	    try {
	        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    // If the package info cannot be read, nothing is migrated and no backup is made.
	    if(packageInfo == null)
	    	return;
		nowVersion = packageInfo.versionCode;
	    // An equal or lower installed version skips straight to the backup.
	    if(lastVersion < nowVersion){
	        SharedPreferences.Editor e = prefData.edit();
	        // The new code is saved before the migrations run. Migrations stack by threshold: from
	        // version 85, only the history table (below 90) and the authorized columns (below 120)
	        // are added, while from version 30 all four run in order.
	        e.putInt("VersionCode", nowVersion);
	        e.commit();
	        //新規インストールの場合
	        if(lastVersion <= 0){
	        	//インストールのアクティビティへ飛ばす
	        	showIntroduction(context);
	        	//起動時のリストアを設定する
				MyPref mValues = new MyPref();
				mValues.setRestore(context);
				// A fresh install returns here, so the backup at the end is skipped.
				return;
	        }
	        else {
		        //40バージョン以前のバージョンからの時に欠席履歴テーブルを追加する
	        	if(lastVersion < 40)
		        	addAbsentTable(context);
		        //80バージョン以前のバージョンからの時にフラグカラムを追加する
	        	if(lastVersion < 80)
		        	addNoClassColumn(context);
		        //90バージョン以前のバージョンからの時に履歴テーブルを追加する
	        	if(lastVersion < 90)
		        	addHistoryTable(context);
		        //120バージョン以前のバージョンからの時に認可カラムを追加する
	        	if(lastVersion < 120)
	        		addAuthorizedColumn(context);
	        }
		}
	    //DBをバックアップする
	    MyPref.setBackup(context);
	}
	
	public void show_about(final Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		// context must be an Activity; info_dialog is passed only to supply layout parameters,
		// since the view is not attached.
		View layout = inflater.inflate(R.layout.about_dialog, (ViewGroup)((Activity)context).findViewById(R.id.info_dialog), false);
		
		AlertDialog.Builder infodialog = new AlertDialog.Builder(context, R.style.DialogCustomTheme);
		infodialog.setView(layout);
		String appName = context.getString(R.string.app_name);
		try{
			String packageName = context.getPackageName();
			// If the package cannot be found, the dialog has no title.
			infodialog.setTitle(appName + " Ver." + context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName);
		}catch(PackageManager.NameNotFoundException e){
		}
		TextView text = (TextView)layout.findViewById(R.id.text1);
		text.setText(appName + "をごインストールしていただき、ありがとうございます。");
		infodialog.setPositiveButton("Play Storeへ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Play Storeのアプリページを開く
				Uri uri = Uri.parse("market://details?id=jp.melvono.hiron.TimeTableNew");
				// The intent names the Play Store activity explicitly rather than letting the
				// system choose a handler.
				Intent i = new Intent(Intent.ACTION_VIEW, uri)
				.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				context.startActivity(i);
			}
		});
		AlertDialog infoalertdialog = infodialog.create();
		infoalertdialog.show();
	}
	
	private void showIntroduction(Context context) {
		// Needs an Activity context because the introduction is started for a result with
		// MyAction.ACTIVITY_CREATE.
		Intent intent = new Intent(context, IntroductionActivity.class);
		((Activity) context).startActivityForResult(intent,MyAction.ACTIVITY_CREATE);
	}
	
	//テーブル追加(欠席履歴テーブル追加)
	private void addAbsentTable(Context context){
		AbsentDataSource datasource;
		datasource = new AbsentDataSource(context);
		datasource.open();
		
		//テーブル存在チェック
		if(datasource.existcheck() == false){
			// The table is transferred only when the existence check reports it missing, so a
			// repeated run does not transfer again.
			datasource.transferAbsentTable(context);
		}
		
		datasource.close();
	}

	//カラム追加
	private void addNoClassColumn(Context context){
		SubjectDataSource datasource = new SubjectDataSource(context);
		datasource.open();
		
		// The subject table is changed first, then the absent history table; each data source is
		// opened and closed around its own change.
		datasource.addColumns();
		
		datasource.close();
		
		AbsentDataSource datasource2 = new AbsentDataSource(context);
		datasource2.open();
		//履歴テーブルにもカラムを追加する
		datasource2.addColumns();
		
		datasource2.close();
	}
	
	//履歴テーブル追加
	private void addHistoryTable(Context context){
		HistoryDataSource datasource;
		datasource = new HistoryDataSource(context);
		datasource.open();
		
		// Opens the history data source only to add its table, then closes it.
		datasource.addTable();
		
		datasource.close();
	}
	
	//認可カラムを各テーブルに追加
	private void addAuthorizedColumn(Context context){
		// Adds the authorized column to the subject, absent and history tables, one data source at
		// a time, each opened and closed around its change.
		SubjectDataSource sDatasource = new SubjectDataSource(context);
		sDatasource.open();
		sDatasource.addAuthorizedSubjectColumn();
		sDatasource.close();
		AbsentDataSource aDatasource = new AbsentDataSource(context);
		aDatasource.open();
		aDatasource.addAuthorizedAbsentColumn();
		aDatasource.close();
		HistoryDataSource hDatasource = new HistoryDataSource(context);
		hDatasource.open();
		hDatasource.addAuthorizedHistoryColumn();
		hDatasource.close();
	}
}
