/*
 * Shows a paged list of board posts with a loading footer, and lets the user add a post. showList
 * fetches the first row_count rows through BBS.list into posts and binds them to the ListView
 * through ListAdapter. Reaching the bottom calls additionalReading, whose AsyncTask waits a random
 * delay and then, in onPostExecute, appends the next page into the same posts list and notifies
 * the adapter. The field start is the shared cursor: it grows by row_count after each loaded page,
 * and 0 means no more rows. onClickPost checks the dialog fields, inserts through BBS and then
 * reloads with showList.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import jp.melvono.hiron.TimeTableUniv.gui.ListAdapter;
import jp.melvono.hiron.TimeTableUniv.gui.MyDialog;
import jp.melvono.hiron.TimeTableUniv.util.BBS;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

public class BBSActivity extends Activity {
	/**
	 * Rows as maps read by the adapter under the keys title, date, user and message; later pages
	 * are appended into this same instance so the adapter sees them without being rebuilt.
	 */
	ArrayList<Map<String, Object>> posts;
	ListAdapter adapter;

	int page = 1;

	// リストの続きはここから開始する
	int start = 0;

	/**
	 * Page size for every BBS.list call and the step for start, so start goes 0, 10, 20 as pages
	 * load.
	 */
	int row_count = 10;

	/**
	 * Kept as a field so the Post button's listener can dismiss the dialog after a successful
	 * insert.
	 */
	MyDialog my_dialog;

	private View mFooter = null;

	MyAdMob myAdMob = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bbs_list);

		// getActionBar is only available from API 11, so older devices get no up arrow;
		// onMenuItemSelected handles the home id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		this.setTitle(this.getString(R.string.app_name) + "ユーザー掲示板");

		showList();


		// ***** onCreate の最後で ***** //
		myAdMob = new MyAdMob();
		// Released in onDestroy before super.onDestroy.
		myAdMob.show(this, (LinearLayout) findViewById(R.id.AdMob));
		// **************************** //
	}

	@Override
	public void onDestroy() {
		// Guards the case where onCreate never reached the ad setup.
		if (myAdMob != null)
			myAdMob.destroy();
		super.onDestroy();
	}

	/**
	 * Reloads the first page from scratch. After a page loads, start is row_count (10), so scrolling
	 * to the bottom fetches rows 10 and up.
	 */
	public void showList() {
		start = 0;

		// A new list on each call, so a reload drops rows from earlier pages; the adapter built
		// below wraps this instance.
		posts = new ArrayList<Map<String, Object>>();

		BBS bbs = new BBS();

		// Fills posts in place with up to row_count rows from offset start and reports whether a
		// page loaded.
		boolean loaded = bbs.list(this, posts, start, row_count);

		if (posts == null) {
			finish();
			return;
		}

		// A page that did not load leaves start at 0, so scrolling only hides the footer.
		if (loaded)
			start += row_count;

		// フッターの取得
        mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);

		
		// アダプタの初期化
		adapter = new ListAdapter(this, posts, R.layout.bbs_list_row, new String[] { "title", "date", "user", "message" }, new int[] { R.id.title,
				R.id.date, R.id.user, R.id.message });

		// showList runs again after each post on the same ListView, which then gets a new footer,
		// adapter and scroll listener; onClickPost removes the old footer first.
		ListView listView = (ListView) findViewById(R.id.list);

		// フッター設定
        listView.addFooterView(getFooter());
		
		listView.setAdapter(adapter);

		// onScroll fires repeatedly while the bottom stays visible, so additionalReading relies on
		// its start and running-task checks to ignore repeats.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//全件表示されているかを判定
	            if (totalItemCount == firstVisibleItem + visibleItemCount) {
	            	// Example: 10 rows plus the footer give totalItemCount 11; with
	            	// firstVisibleItem 3 and 8 visible, 3 + 8 = 11 and the next page is requested.
	            	additionalReading();
	            }
			}

			//何もしないが、インターフェースのため実装が必要
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				;
			}
		});
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//全件表示されているかを判定
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
        	additionalReading();
        }
	}

	// 別スレッドでデータをread&追加
    private void additionalReading() {

        // これ以上読み出せる行がない場合
        if (start == 0) {
        	invisibleFooter(); //フッターを消す
        	return;
        }

        //処理が実行済みか判定
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A running task means a page is already pending, so returning here keeps the same
            // start from being fetched twice.
            return;
        }

        //非同期処理を呼び出す
        mTask = new AsyncTask<Long, Void, Void>() {
            //非同期処理（doInBackground）の終了後に呼ばれる
            @Override
            protected void onPostExecute(Void result) {
            	try {
            		BBS bbs = new BBS();

            		// Rows come back through posts, the list the adapter was built on. A non-true
            		// result hides the footer, and start = 0 makes every later scroll only hide
            		// the footer.
            		if (true != bbs.list(BBSActivity.this, posts, start, row_count)) {
            			BBSActivity.this.invisibleFooter(); // フッターを消す
            			start = 0;
        				return;
        			}

            		// Advances only after rows came back, e.g. from 10 to 20.
            		start += row_count;

            		// 表示を変化させるためにアダプタに変更を通知
            		adapter.notifyDataSetChanged();
            	} catch (Exception e) {
            		// Start is left as it was here, so a later scroll tries this same page again,
            		// now without a footer.
            		invisibleFooter(); // フッターを消す
            	}
            }

            //非同期処理
            @Override
            protected Void doInBackground(Long... params) {
                try {
                    // Only waits; the fetch runs in onPostExecute on the UI thread.
                    Thread.sleep(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        //doInBackgroundの引数（3秒未満のランダムな待ち時間）をセットしてタスクを実行する。
        }.execute(Math.abs(new Random(System.currentTimeMillis()).nextLong() % 3000));
    }

    private View getFooter() {
        // showList already sets mFooter, so this inflates only when it is still null and start is
        // above 0; otherwise it may return null.
        if (start > 0 && mFooter == null) {
            mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
        }
        return mFooter;
    }

    public void invisibleFooter() {
    	// Removes whatever getFooter returns, which is the footer added by the latest showList.
    	ListView listView = (ListView) findViewById(R.id.list);
        // footerを消す
        listView.removeFooterView(getFooter());
    }

    /**
     * Last paging task, checked in additionalReading so that one runs at a time.
     */
    AsyncTask<Long, Void, Void> mTask;

	public void onClickPost(View v) {
		// View の生成
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.bbs_dialog, (ViewGroup) findViewById(R.id.upload_dialog), false);

		// ユーザー名の復元
		String user = MyPref.loadUser(this);
		final EditText user_view = (EditText) layout.findViewById(R.id.user);
		// Pre-fills the name last saved through MyPref.
		user_view.setText(user);

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setView(layout);
		builder.setTitle("掲示板へ書き込み");

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = user_view.getText().toString();

				// Fields are checked in order name, title, message; the first empty one shows a
				// toast and the dialog stays open, because this button is a plain view and not a
				// dialog button.
				if (user.length() == 0) {
					Toast.makeText(BBSActivity.this, "お名前を入力してください", Toast.LENGTH_LONG).show();
					return;
				}

				String title = ((EditText) layout.findViewById(R.id.title)).getText().toString();

				if (title.length() == 0) {
					Toast.makeText(BBSActivity.this, "タイトルを入力してください", Toast.LENGTH_LONG).show();
					return;
				}

				String message = ((EditText) layout.findViewById(R.id.message)).getText().toString();

				if (message.length() == 0) {
					Toast.makeText(BBSActivity.this, "内容を入力してください", Toast.LENGTH_LONG).show();
					return;
				}

				BBS bbs = new BBS();
				// Insert comes before the reload so the new post can appear in the first page.
				bbs.insert(BBSActivity.this, user, title, message);

				// Stores the name for the next dialog, with an empty second value.
				MyPref.saveUserAndPass(BBSActivity.this, user, "");

				// リストを更新する
				invisibleFooter();
				showList();

				// Dismissed only after the list reload, on the same click.
				my_dialog.dismiss();
			}
		};

		Button post_button = (Button) layout.findViewById(R.id.insert);
		post_button.setOnClickListener(listener);

		AlertDialog dialog = builder.create();
		my_dialog = new MyDialog(dialog);
		// Opens the keyboard on the name field once the dialog is on screen.
		my_dialog.setOnShowListener(new MyDialog.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm =
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(user_view, 0);
			}
		});

		my_dialog.show();
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The action bar's up arrow closes this screen.
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
