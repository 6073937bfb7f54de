/*
 * Shows the attendance history of one subject in one timetable as a list, filtered by six status
 * checkboxes, and lets the user change an entry's date or delete it. setList reloads the rows from
 * HistoryDataSource using the current checkbox states, and it runs again after every change.
 * Tapping a row opens a date dialog. Its OK button rewrites that entry's date, and its delete
 * button opens a second dialog that can also subtract the entry's counts from the subject's Absent
 * counters. On leaving, the action field goes back to the caller as the result extra "action".
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.History;
import jp.melvono.hiron.TimeTableUniv.database.HistoryDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;

public class HistoryListActivity extends ListActivity{
    int timetable_no;
    int subjet_id;
    CheckBox presence_chk;
    CheckBox absent_chk;
    CheckBox late_chk;
    CheckBox noclass_chk;
    CheckBox authorized_chk;
    CheckBox early_chk;
    /** リストに表示させるデータの配列 */
    List<History> values;
    /** 配列の内容を画面に表示させるアダプター */
    private ArrayAdapter<History> adapter;
    /**
     * Value reported to the caller. It stays 0 unless an entry is deleted with its counters rolled
     * back, which sets it to 1.
     */
    int action = 0;
    MyAdMob myAdMob = null;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.history_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //拡張情報取得
        Intent intent = getIntent();
		//時間割番号・科目id取得
		timetable_no = intent.getIntExtra("timetable_no", 0);
		subjet_id = intent.getIntExtra("subjet_id", 0);
		//Title変更
		this.setTitle(intent.getStringExtra("subject_name")+"の"+getString(R.string.history));
		presence_chk = (CheckBox)findViewById(R.id.presence);
		absent_chk = (CheckBox)findViewById(R.id.absent);
		late_chk = (CheckBox)findViewById(R.id.late);
		noclass_chk = (CheckBox)findViewById(R.id.noclass);
		authorized_chk = (CheckBox)findViewById(R.id.authorized);
		early_chk = (CheckBox)findViewById(R.id.early);
		// With no matching rows at start, the screen shows a toast and closes. finish only
		// schedules the close, so the rest of onCreate still runs.
		if (!setList()){
			Toast.makeText(this, "履歴がありませんでした。", Toast.LENGTH_LONG).show();
			finish();
		}
		//リスト
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setItemsCanFocus(true);
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						show_date_dialog(position);
						
					}
                }
        );
        // Each filter checkbox only reloads the list, so every toggle re-queries with all six
        // current states.
        presence_chk.setOnClickListener(
                new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						setList();
					}
                }
        );
        absent_chk.setOnClickListener(
                new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						setList();
					}
                }
        );
        late_chk.setOnClickListener(
                new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						setList();
					}
                }
        );
        noclass_chk.setOnClickListener(
                new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						setList();
					}
                }
        );
        authorized_chk.setOnClickListener(
                new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						setList();
					}
                }
        );
        early_chk.setOnClickListener(
                new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						setList();
					}
                }
        );
        // The banner is placed in the AdMob layout and released in onDestroy.
        myAdMob = new MyAdMob();
        myAdMob.show(this, (LinearLayout) findViewById(R.id.AdMob));
	}

    @Override
    public void onDestroy() {
        if (myAdMob != null) {
            myAdMob.destroy();
        }
        super.onDestroy();
    }

	//日付選びダイアログ
    private void show_date_dialog(int position){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View layout =
                layoutInflater.inflate(R.layout.datepicker_dialog,
                                       (ViewGroup)findViewById(R.id.datepicker_dialog),
                                       false);
        final AlertDialog.Builder alertDialogBuilder =
        		new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        alertDialogBuilder.setView(layout);
        final DatePicker picker = (DatePicker)layout.findViewById(R.id.date_picker);
        // Keeps the picker's child fields from taking focus.
        picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // The position indexes values directly because the adapter is built over that same list.
        final History history = values.get(position);
        // The date is stored as year/month/day followed by the weekday in brackets, the same
        // layout the OK button writes. The fixed offsets 0-4, 5-7 and 8-10 therefore pick out the
        // year, month and day.
        String year = history.getDate().substring(0,4);
        String month = history.getDate().substring(5,7);
        String day = history.getDate().substring(8,10);
        try {
        	// The month is lowered by 1 because DatePicker months are zero-based. If a part is not
        	// numeric, Integer.valueOf throws before init runs, and the picker keeps the date it
        	// already shows.
        	picker.init(Integer.valueOf(year), Integer.valueOf(month)-1,Integer.valueOf(day), null);
        }catch(Exception e){
        	
        }

		// OKボタンのリスナー
		alertDialogBuilder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    //選んだ日の曜日取得
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    // Calendar numbers Sunday as 1 and Monday as 2, so subtracting 2 makes Monday
                    // 0. Sunday gives -1, and adding 7 turns it into 6 to match the weekname
                    // order.
                    int weekday = calendar.get(Calendar.DAY_OF_WEEK)-2;
                    //0=月,・・・6=日
                    if (weekday < 0){
                    	weekday += 7;
                    }
                    String[] weekstr = getResources().getStringArray(R.array.weekname);
		            String weektmp = weekstr[weekday];
					// Only the date of the in-memory History changes before it is saved; its
					// counts stay as they were.
					history.setDate(String.format("%d/%02d/%02d(%s)",
							picker.getYear(),picker.getMonth()+1,picker.getDayOfMonth(),weektmp));
					//更新
					final HistoryDataSource datasource = new HistoryDataSource(HistoryListActivity.this);
					datasource.open();
					datasource.updateHistory(history);
					datasource.close();
					setList();
				}
			});
		//削除ボタンのリスナー
		alertDialogBuilder.setNegativeButton("履歴削除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							// The delete button does not delete anything itself; it only opens the
							// confirmation dialog.
							notify_delete(history);
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
    }
	//削除ボタン確認ダイアログ
    private void notify_delete(final History history){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setTitle("履歴削除確認");
		builder.setMessage("カウンタの値も戻しますか？"); 
		builder.setPositiveButton("カウンタも戻す",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// テーブルNO取得
						final TableNoDataSource datasource0 = new TableNoDataSource(HistoryListActivity.this);
						datasource0.open();
						// The timetable's TableNo supplies the absent id used to find this
						// subject's counter row.
						final TableNo tableno = datasource0.getTableNo(timetable_no);
						datasource0.close();
						//CounterUpdate用
						final AbsentDataSource datasource1 = new AbsentDataSource(HistoryListActivity.this);
						datasource1.open();
						Absent absent = datasource1.getAbsentInfo(tableno.getAbsentId(), history.getSubId());
						// If no row exists under that absent id, getAbsentInfo2 searches again
						// using the whole TableNo.
						if (absent == null){
							//時間割変更後のDBから探す
							absent = datasource1.getAbsentInfo2(HistoryListActivity.this, tableno, history.getSubId());
						}
						//値設定
						int presence = absent.getPresence() - history.getPresence();
						int abs = absent.getAbsent() - history.getAbsent();
						int late = absent.getLate() - history.getLate();
						int no_class = absent.getNoClass() - history.getNoClass();
						int authorized = absent.getAuthorized() - history.getAuthorized();
						int early = absent.getEarly() - history.getEarly();
						//マイナスになったときの対処
						if (abs < 0) abs = 0;
						if (late < 0) late = 0;
						if (no_class < 0) no_class = 0;
						if (authorized < 0) authorized = 0;
						if (early < 0) early = 0;
						
						absent.setPresence(presence<0?0:presence);
						absent.setAbsent(abs);
						absent.setLate(late);
						absent.setNoClass(no_class);
						absent.setAuthorized(authorized);
						absent.setEarly(early);
						datasource1.updateAbsent(absent);
						datasource1.close();
						//DBから履歴を削除
						final HistoryDataSource datasource = new HistoryDataSource(HistoryListActivity.this);
						datasource.open();
						datasource.delete(history.getId());
						datasource.close();
						setList();
						// Tells the caller, through action_and_finish, that the counters changed.
						action = 1;
					}
				}
        );
		// This path leaves the counters and action untouched.
		builder.setNegativeButton("履歴のみ削除",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						//DBから履歴を削除
						final HistoryDataSource datasource = new HistoryDataSource(HistoryListActivity.this);
						datasource.open();
						datasource.delete(history.getId());
						datasource.close();
						setList();
					}
				}
		);
		builder.setCancelable(true);
		final AlertDialog alert_01 = builder.create();
		alert_01.show();
    }
    //データベースから履歴データ取ってくるメソッド
    private Boolean setList(){
        // The old adapter is cleared first. When the new query comes back empty, it stays set but
        // shows nothing.
        if (adapter != null ) adapter.clear();
		Boolean has_history = false;
		final HistoryDataSource datasource = new HistoryDataSource(this.getApplicationContext());
		datasource.open();
		// The six flags are passed in this order: presence, absent, late, no class, authorized,
		// early.
		values = datasource.get(timetable_no, subjet_id, presence_chk.isChecked(), absent_chk.isChecked(),
				late_chk.isChecked(), noclass_chk.isChecked(), authorized_chk.isChecked(), early_chk.isChecked());
		datasource.close();
		//履歴が一件もないときの処理
		if (values == null || values.size() == 0) {
			has_history = false;
		}else{
			// A fresh adapter is built over the new values list on each non-empty load.
			adapter = new ArrayAdapter<>(this, R.layout.list_row, values);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			has_history = true;
		}
		// false means no row matched the filters. onCreate closes the screen on false, while the
		// checkbox handlers ignore the result.
		return has_history;
    }
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//判定
		switch(keyCode){
		// The back key reports action to the caller before closing.
		case KeyEvent.KEYCODE_BACK:
			//Activity消す
			action_and_finish();
			break;
		}
		// action_and_finish has already set the result and finished; the default back handling
		// finishes again.
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The Up arrow behaves the same as the back key.
        if(android.R.id.home == item.getItemId()){
            action_and_finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void action_and_finish() {
        // The result is always RESULT_OK, with action carried as the extra "action".
        Intent intent = new Intent();
        intent.putExtra("action", action);
        setResult(RESULT_OK, intent);
        finish();
    }
}
