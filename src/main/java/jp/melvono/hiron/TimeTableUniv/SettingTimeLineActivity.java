/*
 * Edits the numbered time lines (name, optional number, optional start and end time) of the
 * timetable number read from MyPref at creation. clearInput2 resets the form and reloads
 * list_datas2 from TimeLineDataSource into the ListView. Tapping a row copies it into the form and
 * stores its index in list_select_item2, which decides whether onClickAdd inserts or updates and
 * which row deleteTimeline removes. Any save or delete sets action to 1, and that flag is returned
 * to the caller when the screen is left by back or the home icon.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.HistoryDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeLine;
import jp.melvono.hiron.TimeTableUniv.database.TimeLineDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeTableDataSource;
import jp.melvono.hiron.TimeTableUniv.gui.CustomTimePicker;
import jp.melvono.hiron.TimeTableUniv.gui.TimeLineListAdapter;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

public class SettingTimeLineActivity extends Activity {
	
    /**
     * Cached rows shown in the list; list_select_item2 indexes into this list, so both are
     * replaced together in clearInput2.
     */
    List<TimeLine> list_datas2;
    TimeLineListAdapter ladapter2;
    /**
     * Index of the row being edited, or -1 when the form describes a new row.
     */
    int list_select_item2 = -1;
    int timetable_no;
    /**
     * Result flag sent back in the "action" extra; set to 1 after any save or delete and never
     * reset while this activity lives.
     */
    int action = 0;//変更時は1
    MyAdMob myAdMob = null;
	
    /**
     * Pickers are created anew on each onClickTime call and read by that dialog's OK handler, so
     * only the most recently opened dialog supplies values.
     */
    CustomTimePicker startHour;
	CustomTimePicker startMinute;
	CustomTimePicker endHour;
	CustomTimePicker endMinute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.setting_timeline);
	    if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.HONEYCOMB){
	    	getActionBar().setDisplayHomeAsUpEnabled(true);//ActionBar上にアイコンを表示する
	    }
		setTitle(getString(R.string.app_name)+":"+getString(R.string.menu_time));
		// Must be read before setTimeLineInput, since clearInput2 loads the rows for this number.
		timetable_no = MyPref.getTableNo(this);
		setTimeLineInput();
		//広告
		myAdMob = new MyAdMob();
		myAdMob.show(this,(LinearLayout)findViewById(R.id.AdMob));
	}
	
    @Override
    public void onDestroy() {
    	if(myAdMob!= null) myAdMob.destroy();
        super.onDestroy();
    } 
    
	private void setTimeLineInput(){
		ListView listView = (ListView)findViewById(R.id.timeline_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// From here on, onClickAdd updates this row and deleteTimeline removes it.
				list_select_item2 = position;
				TimeLine data = list_datas2.get(position);
				((EditText)findViewById(R.id.timeline_name)).setText(data.getName());
			    ((EditText)findViewById(R.id.timeline_no)).setText(String.valueOf(data.getNo()) );
			    

			    // A stored time such as "9:05" splits into "9" and "05"; an empty time splits into
			    // a single empty piece, so the fields are cleared instead.
			    String[] splittime = data.getStartTime().split(":");
				if(splittime.length == 2){
				    ((EditText)findViewById(R.id.start_hour)).setText( splittime[0] );
				    ((EditText)findViewById(R.id.start_min)).setText( splittime[1] );
				}else{
					((EditText)findViewById(R.id.start_hour)).setText( "" );
				    ((EditText)findViewById(R.id.start_min)).setText( "" );
				}
				splittime = data.getEndTime().split(":");
				if(splittime.length == 2){
				    ((EditText)findViewById(R.id.end_hour)).setText( splittime[0] );
				    ((EditText)findViewById(R.id.end_min)).setText( splittime[1] );
				}else{
				    ((EditText)findViewById(R.id.end_hour)).setText( "" );
				    ((EditText)findViewById(R.id.end_min)).setText( "" );
				}
				
				((Button)findViewById(R.id.timeline_add)).setText( getString(R.string.save) );
				((Button)findViewById(R.id.timeline_del)).setVisibility(View.VISIBLE);
			}
		});
		// The initial reset also performs the first database load and attaches the adapter.
		clearInput2();
	}
	
	/**
	 * Returns the form to add mode and reloads every row for timetable_no, replacing both the
	 * cached list and the adapter so the list shows all writes and renumbering made before the
	 * call.
	 */
	public void clearInput2(){
		list_select_item2 = -1;
		((EditText)findViewById(R.id.timeline_name)).setText("");
		((EditText)findViewById(R.id.timeline_no)).setText("");
		((EditText)findViewById(R.id.start_hour)).setText("");
		((EditText)findViewById(R.id.start_min)).setText("");
		((EditText)findViewById(R.id.end_hour)).setText("");
		((EditText)findViewById(R.id.end_min)).setText("");
		((Button)findViewById(R.id.timeline_add)).setText( getString(R.string.add) );
		((Button)findViewById(R.id.timeline_del)).setVisibility(View.GONE);
		
		TimeLineDataSource ds = new TimeLineDataSource(this);
		ds.open();
		list_datas2 = ds.getAllTimeLines(timetable_no);//timetable_no固定
		ds.close();

		ladapter2 = new TimeLineListAdapter(this, list_datas2);
		ListView listView = (ListView)findViewById(R.id.timeline_list);
		listView.setAdapter(ladapter2);
	}
	
	//メソッド：ピッカーと呼び出すメソッド
	public void onClickTime(View v){
	    LayoutInflater inflater = LayoutInflater.from(this);
	    ViewGroup viewGroup = (ViewGroup)findViewById(R.id.plan_edit_time_dialog);
	    
		View view = inflater.inflate(R.layout.edit_time_dialog, viewGroup, false);
	    
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		mDialog.setView(view);
		// Hours are written as plain integers and minutes padded to two digits, so 9 and 5 become
		// "9" and "05".
		mDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		int h1 = startHour.getVal();
        		int m1 = startMinute.getVal();
        		int h2 = endHour.getVal();
        		int m2 = endMinute.getVal();
        		((EditText)findViewById(R.id.start_hour)).setText(h1 + "");
        		((EditText)findViewById(R.id.start_min)).setText( String.format("%02d", m1 ) );
        		((EditText)findViewById(R.id.end_hour)).setText( h2 + "" );
        		((EditText)findViewById(R.id.end_min)).setText( String.format("%02d", m2 ) );
            }
         });
		
		// The form values are read before the pickers exist so they can seed the pickers' starting
		// values below.
		String start_hour = ((EditText)findViewById(R.id.start_hour)).getText().toString();
		String start_min = ((EditText)findViewById(R.id.start_min)).getText().toString();
		String end_hour = ((EditText)findViewById(R.id.end_hour)).getText().toString();
		String end_min = ((EditText)findViewById(R.id.end_min)).getText().toString();
		
		LinearLayout pickerLayout = (LinearLayout) view.findViewById(R.id.startPicker);
        //開始時刻の設定
		startHour = new CustomTimePicker(this);
		startHour.setTitle("開始時刻：");
		startHour.setRange(0, 23);
		startHour.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(CustomTimePicker picker,
                    int temp){
            }
        });
		pickerLayout.addView(startHour);
		startMinute = new CustomTimePicker(this);
		startMinute.setRange(0, 59);
		startMinute.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
           @Override
           public void onTimeChanged(CustomTimePicker picker,
                   int temp) {
           }
       });
        pickerLayout.addView(startMinute);
   
        //終了時刻の設定
        pickerLayout = (LinearLayout) view.findViewById(R.id.endPicker);
		endHour = new CustomTimePicker(this);

		endHour.setTitle("終了時刻：");
		endHour.setRange(0, 23);
		endHour.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(CustomTimePicker picker,
                    int temp){
            }
        });
        pickerLayout.addView(endHour);
		endMinute = new CustomTimePicker(this);
		endMinute.setRange(0, 59);
		endMinute.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(CustomTimePicker picker,
                    int temp) {
            }
        });
        pickerLayout.addView(endMinute);
		
        //時刻が入力されていれば反映
		if( start_hour.length()>0 && start_min.length()>0 ){
			startHour.setValue( Integer.parseInt(start_hour.trim()) );
			startMinute.setValue( Integer.parseInt(start_min.trim()) );
		}
		if( end_hour.length()>0 && end_min.length()>0 ){
			endHour.setValue( Integer.parseInt(end_hour.trim()) );
			endMinute.setValue( Integer.parseInt(end_min.trim()) );
		}
		
		AlertDialog dialog2 = mDialog.create();
		dialog2.show();
	}
	
	/**
	 * Builds a TimeLine from the form and inserts it, or updates the selected row, after moving
	 * numbers in the database so the requested number is free.
	 */
	public void onClickAdd(View view){
		TimeLine timeline = new TimeLine();
		timeline.setTableNo(timetable_no);
		
		String name2 = ((EditText)findViewById(R.id.timeline_name)).getText().toString();
		// An empty name aborts with a toast and leaves the form as typed.
		if(name2.length()==0){
			Toast.makeText(this, getString(R.string.input_name), Toast.LENGTH_LONG).show();
			return;
		}
		timeline.setName(name2);
        String no2String = ((EditText)findViewById(R.id.timeline_no)).getText().toString();
        // The selected row's current number is passed as the old one, or -1 for a new row; other
        // rows are moved before this row is written.
        if(no2String.length()>0){
        	int no2 = Integer.parseInt(no2String);
        	//重複チェック
        	if(list_select_item2>=0){
        		duplicateNoCheck(list_datas2.get(list_select_item2).getNo(), no2);
        	}else{
        		duplicateNoCheck(-1, no2);
        	}
        	timeline.setNo(no2);
        } else {
        	timeline.setNo(-1);//固定ナンバーが無いとき
        }
        String hour = ((EditText)findViewById(R.id.start_hour)).getText().toString();
        String min = ((EditText)findViewById(R.id.start_min)).getText().toString();
        if(hour.length()>0 && min.length()>0 ){
        	// The hour is kept as typed and the minute padded: "9" and "5" give "9:05". If either
        	// field is empty, an empty string is stored.
        	timeline.setStartTime(hour+String.format(":%1$02d",Integer.parseInt(min)));
        }else{
        	timeline.setStartTime("");
        }
        String end_hour = ((EditText)findViewById(R.id.end_hour)).getText().toString();
        String end_min = ((EditText)findViewById(R.id.end_min)).getText().toString();
        if(end_hour.length()>0 && end_min.length()>0 ){
        	timeline.setEndTime(end_hour+String.format(":%1$02d",Integer.parseInt(end_min)));
        }else{
        	timeline.setEndTime("");
        }
		TimeLineDataSource ds = new TimeLineDataSource(this);
		ds.open();
		// list_select_item2 still holds the selected index here, since clearInput2 runs only after
		// the write.
		if(list_select_item2<0){//insert
			ds.createTimeLine(timeline);
		}else{//update
			// The update keeps the database id of the selected cached row; every other field comes
			// from the form.
			timeline.setId(list_datas2.get(list_select_item2).getId());
			ds.updateTimeLine(timeline);
		}
		ds.close();

		Toast.makeText(this, getString(R.string.regist_done), Toast.LENGTH_SHORT).show();
		clearInput2();
		action = 1;

		// 開かれたキーボードを隠す
		InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(((EditText)findViewById(R.id.timeline_name)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}
	
	/**
	 * If no other cached row holds newno, only old is moved to newno. If one does, rows are shifted
	 * first in renumbering.
	 */
	private void duplicateNoCheck(int old, int newno){
		//TimeLineが同じものがあるか検索、なければ何もせずリターン
		int i=0;
		// Looks for a cached row other than the one being edited that already has newno; i ends at
		// the list size when none does.
		while(i < list_datas2.size()){
			if(list_datas2.get(i).getNo() == newno && i != list_select_item2) break;
			i++;
		}
		// No clash: only the edited row's number is moved.
		if(i >= list_datas2.size()){
			TimeLineDataSource ds = new TimeLineDataSource(this);
			ds.open();
			ds.moveTimeLineNo(this, old, newno, timetable_no);
			ds.close();
			return;
		}
		//同じものがあった場合、
		renumbering(old, newno);
	}
	
	/**
	 * Shifts every cached row numbered newno or higher up by one, then moves the edited row into
	 * the gap. Example: rows 1,2,3, editing 3 to 2: 3 becomes 4 and 2 becomes 3; old 3 was itself
	 * shifted, so 4 moves to 2, leaving 1, 2 (former 3), 3 (former 2).
	 */
	private void renumbering(int old, int newno){
		TimeLineDataSource ds = new TimeLineDataSource(this);
		ds.open();
		TimeLine timeline;
		// Walks the cache from its end; when the rows are in ascending order, higher numbers move
		// first and each shift lands on a number already vacated.
		for(int i=list_datas2.size()-1;i>=0;i--){
			timeline = list_datas2.get(i);
			if(timeline.getNo()>=newno){
				ds.moveTimeLineNo(this, timeline.getNo(), timeline.getNo()+1, timetable_no);
			}
		}
		// An old number below newno was not shifted and moves as is; otherwise it now sits at
		// old+1. A new row (old -1) takes the first branch whenever newno is above -1.
		if( old < newno ){
			ds.moveTimeLineNo(this, old, newno, timetable_no);
		}else{
			ds.moveTimeLineNo(this, old+1, newno, timetable_no);
		}
		ds.close();
	}
	
	public void onClickDel(View view){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        dialog.setTitle("確認");
        dialog.setMessage("削除してもよろしいですか？");
 
        // Deletion runs only after confirmation; cancel does nothing.
        dialog.setPositiveButton("削除", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
            	deleteTimeline();
            }
        });
        dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
            @Override
			public void onClick(DialogInterface dialog, int which){
            }
        });
        dialog.create().show();
	}
	/**
	 * Removes the time line by id, and its timetable entries and history by number and table
	 * number. The toast and reset run even with no row selected.
	 */
	private void deleteTimeline(){
		//データベースから削除する処理
		if(list_select_item2 >=0) {
			TimeLine timeLine = list_datas2.get(list_select_item2);
			TimeLineDataSource tds = new TimeLineDataSource(this);
			tds.open();
			tds.deleteTimeLine(timeLine.getId());
			tds.close();
			TimeTableDataSource ds2 = new TimeTableDataSource(this);
			ds2.open();
			// Timetable entries and history are matched by time line number plus table number, not
			// by id.
			ds2.deleteTimeTable(timeLine.getNo(), timeLine.getTableNo());//すでにtimetable_noが設定されている
			ds2.close();
			HistoryDataSource hs = new HistoryDataSource(this);
			hs.open();
			hs.deleteTimeLine(timeLine.getNo(), timeLine.getTableNo());
			hs.close();
		}
		Toast.makeText(this, getString(R.string.delete_done), Toast.LENGTH_SHORT).show();
		clearInput2();
		action = 1;
	}

	@Override //戻るボタンの処理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set and finish requested before the default key handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			action_and_finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override//アクションバー左のアプリアイコンの処理
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			action_and_finish();
			return true;
		default:
		}
		return super.onMenuItemSelected(featureId, item);
	}
	/**
	 * Always replies RESULT_OK; the caller tells a change apart only by the "action" extra.
	 */
	private void action_and_finish(){
		Intent intent = new Intent();
		intent.putExtra("action", action);//変更があれば1
		setResult(RESULT_OK, intent);
		finish();
	}
}
