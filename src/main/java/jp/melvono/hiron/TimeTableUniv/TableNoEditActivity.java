/*
 * Manages the list of timetables: adding, renaming, deleting and copying them. updateList reloads
 * every TableNo row into the ListView, creating one named "default" when none exist. Tapping a row
 * sets select_position and _tableno and switches the buttons to edit mode; resetListSelection
 * switches back to add mode with select_position at -1. plan_regist adds or renames, notify_delete
 * and plan_delete remove, and showCopyDialog offers three copy modes. Any change sets action to 2,
 * which is returned in the result intent when the screen is left by back, home or cancel.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.AbsentGroup;
import jp.melvono.hiron.TimeTableUniv.database.AbsentGroupDataSource;
import jp.melvono.hiron.TimeTableUniv.database.Subject;
import jp.melvono.hiron.TimeTableUniv.database.SubjectDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeLineDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeTableDataSource;
import jp.melvono.hiron.TimeTableUniv.database.WeekDataSource;
import jp.melvono.hiron.TimeTableUniv.gui.TableNoListAdapter;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

/**
 * 時間割の複数管理
 */
public class TableNoEditActivity extends Activity {
	/**
	 * Sent back as the "action" extra. It starts at 0, and every add, rename, copy or delete sets
	 * it to 2, so the caller can tell whether anything changed.
	 */
	int action = 0; //0:再表示しない、1:再表示
	RadioButton checked_radiobutton;
   
	ProgressDialog progressDialog;
	/**
	 * In-memory copy of the listed rows. updateList replaces it with a fresh database read, so the
	 * add and remove calls made on it just before updateList only matter until that reload.
	 */
	private List<TableNo> values;
	TableNoListAdapter adapter;

	/**
	 * The row reloaded from the database for the tapped item, used for renaming and deleting.
	 * resetListSelection does not clear it; only select_position marks whether a row is selected.
	 */
	TableNo _tableno;
	/**
	 * -1 means nothing is selected (add mode); otherwise it is an index into values.
	 */
	int select_position = -1;

	MyAdMob myAdMob = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.tableno_edit);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(getString(R.string.table_edit));
		
		// Starts in add mode with a fresh list.
		updateList();
		resetListSelection();
		
		Button button = (Button)findViewById(R.id.plan_regist);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// plan_regist returns -1 when the name is empty and 1 otherwise.
				if (plan_regist() > 0) action = 2;
			}
		});
		button = (Button)findViewById(R.id.plan_copy);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copy button is visible only while a row is selected, so the dialog handlers
				// can read values.get(select_position) safely.
				showCopyDialog();
    			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        inputMethodManager.hideSoftInputFromWindow(((EditText)findViewById(R.id.name)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		button = (Button)findViewById(R.id.plan_delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In add mode this button is labelled cancel and closes the screen with the
				// current action value.
				if (select_position < 0) {
					Intent intent = new Intent();
					intent.putExtra("action", action);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					//全ての時間割を削除することはできません
					if (values.size() == 1) //0以下は出ないから、0以外の事
						Toast.makeText(TableNoEditActivity.this, 
								getString(R.string.cant_delete_all) , Toast.LENGTH_LONG).show();
					else notify_delete();
				}
			}
		});
		
		myAdMob = new MyAdMob();
		myAdMob.show(this, (LinearLayout)findViewById(R.id.AdMob));
		
	}

	@Override
	public void onDestroy(){
		if(myAdMob != null) myAdMob.destroy();
		
		super.onDestroy();
	}

	// OptionMenu に関する処理
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		//OptionMenuのIDを取得
	    switch (item.getItemId()){
	        case android.R.id.home: //android 3.0以上
	   			Intent intent = new Intent();
	   			intent.putExtra("action", action);		//再表示
	   			setResult(RESULT_OK, intent);
	   			finish();
	        	return true;
	   	   default:
	   		   return super.onMenuItemSelected(featureId, item);
	   	}
	}
	
	/**
	 * Button A creates a new absence group with one entry per subject, then duplicates the week,
	 * timeline and timetable rows. B shares the source's absent id and copies only the week and
	 * timeline rows. "A & B" shares the absent id and also copies the timetable rows. In every
	 * mode the new name comes from getNewName.
	 */
	private void showCopyDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		dlg.setTitle("選択してください");
		dlg.setMessage("A.時間割の中身を複製\nB.出欠カウントを共有する\n　時間割を作成");
		dlg.setPositiveButton("A", 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//時間割表内のデータを複製
				TableNo original_tableno = values.get(select_position);
				// Returns -1 if the group could not be created; that value is then stored as the
				// absent id as it is.
				int absentId = addAbsentData();

				TableNo new_tableno = new TableNo();
				new_tableno.setName(getNewName(original_tableno));
				new_tableno.setAbsentId(absentId);
    			values.add(new_tableno);

				// Reassigned because copyTable returns the inserted row, whose id copyTimeTable
				// needs.
				new_tableno = copyTable(original_tableno, new_tableno);
				copyTimeTable(original_tableno, new_tableno);
				
				// Reloads from the database, which supersedes the values.add above.
				updateList();
	    		resetListSelection();
	    		action = 2;

	    		Toast.makeText(TableNoEditActivity.this, 
	    				getString( R.string.copy_done) , 
	    				Toast.LENGTH_LONG).show();
			}
		});
		// 中央ボタンの設定
		dlg.setNeutralButton("B", 
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TableNo original_tableno = values.get(select_position);
				TableNo new_tableno = new TableNo();
				new_tableno.setName(getNewName(original_tableno));
				new_tableno.setAbsentId(original_tableno.getAbsentId());	//出欠カウントを共有
    			values.add(new_tableno);
    				
				copyTable(original_tableno, new_tableno);
				updateList();
	    		resetListSelection();

	    		action = 2;
	    		Toast.makeText(TableNoEditActivity.this, 
	    				getString( R.string.copy_done) , 
	    				Toast.LENGTH_LONG).show();
			}
		});
		dlg.setNegativeButton("A & B", 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//時間割表内のデータを複製 → 出欠カウントを共有
				TableNo original_tableno = values.get(select_position);
				TableNo new_tableno = new TableNo();
				new_tableno.setName(getNewName(original_tableno));
				new_tableno.setAbsentId(original_tableno.getAbsentId());
    			values.add(new_tableno);

				new_tableno = copyTable(original_tableno, new_tableno);
				copyTimeTable(original_tableno, new_tableno);
				
				updateList();
	    		resetListSelection();
	    		
	    		action = 2;
	    		Toast.makeText(TableNoEditActivity.this, 
	    				getString( R.string.copy_done) , 
	    				Toast.LENGTH_LONG).show();
			}
		});
		dlg.setCancelable(true);
		AlertDialog alert = dlg.create();
		alert.show();
	}

	/**
	 * The insert must come first: the new id used by both copy calls exists only after
	 * createTableNo returns the stored row.
	 */
	private TableNo copyTable(TableNo original, TableNo new_no){
		TableNoDataSource dataSource = new TableNoDataSource(this);
		
		//時間割番号を追加
		dataSource.open();
		new_no = dataSource.createTableNo(new_no);
		dataSource.close();
		
		WeekDataSource weekDataSource = new WeekDataSource(this);
		weekDataSource.open();
		weekDataSource.copy(original.getId(), new_no.getId());
		weekDataSource.close();
		
		TimeLineDataSource timeLineDataSource = new TimeLineDataSource(this);
		timeLineDataSource.open();
		timeLineDataSource.copy(original.getId(), new_no.getId());
		timeLineDataSource.close();
		
		return new_no;
	}

	/**
	 * Copies the timetable cell rows; it is kept separate from copyTable so mode B can skip it.
	 */
	private void copyTimeTable(TableNo original, TableNo new_no){
		TimeTableDataSource dataSource = new TimeTableDataSource(this);
		dataSource.open();
		dataSource.copy(original.getId(), new_no.getId());
		dataSource.close();
	}
	
	/**
	 * Creates an absence group, then one Absent row per subject linking that subject to the group;
	 * for example, 5 subjects give 5 rows. If createAbsent returns null, it returns -1 and creates
	 * no rows.
	 */
	private int addAbsentData(){	//出欠カウントの登録に使用
    	AbsentGroupDataSource agDataSource = new AbsentGroupDataSource(this);
    	agDataSource.open();
    	AbsentGroup absentGroup =  agDataSource.createAbsent();
    	agDataSource.close();
    	
    	if (absentGroup == null) return -1;

    	AbsentDataSource absentDataSource = new AbsentDataSource(this);
    	absentDataSource.open();

		SubjectDataSource dataSource = new SubjectDataSource(this);
		dataSource.open();
		List<Subject> subjects = dataSource.getAllSubjects();
		dataSource.close();

		for(int i = 0; i < subjects.size(); i++){
			Subject subject = subjects.get(i);

			Absent temp = new Absent();
			temp.setAbsentGroupId(absentGroup.getId());
			temp.setSubjectId(subject.getId());
			absentDataSource.createAbsent(temp);
		}
		absentDataSource.close();
		
		return absentGroup.getId();
    }
	
	/**
	 * Add mode: the register button reads "add", the delete button reads "cancel" in 12-size text,
	 * copy is hidden, the selection is cleared and the name field is emptied.
	 */
	public void resetListSelection(){
		((Button)findViewById(R.id.plan_regist)).setText(getString( R.string.add));
		Button button10 = (Button)findViewById(R.id.plan_delete);
		button10.setText(getString( R.string.cancel));
		button10.setTextSize(12);
		button10 = (Button)findViewById(R.id.plan_copy);
		button10.setVisibility(View.GONE);
		
		select_position = -1;
		((EditText)findViewById(R.id.name)).setText("");
	}

	
	public void updateList(){
		TableNoDataSource dataSource = new TableNoDataSource(this);
		dataSource.open();
		values = dataSource.getAllTableNos(); 
		// Guarantees at least one row, which keeps the size-1 guard on delete meaningful.
		if(values.size() == 0){
			TableNo temp = new TableNo();
			temp.setName("default");
			temp = dataSource.createTableNo(temp);
			values.add(temp);
		}
		dataSource.close();
		adapter = new TableNoListAdapter(this, values);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Reloads the tapped row by id, fills the name field, and switches to edit
					// mode: save label, delete in 16-size text, copy shown.
					select_position = position;
					TableNo temp = values.get(position);
					
					TableNoDataSource dataSource = new TableNoDataSource(TableNoEditActivity.this);
					dataSource.open();
					_tableno = dataSource.getTableNo(temp.getId());
					dataSource.close();

					setNameField();
					((Button)findViewById(R.id.plan_regist)).setText(getString(R.string.save));
					Button button10 = (Button)findViewById(R.id.plan_delete);
					button10.setText(getString( R.string.delete));
					button10.setTextSize(16);
					button10 = (Button)findViewById(R.id.plan_copy);
					button10.setVisibility(View.VISIBLE);
				}
			}
		);
	}

	/**
	 * When the loaded row or its name is null or empty, the field keeps whatever text it already
	 * had.
	 */
	private void setNameField(){
		if (   _tableno == null
			|| _tableno.getName() == null
			|| _tableno.getName().length() <= 0) {
		} else {
			((EditText)findViewById(R.id.name)).setText(_tableno.getName());
		}
	}
	
	/**
	 * An empty name shows a toast and writes nothing. In add mode it creates a new absence group
	 * and row, and copies the week and timeline rows from the timetable saved in preferences
	 * rather than from any list selection, so the new timetable starts with no cells. In edit mode
	 * it renames _tableno and the cached entry. Both paths reload the list, reset selection, set
	 * action 2 and hide the keyboard.
	 */
	private int plan_regist() {
		String name = ((EditText)findViewById(R.id.name)).getText().toString();
		if (name.length() == 0) {
	 		Toast.makeText(this, getString( R.string.input_table_name), Toast.LENGTH_LONG).show();
			return -1;
		}

		TableNoDataSource dataSource = new TableNoDataSource(TableNoEditActivity.this);
		dataSource.open();
		if (select_position < 0) {
			//登録・・・仮に出欠カウントを追加
			int id = addAbsentData();
			TableNo newTableNo = new TableNo();
			newTableNo.setName(name);
			newTableNo.setAbsentId(id);
			TableNo createdTableNo = dataSource.createTableNo(newTableNo);
			values.add(newTableNo);

			int originalNo = MyPref.getTableNo(this);
			WeekDataSource weekDataSource = new WeekDataSource(this);
			weekDataSource.open();
			weekDataSource.copy(originalNo, createdTableNo.getId());
			weekDataSource.close();
			
			TimeLineDataSource timeLineDataSource = new TimeLineDataSource(this);
			timeLineDataSource.open();
			timeLineDataSource.copy(originalNo, createdTableNo.getId());
			timeLineDataSource.close();
			
			Toast.makeText(TableNoEditActivity.this, getString( R.string.add_done), Toast.LENGTH_LONG).show();
		} else {
			_tableno.setName(name);
			dataSource.updateTableNo(_tableno);
			values.get(select_position).setName(name);
 
			Toast.makeText(TableNoEditActivity.this, getString( R.string.save_done), Toast.LENGTH_LONG).show();
		}
		updateList();
		resetListSelection();
		action = 2;
		
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(((EditText)findViewById(R.id.name)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        dataSource.close();
        return 1;
	}

	/**
	 * Confirmation dialog: the positive button deletes, the negative button does nothing.
	 */
	private void notify_delete(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		dlg.setTitle(getString( R.string.notify_delete));
		dlg.setMessage(getString( R.string.delete_ok));
	 			
		//OKの場合、一覧から削除し、表示を更新してDBを更新
		dlg.setPositiveButton( getString( R.string.delete), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// values is updated by position, while plan_delete removes the row through
				// _tableno; updateList then reloads from the database.
				values.remove(select_position);
				plan_delete();
				updateList();
				resetListSelection();
				action = 2;
			}
		});
		dlg.setNegativeButton( getString( R.string.cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//何もしない
			}
		});
		dlg.setCancelable(true);
		AlertDialog alert = dlg.create();
		alert.show();
	}

	private void plan_delete() {
		// Returns without a toast when no row was loaded.
		if (_tableno == null) return;
		
		TableNoDataSource dataSource = new TableNoDataSource(this);
		dataSource.open();
		dataSource.deleteTableNo(this, _tableno);
		dataSource.close();
		
		Toast.makeText(TableNoEditActivity.this, getString( R.string.delete_done), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds the copy name from the name-field text, which a row tap filled with that row's name.
	 * If the text ends in "-" plus an integer, that integer plus 1 is the suffix and the part
	 * before the last dash is the base. Otherwise the base is the whole text and the text itself
	 * is tried first. Examples: "Spring" taken becomes "Spring-2"; "Spring-2" with "Spring-3"
	 * taken becomes "Spring-4"; "A-B" keeps base "A-B".
	 */
	private String getNewName(TableNo table_no){
		String name = ((EditText)findViewById(R.id.name)).getText().toString();
		String[] temp = name.split("-"); 
		int suffix = 1;
		String base = name;
		if(temp.length > 1){
			try {
				suffix = Integer.valueOf(temp[temp.length - 1]) + 1;
				base = name.substring(0, name.length() - temp[temp.length - 1].length() - 1);		

				name = base + "-" + String.valueOf(suffix);
			}
			catch (Exception e){
				// 末尾が数字でなければ名前全体を元にする
			}
		}

		TableNoDataSource dataSource = new TableNoDataSource(this); 
		dataSource.open();
		List<TableNo> values = dataSource.getAllTableNos();
		dataSource.close();

		// Ends only when a free name is found; each failed try bumps the suffix before building
		// the next name.
		while(true){
			if (namecheck(values, name)) return name;
			
			suffix++;
			name = base + "-" + String.valueOf(suffix);
		}
	}
	
	/**
	 * Returns true when no row has exactly this name, using a case-sensitive equals; an empty list
	 * gives true.
	 */
	private Boolean namecheck(List<TableNo> values, String name){
		for(int i = 0; i < values.size(); i++){
			if(name.equals(values.get(i).getName())){
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back closes the screen the same way home does; other keys return false, reporting them
	  // unhandled here.
	  if( keyCode == KeyEvent.KEYCODE_BACK ){
			Intent intent = new Intent();
			intent.putExtra("action", action);		//再表示
			setResult(RESULT_OK, intent);
			finish();
	    
	    return true;
	  }
	  
	  return false;
	}

}
