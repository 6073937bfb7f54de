/*
 * Runs the subject settings screen: it lists every stored subject, fills an edit form when one is
 * tapped, and saves the form as a new subject or as an update to the selected one. The
 * "subject_id" extra sets the mode: without it (-999) the screen works as a full list, and with it
 * the list, delete button and priority row are hidden and the screen returns the saved subject to
 * its caller. The fields list_datas, list_select_item and select_view are shared by the list, the
 * form, the color dialog and the delete paths, and clearInput resets them. The field action
 * records what changed and is handed back when the screen closes by back, home or the backup link.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.AbsentGroup;
import jp.melvono.hiron.TimeTableUniv.database.AbsentGroupDataSource;
import jp.melvono.hiron.TimeTableUniv.database.HistoryDataSource;
import jp.melvono.hiron.TimeTableUniv.database.Subject;
import jp.melvono.hiron.TimeTableUniv.database.SubjectDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeTableDataSource;
import jp.melvono.hiron.TimeTableUniv.gui.MyDialog;
import jp.melvono.hiron.TimeTableUniv.gui.SubjectListAdapter;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;

public class SettingSubjectActivity extends Activity {
	/**
	 * Rows shown in the list, reloaded by every clearInput; list_select_item is a position in it,
	 * and -1 means no row is chosen, so saving creates a new subject.
	 */
	List<Subject> list_datas;
	int list_select_item = -1;

	/**
	 * Result code for the caller: 0 if nothing changed, 9 after a save or a delete-all, 8 after a
	 * single delete.
	 */
	int action = 0;

	/**
	 * Color swatch that setColor repaints; it is set again by the dialog click, clearInput and
	 * selectSubject before use.
	 */
	TextView select_view;

	SubjectListAdapter ladapter;

	/**
	 * -999 when no extra was passed (list mode), -1 for a new subject from another screen, and a
	 * real id to edit that subject.
	 */
	int start_subject_id = -1;

	MyAdMob myAdMob = null;

	/**
	 * Most recent color dialog, kept so setColor can close it once a color is picked.
	 */
	MyDialog dialog_win;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -999 serves as the default so a missing extra can be told apart from -1; the keyboard
		// opens only when another screen launched this one.
		start_subject_id = getIntent().getIntExtra("subject_id", -999);
		if (start_subject_id != -999) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		setContentView(R.layout.setting_subject);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(getString(R.string.app_name) + ":"
				+ getString(R.string.menu_subject));

		/* 科目選択 */
		setSubject();
		// setSubject has already run clearInput, so list_datas is loaded before this search; if no
		// row matches, list_select_item stays -1 and a save would insert instead of update.
		if (start_subject_id >= 0) {
			SubjectDataSource subjectds = new SubjectDataSource(this);
			subjectds.open();
			Subject s = subjectds.getSubjectInfo(start_subject_id);
			subjectds.close();

			// リストの中で，選択した項目の位置を特定する
			for (int i = 0; i < list_datas.size(); i++) {
				if (list_datas.get(i).getId() == s.getId()) {
					list_select_item = i;
					break;
				}
			}

			// リスト選択処理
			selectSubject(s);
		}

		// 優先順位の最大値を取得
		if (start_subject_id == -1) {
			SubjectDataSource subjectds = new SubjectDataSource(this);
			subjectds.open();
			int max_pry = subjectds.getMaxPriority() + 1;
			EditText edit_pry = (EditText) findViewById(R.id.subject_priority);
			edit_pry.setText(String.valueOf(max_pry));
			subjectds.close();
		}

		// The empty branch leaves the list-mode layout unchanged.
		if (start_subject_id == -999) {
			// 呼び出し元が一覧画面の場合は通常処理
		} else {
			// 呼び出し元が一覧以外の場合はリスト・削除ボタン消す
			((LinearLayout) findViewById(R.id.list))
					.setVisibility(View.INVISIBLE);
			((Button) findViewById(R.id.subject_del)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.subject_priority_parent))
					.setVisibility(View.INVISIBLE);
		}

		// 広告の表示
		myAdMob = new MyAdMob();
		myAdMob.show(this, (LinearLayout) findViewById(R.id.AdMob));
	}

	// 広告の破棄
	@Override
	public void onDestroy() {
		// The guard covers a destroy that comes before onCreate reaches the ad setup.
		if (myAdMob != null) {
			myAdMob.destroy();
		}
		super.onDestroy();
	}

	/* 科目設定メソッド */
	private void setSubject() {

		/* 背景色選択 */
		TextView text_color = (TextView) findViewById(R.id.subject_color_view);
		text_color.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes up two parents from the clicked view to find the swatch, and stores it in
				// select_view for setColor.
				View parent_view = (View) v.getParent().getParent();
				select_view = (TextView) parent_view
						.findViewById(R.id.subject_color_view);

				View color_select_dialog = LayoutInflater.from(v.getContext())
						.inflate(
								R.layout.color_select_dialog,
								(ViewGroup) v.findViewById(R.id.color_select_dialog),
								false);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						v.getContext(), R.style.DialogCustomTheme);
				builder.setView(color_select_dialog);
				builder.setTitle(getString(R.string.select_color));

				// Gives each of the 40 cells its index, 0 to 39, which setColor writes to the
				// subject_color text as the chosen color.
				setListener(color_select_dialog, R.id.color0, 0);
				setListener(color_select_dialog, R.id.color1, 1);
				setListener(color_select_dialog, R.id.color2, 2);
				setListener(color_select_dialog, R.id.color3, 3);
				setListener(color_select_dialog, R.id.color4, 4);
				setListener(color_select_dialog, R.id.color5, 5);
				setListener(color_select_dialog, R.id.color6, 6);
				setListener(color_select_dialog, R.id.color7, 7);
				setListener(color_select_dialog, R.id.color8, 8);
				setListener(color_select_dialog, R.id.color9, 9);
				setListener(color_select_dialog, R.id.color10, 10);
				setListener(color_select_dialog, R.id.color11, 11);
				setListener(color_select_dialog, R.id.color12, 12);
				setListener(color_select_dialog, R.id.color13, 13);
				setListener(color_select_dialog, R.id.color14, 14);
				setListener(color_select_dialog, R.id.color15, 15);
				setListener(color_select_dialog, R.id.color16, 16);
				setListener(color_select_dialog, R.id.color17, 17);
				setListener(color_select_dialog, R.id.color18, 18);
				setListener(color_select_dialog, R.id.color19, 19);
				setListener(color_select_dialog, R.id.color20, 20);
				setListener(color_select_dialog, R.id.color21, 21);
				setListener(color_select_dialog, R.id.color22, 22);
				setListener(color_select_dialog, R.id.color23, 23);
				setListener(color_select_dialog, R.id.color24, 24);
				setListener(color_select_dialog, R.id.color25, 25);
				setListener(color_select_dialog, R.id.color26, 26);
				setListener(color_select_dialog, R.id.color27, 27);
				setListener(color_select_dialog, R.id.color28, 28);
				setListener(color_select_dialog, R.id.color29, 29);
				setListener(color_select_dialog, R.id.color30, 30);
				setListener(color_select_dialog, R.id.color31, 31);
				setListener(color_select_dialog, R.id.color32, 32);
				setListener(color_select_dialog, R.id.color33, 33);
				setListener(color_select_dialog, R.id.color34, 34);
				setListener(color_select_dialog, R.id.color35, 35);
				setListener(color_select_dialog, R.id.color36, 36);
				setListener(color_select_dialog, R.id.color37, 37);
				setListener(color_select_dialog, R.id.color38, 38);
				setListener(color_select_dialog, R.id.color39, 39);

				AlertDialog dialog = builder.create();
				dialog_win = new MyDialog(dialog);
				dialog_win.show();
			}
		});
				
		// Captures the activity so the Toast in the anonymous listener below has a Context.
		final SettingSubjectActivity ssa = this; 
		/* 科目追加 */
		Button btn_add = (Button) findViewById(R.id.subject_add);
		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Subject msubject = new Subject();

				// 科目名
				String subject_name = ((EditText) findViewById(R.id.subject_name))
						.getText().toString();
				// An empty name shows a toast and stops, so nothing is written.
				if (subject_name.length() != 0) {
					msubject.setName(subject_name);
				} else {
					Toast.makeText(ssa,
							getString(R.string.input_subject), Toast.LENGTH_LONG).show();
					return;
				}

				// 色
				String subject_color = ((TextView) findViewById(R.id.subject_color))
						.getText().toString();
				// The color index is stored as text; an empty value ends the save with no message.
				// setColor repaints the swatch and closes dialog_win if it is set.
				if (subject_color.length() != 0) {
					msubject.setColor(Integer.parseInt(subject_color));
					setColor(SettingSubjectActivity.this, Integer.parseInt(subject_color)); 
				}else{
					return ;
				}

				// 先生の名前
				String subject_teacher = ((EditText) findViewById(R.id.subject_teacher))
						.getText().toString();
				msubject.setTeacher(subject_teacher);

				// 部屋の名前
				String subject_room = ((EditText) findViewById(R.id.subject_room))
						.getText().toString();
				msubject.setRoom(subject_room);

				// メモ
				String subject_memo = ((EditText) findViewById(R.id.subject_memo))
						.getText().toString();
				msubject.setMemo(subject_memo);

				// 表示順
				String subject_priority = ((EditText) findViewById(R.id.subject_priority))
						.getText().toString();
				// An empty priority field saves as 0.
				if (subject_priority.length() > 0) {
					msubject.setPriority(Integer.valueOf(subject_priority));
				} else {
					msubject.setPriority(0);
				}

				// フォント
				String subject_font = ((EditText) findViewById(R.id.subject_font))
						.getText().toString();
				// Font is stored as an offset from 12, so entering 14 saves 2. Text that does not
				// parse is ignored, which leaves the Subject's own default font.
				try {
					if (subject_font.length() > 0) {
						msubject.setFont(Integer.valueOf(subject_font) - 12);
					}
				} catch (Exception e) {

				}

				SubjectDataSource msubjectds = new SubjectDataSource(
						SettingSubjectActivity.this);
				msubjectds.open();
				// The list selection decides the path: -1 inserts a row, and any other value
				// updates the subject at that list position, keeping its id.
				if (list_select_item < 0) {
					/* 新規科目 */
					// テーブルに科目を追加
					Subject new_s = msubjectds.createSubject(msubject);

					// 欠席を登録
					AbsentGroupDataSource ab_g_ds = new AbsentGroupDataSource(
							SettingSubjectActivity.this);
					ab_g_ds.open();
					List<AbsentGroup> ab_g = ab_g_ds.getAllAbsentGroup();
					ab_g_ds.close();

					AbsentDataSource ab_ds = new AbsentDataSource(
							SettingSubjectActivity.this);
					ab_ds.open();
					// Creates one Absent row for each existing absent group, linked to the new
					// subject; three groups give three rows.
					for (int i = 0; i < ab_g.size(); i++) {
						AbsentGroup gp = ab_g.get(i);

						Absent ab = new Absent();
						ab.setAbsentGroupId(gp.getId());
						ab.setSubjectId(new_s.getId());

						ab_ds.createAbsent(ab);
					}

					ab_ds.close();

					// The generated id is copied so the result intent below can return it.
					msubject.setId(new_s.getId());
				} else {
					/* 更新 */
					msubject.setId(list_datas.get(list_select_item).getId());
					msubjectds.updateSubject(msubject);
				}

				Toast.makeText(
						SettingSubjectActivity.this,
						msubject.getName()+"を"+getString(R.string.regist_done),
						Toast.LENGTH_SHORT).show();

				action = 9;

				// When launched from another screen, returns action 10 and the subject id, then
				// finishes; in list mode the form is cleared and the list reloaded instead.
				if (start_subject_id != -999) {
					// 別画面から呼ばれた場合は結果を返して終了
					Intent res = new Intent();
					res.putExtra("action", 10);
					res.putExtra("subject_id", msubject.getId());
					setResult(Activity.RESULT_OK, res);
					finish();
				} else {
					// 一覧ページの場合は入力フォームをクリアする
					clearInput();
				}
				msubjectds.close();

				// ソフトキーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard, using the name field's window token.
				inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.subject_name)
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		/* 科目削除 */
		Button btn_del = (Button) findViewById(R.id.subject_del);
		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						SettingSubjectActivity.this, R.style.DialogCustomTheme);
				alert.setTitle("確認");
				alert.setMessage("この科目に関するすべてのデータが消えますが、削除してもよろしいですか？");

				alert.setPositiveButton("削除",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* 削除処理 */
								if (list_select_item >= 0) {
									int subject_id = list_datas
											.get(list_select_item).getId();
									deleteSubject(subject_id);
									Toast toast = Toast.makeText(
											SettingSubjectActivity.this,
											getString(R.string.delete_done),
											Toast.LENGTH_SHORT);
									toast.show();
									// Marks a single delete for the caller.
									action = 8;
								}
								clearInput();
							}
						});

				alert.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

				alert.create().show();
			}
		});

		/* レイアウト構築 */
		clearInput();

		/* 科目一覧設定 */
		ListView view = (ListView) findViewById(R.id.subject_list);
		view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		view.setItemsCanFocus(false);
		view.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes list_datas directly, because clearInput built the adapter
				// from that same list.
				list_select_item = position;

				Subject msubject = list_datas.get(position);
				selectSubject(msubject);
			}

		});
	}

	/* バックアップ画面 */
	public void onClickShowBackup(View view) {
		// Opens the backup screen and closes this one, returning the current action code.
		startActivity(new Intent(this, BackupActivity.class));
		action_and_finish();
	}

	// 科目の全削除
	public void onClickSubjectClear(View view) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View subject_clear_dialog = factory.inflate(
				R.layout.subject_clear_dialog,
				(ViewGroup) findViewById(R.id.subject_clear_dialog), false);

		// ダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.DialogCustomTheme);

		builder.setView(subject_clear_dialog);
		builder.setTitle("削除確認");
		builder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				try {
					// Shows a progress dialog and deletes in the background; an exception thrown
					// while starting the task is swallowed.
					new DeleteAllSubject(SettingSubjectActivity.this)
							.execute((String) null);
				} catch (Exception e) {
				}
			}

		});

		builder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// ダイアログの作成・表示
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteAllSubject() {
		// Walks list_datas from the end, skips null entries, and deletes each subject with all its
		// related rows.
		for (int i = list_datas.size() - 1; i >= 0; i--) {
			Subject subject = list_datas.get(i);
			if (subject != null) {
				deleteSubject(subject.getId());
			}
		}
		action = 9;
	}

	/* 科目削除 */
	private void deleteSubject(int subject_id) {
		// Removes history, timetable and absent rows for the subject before the subject row
		// itself; each data source is opened and closed inside this call.
		HistoryDataSource h = new HistoryDataSource(this);
		h.open();
		h.deleteSubject(subject_id);
		h.close();

		TimeTableDataSource t = new TimeTableDataSource(this);
		t.open();
		t.deleteSubject(subject_id);
		t.close();

		AbsentDataSource ab = new AbsentDataSource(this);
		ab.open();
		ab.deleteSubject(subject_id);
		ab.close();

		SubjectDataSource msubjectds = new SubjectDataSource(this);
		msubjectds.open();
		msubjectds.deleteSubject(subject_id);
		msubjectds.close();
	}

	/* 入力フォームクリア */
	public void clearInput() {
		// With the selection back at -1, the next save creates a new subject.
		list_select_item = -1;

		// 科目名
		((EditText) findViewById(R.id.subject_name)).setText("");

		// 先生の名前
		((EditText) findViewById(R.id.subject_teacher)).setText("");

		// 部屋の名前
		((EditText) findViewById(R.id.subject_room)).setText("");

		// メモ
		((EditText) findViewById(R.id.subject_memo)).setText("");

		// 表示順
		((EditText) findViewById(R.id.subject_priority)).setText("0");

		// フォントの初期化
		((EditText) findViewById(R.id.subject_font)).setText("12");

		// Default color index for a new subject; it is written to the subject_color text and shown
		// on the swatch.
		int default_color = 18;
		((TextView) findViewById(R.id.subject_color))
				.setText(String.valueOf(default_color));

		// ダイアログ呼び出し用カラー
		select_view = (TextView) findViewById(R.id.subject_color_view);
		select_view.setBackgroundResource(ColorResource
				.getDrawable(default_color));
		ColorResource.setTextColor(select_view, default_color);

		((Button) findViewById(R.id.subject_add)).setText(getString(R.string.add));

		((Button) findViewById(R.id.subject_reset)).setVisibility(View.GONE);
		((Button) findViewById(R.id.subject_del)).setVisibility(View.GONE);

		/* 科目一覧 */
		SubjectDataSource msubjectds = new SubjectDataSource(this);
		msubjectds.open();
		// Reads all subjects again and builds a new adapter, so the list reflects any insert,
		// update or delete.
		list_datas = msubjectds.getAllSubject();
		ladapter = new SubjectListAdapter(this, list_datas);

		ListView view = (ListView) findViewById(R.id.subject_list);
		view.setAdapter(ladapter);

		msubjectds.close();
	}

	/* 科目選択 */
	private void selectSubject(Subject s) {
		// 科目名
		((EditText) findViewById(R.id.subject_name)).setText(s.getName());

		// 色
		((TextView) findViewById(R.id.subject_color)).setText(String.valueOf(s
				.getColor()));
		// Points select_view at the swatch so that a color picked later repaints the right view.
		select_view = (TextView) findViewById(R.id.subject_color_view);
		select_view.setBackgroundResource(ColorResource.getDrawable(s
				.getColor()));
		ColorResource.setTextColor(select_view, s.getColor());

		// 追加ボタン
		((Button) findViewById(R.id.subject_add)).setText(getString(R.string.save));
		((Button) findViewById(R.id.subject_del)).setVisibility(View.VISIBLE);

		// 先生の名前
		((EditText) findViewById(R.id.subject_teacher)).setText(s.getTeacher());

		// 部屋の名前
		((EditText) findViewById(R.id.subject_room)).setText(s.getRoom());

		// メモ
		((EditText) findViewById(R.id.subject_memo)).setText(s.getMemo());

		// 表示順
		((EditText) findViewById(R.id.subject_priority)).setText(String
				.valueOf(s.getPriority()));

		// フォント
		((EditText) findViewById(R.id.subject_font)).setText(String
				.valueOf(s.getFont() + 12));
	}

	/* ダイアログ色配置 */
	private void setListener(final View parent_view, int view_resource,
			final int colorIndex) {
		// Looks up the cell inside the dialog layout; its click passes the captured colorIndex to
		// setColor.
		TextView edt = (TextView) parent_view.findViewById(view_resource);
		edt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColor(v.getContext(), colorIndex);
			}
		});
	}

	/**
	 * Shared by the dialog cells and the save button: it paints select_view, stores the index in
	 * the subject_color text that the save reads, and closes dialog_win if it is set.
	 */
	private void setColor(Context con, int colorIndex) {
		// テキストビューの背景色を設定
		select_view.setBackgroundResource(ColorResource
				.getDrawable(colorIndex));
		// テキストビューの文字色設定
		ColorResource.setTextColor(select_view, colorIndex);

		// 文字色のインデックスを保存
		((TextView) findViewById(R.id.subject_color)).setText(String
				.valueOf(colorIndex));
		
		if (dialog_win != null ){
			dialog_win.dismiss();
		}
	}
	
	/**
	 * Runs deleteAllSubject off the UI thread, with a spinner that cannot be cancelled shown
	 * before it and removed after.
	 */
	private class DeleteAllSubject extends AsyncTask<String, Void, String> {

		private ProgressDialog mProgressDialog; // プログレスダイアログ
		private Context _con;

		public DeleteAllSubject(Context con) {
			super();
			_con = con;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected String doInBackground(String... obj) {
			// An exception during deletion is handed to onPostExecute, which still reloads the list
			// and updates widgets (part may be gone) but reports the failure.
			try {
				deleteAllSubject();
			} catch (Exception e) {
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String obj) {
			// Reloads the list and form even when the deletion failed, so the screen shows
			// whatever is left.
			clearInput();

			// widget更新
			Widget w = new Widget();
			// Refreshes all home-screen widgets after the deletion.
			w.updateAllWidgets(SettingSubjectActivity.this);

			/* 削除完了を表示 */
			Toast toast = Toast.makeText(SettingSubjectActivity.this,
					obj == null ? getString(R.string.delete_done) : "削除できませんでした", Toast.LENGTH_SHORT);
			toast.show();

			// Closes the spinner only after the list reload and the toast.
			dismissDialog();
		}

		public void showDialog() {
			// ダイアログ作成
			mProgressDialog = new ProgressDialog(_con);
			mProgressDialog.setMessage(getString(R.string.wait_a_minute));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);
			// Not cancellable, so the user cannot dismiss the spinner while deletion runs.
			mProgressDialog.setCancelable(false);

			// ダイアログ表示
			mProgressDialog.show();
		}

		/**
		 * Safe to call more than once, because the dialog reference is cleared after dismissing.
		 */
		public void dismissDialog() {
			// ダイアログを閉じる処理
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the result with the action code before the default back-key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_and_finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void action_and_finish() {
		/* 設定更新されたアクションを返す */
		Intent res = new Intent();
		// Tells the caller what changed here, using the codes kept in action.
		res.putExtra("action", action);
		setResult(Activity.RESULT_OK, res);
		finish();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The action-bar up arrow returns the same result as the back key.
		if (android.R.id.home == item.getItemId()) {
			action_and_finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
}
