/*
 * Lets the user choose which of the seven week entries of the currently selected timetable are
 * available, and saves that choice back to the week table. onCreate builds the screen, then
 * setWeek loads the stored flags for the timetable number held in preferences into checkboxes
 * setting_week0 to setting_week6 and wires the register button. That button's handler refuses an
 * all-unchecked state, writes each checkbox into its matching Week row through updateWeek, and
 * closes through action_and_finish. Both the register button and the action-bar home item return
 * RESULT_OK with "action" set to 1, so the caller redraws.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Week;
import jp.melvono.hiron.TimeTableUniv.database.WeekDataSource;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;

public class SettingWeekActivity  extends Activity {

	/**
	 * Created in onCreate and released in onDestroy; the null check there covers the activity
	 * being destroyed before onCreate assigned it.
	 */
	MyAdMob myAdMob = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_week);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(getString( R.string.app_name) 
				+ ":" + getString( R.string.menu_week));
		
		// Must run after setContentView, because setWeek looks up the checkboxes and the register
		// button by id.
		setWeek();
		myAdMob = new MyAdMob();
		myAdMob.show(this, (LinearLayout)findViewById(R.id.AdMob));
		
	}

	@Override
	public void onDestroy(){
		if(myAdMob != null) myAdMob.destroy();
		
		super.onDestroy();
	}

	private void setWeek(){
		// Declared final so the click listener can capture it. It is read once, so the save
		// targets the same timetable whose flags were loaded here.
		final int timetableno = MyPref.getTableNo(this);
		WeekDataSource dataSource = new WeekDataSource(this);
		dataSource.open();
		// Index i of this list feeds checkbox setting_week i; a list shorter than seven would
		// throw IndexOutOfBoundsException in the get calls below.
		ArrayList<Boolean> available = dataSource.isAbailable(timetableno);
		dataSource.close();
		
		((CheckBox)findViewById(R.id.setting_week0)).setChecked(available.get(0));
		((CheckBox)findViewById(R.id.setting_week1)).setChecked(available.get(1));
		((CheckBox)findViewById(R.id.setting_week2)).setChecked(available.get(2));
		((CheckBox)findViewById(R.id.setting_week3)).setChecked(available.get(3));
		((CheckBox)findViewById(R.id.setting_week4)).setChecked(available.get(4));
		((CheckBox)findViewById(R.id.setting_week5)).setChecked(available.get(5));
		((CheckBox)findViewById(R.id.setting_week6)).setChecked(available.get(6));
		
		Button button = (Button)findViewById(R.id.week_regist);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one entry must stay checked; if all seven are clear, a toast is shown
				// and nothing is written.
				if( !((CheckBox)findViewById(R.id.setting_week0)).isChecked() &&
					!((CheckBox)findViewById(R.id.setting_week1)).isChecked() &&
					!((CheckBox)findViewById(R.id.setting_week2)).isChecked() &&
					!((CheckBox)findViewById(R.id.setting_week3)).isChecked() &&
					!((CheckBox)findViewById(R.id.setting_week4)).isChecked() &&
					!((CheckBox)findViewById(R.id.setting_week5)).isChecked() &&
					!((CheckBox)findViewById(R.id.setting_week6)).isChecked()	){

					Toast.makeText(SettingWeekActivity.this, 
							   getString(R.string.chose_anyone), 
							   Toast.LENGTH_LONG).show();
					return;
				}

				WeekDataSource dataSource = new WeekDataSource(SettingWeekActivity.this);				
				dataSource.open();
				
				// Each list position is paired with the checkbox of the same index, so this
				// assumes the rows come back in the same order used when the checkboxes were
				// filled in setWeek.
				List<Week> list = dataSource.getAllWeeks(timetableno);
				updateWeek(dataSource, list.get(0), ((CheckBox)findViewById(R.id.setting_week0)).isChecked());
				updateWeek(dataSource, list.get(1), ((CheckBox)findViewById(R.id.setting_week1)).isChecked());
				updateWeek(dataSource, list.get(2), ((CheckBox)findViewById(R.id.setting_week2)).isChecked());
				updateWeek(dataSource, list.get(3), ((CheckBox)findViewById(R.id.setting_week3)).isChecked());
				updateWeek(dataSource, list.get(4), ((CheckBox)findViewById(R.id.setting_week4)).isChecked());
				updateWeek(dataSource, list.get(5), ((CheckBox)findViewById(R.id.setting_week5)).isChecked());
				updateWeek(dataSource, list.get(6), ((CheckBox)findViewById(R.id.setting_week6)).isChecked());
				dataSource.close();
				action_and_finish();
			}
		});
	}
	
	/**
	 * Converts the checkbox state to the stored integer flag, 1 for checked and 0 for unchecked,
	 * and writes the row. The caller opens and closes the data source around the seven calls.
	 */
	private void updateWeek(WeekDataSource dataSource, Week temp, Boolean flag){
		if(flag)temp.setAvailable(1);
		else temp.setAvailable(0);
			
		dataSource.updateWeek(temp);
	}

	/**
	 * Always reports action 1, so leaving through the home item without saving still asks the
	 * caller to redraw.
	 */
	private void action_and_finish(){
		Intent intent = new Intent();
		intent.putExtra("action", 1);	//再表示
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// OptionMenu に関する処理
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()){
	        // Reached only where the up arrow was enabled in onCreate; it closes the screen the
	        // same way the register button does.
	        case android.R.id.home: //android 3.0以上
	        	action_and_finish();
	        	return true;
	   	   default:
	   		   return super.onMenuItemSelected(featureId, item);
	   	}
	}
	
}
