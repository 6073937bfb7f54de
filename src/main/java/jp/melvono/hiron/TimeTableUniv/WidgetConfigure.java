/*
 * Runs the setup screen for a timetable home-screen widget and stores the choices under that
 * widget's id. onCreate reads the widget id from the launching intent, loads the timetables, and
 * wires up a single-choice list, a layout-type radio group and hour up/down buttons.
 * finishConfigure then writes every option to SharedPreferences through saveSettings, refreshes
 * the widgets, sets a timer for this id and returns RESULT_OK. The static load and disp methods
 * read the same keys back for the widget providers, each with its own default when a key was never
 * written.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.gui.TableNoListAdapter;
import jp.melvono.hiron.TimeTableUniv.util.WidgetTimer;

/**
 * The result starts as canceled and becomes RESULT_OK only in finishConfigure, so leaving by any
 * other path reports a canceled setup to the widget host.
 */
public class WidgetConfigure extends Activity {
	/**
	 * Name of the private preferences file that holds every widget's settings; each key built
	 * below ends with the widget id.
	 */
	private static final String PREFS_NAME = "jp.melvono.hiron.TimeTableUniv";
	/**
	 * Prefix for the key holding the timetable count, e.g. "prefix_42" for widget id 42.
	 */
	private static final String PREF_PREFIX_KEY = "prefix_";
	/**
	 * Prefix for the table-number key ("widget_42") and, with an option name inserted, for each
	 * option key ("widget_disp_room42").
	 */
	private static final String PREF_WIDGET_KEY = "widget_";

	/**
	 * Static, so these values are shared by every instance of this activity in the process;
	 * onCreate resets both from the loaded list before the user can save.
	 */
	private static int timetable_count = 1;
	private static int timetable_no = 1;

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes onCreate call finish.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Adapter over values; its count also sets the list height.
	 */
	TableNoListAdapter adapter;
	List<TableNo> values = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that a back press or any early finish reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.widget_config);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// The canceled result also carries the widget id, so the host can tell which widget
			// the abandoned setup belongs to.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_CANCELED, resultValue);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		try {
			// The data source is opened for this single read and closed straight after; the
			// returned list is kept in values for the adapter and the click listener.
			TableNoDataSource datasource = new TableNoDataSource(this);
			datasource.open();

			values = datasource.getAllTableNos();

			datasource.close();

			// With no timetables there is nothing to choose, so the user is told to create one
			// first and MainActivity is opened instead; the result stays canceled.
			if (values == null || values.size() == 0) {
				Toast.makeText(this, "先に時間割表を作成してください", Toast.LENGTH_LONG).show();
				finish();
				startActivity(new Intent(this, MainActivity.class));
				return;
			} else {
				// These defaults match the row checked at position 0 below, so pressing OK without
				// touching the list saves the first timetable's id.
				timetable_count = values.size();
				timetable_no = values.get(0).getId();
			}
		} catch (Exception e) {
			// Without the timetables nothing can be chosen, so the result stays canceled.
			finish();
			return;
		}

		adapter = new TableNoListAdapter(this, values);
		final ListView list = (ListView)findViewById(R.id.widget_list);
		list.setAdapter(adapter);
		// Single choice with row 0 pre-checked mirrors timetable_no, which already holds the id of
		// values.get(0).
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemsCanFocus(false);
		list.setItemChecked(0, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list given to the adapter, so the tapped row and the
				// stored id stay aligned; only the id changes, the count stays values.size().
				TableNo item = values.get(position);
				timetable_no = item.getId();
			}
		});

		// Sets the list to a fixed pixel height derived from its row count; see
		// setListViewHeightBasedOnChildren.
		setListViewHeightBasedOnChildren(this, list);

		RadioGroup rg_table = (RadioGroup)findViewById(R.id.table_type);
		// Shows only the option rows for the chosen layout: the weekly type shows the timeline and
		// time options, any other type shows the off-day, update-time and scrollable options.
		// Hidden checkboxes still have their state saved in finishConfigure.
		rg_table.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				LinearLayout layout_timeline = (LinearLayout)findViewById(R.id.timeline_layout);
				LinearLayout layout_time = (LinearLayout)findViewById(R.id.time_layout);
				LinearLayout layout_offday = (LinearLayout)findViewById(R.id.offday_layout);
				LinearLayout layout_update_time = (LinearLayout)findViewById(R.id.update_time_layout);
				LinearLayout layout_scrollable = (LinearLayout)findViewById(R.id.scrollable_layout);
				if (checkedId == R.id.type_week) {
					layout_timeline.setVisibility(View.VISIBLE);
					layout_time.setVisibility(View.VISIBLE);
					layout_offday.setVisibility(View.GONE);
					layout_update_time.setVisibility(View.GONE);
					layout_scrollable.setVisibility(View.GONE);
				} else {
					layout_timeline.setVisibility(View.GONE);
					layout_time.setVisibility(View.GONE);
					layout_offday.setVisibility(View.VISIBLE);
					layout_update_time.setVisibility(View.VISIBLE);
					// The scrollable option is offered only on API 14 and later; on older systems
					// it stays hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						layout_scrollable.setVisibility(View.VISIBLE);
					} else {
						layout_scrollable.setVisibility(View.GONE);
					}
				}
			}
		});

		// The up and down buttons step the update hour by one through the values handled by
		// countUp and countDown.
		Button btn_up = (Button)findViewById(R.id.up_btn);
		btn_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView view = (TextView)findViewById(R.id.update_time);
				countUp(view,1);
			}
		});

		Button btn_down = (Button)findViewById(R.id.down_btn);
		btn_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView view = (TextView)findViewById(R.id.update_time);
				countDown(view,1);
			}
		});
	}

	/**
	 * Moves the shown hour forward through 12, 13, ..., 23, 0 and back to 12: 0 becomes 12, 23
	 * wraps to 0, and 12 to 22 go up by step. Text from 1 to 11 is left as is, and unreadable text
	 * counts as 0 and so becomes 12.
	 */
	private void countUp(TextView view, int step) {
		int hour = 0;
		try {
			hour = Integer.valueOf(view.getText().toString());
		} catch (Exception e) {
			// non-numeric text is treated as 0
		}
		if (hour == 0) {
			view.setText("12");
		} else if (hour == 23) {
			view.setText("0");
		} else if (hour > 11) {
			view.setText(String.valueOf(hour + step));
		}
	}

	/**
	 * Reverse of countUp over the same values: 12 becomes 0, 0 wraps to 23, and 13 to 23 go down
	 * by step, e.g. 13 becomes 12. Text from 1 to 11 is left unchanged, and unreadable text counts
	 * as 0 and becomes 23.
	 */
	private void countDown(TextView view, int step) {
		int hour = 0;
		try {
			hour = Integer.valueOf(view.getText().toString());
		} catch (Exception e) {
			// non-numeric text is treated as 0
		}
		if (hour == 12) {
			view.setText("0");
		} else if (hour == 0) {
			view.setText("23");
		} else if (hour > 12) {
			view.setText(String.valueOf(hour - step));
		}
	}

	/**
	 * Sets a fixed height of one row per item plus one extra row, each row being 29 dp rounded
	 * down to whole pixels before multiplying.
	 */
	private void setListViewHeightBasedOnChildren(Context context, ListView listView) {
		float d = context.getResources().getDisplayMetrics().density;
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: density 1.5 gives (int)43.5 = 43 px per row, so 4 timetables give 43 * 5 = 215
		// px; adapter must already be set, which onCreate does before calling this.
		params.height = (int)(d * 29.0) * (adapter.getCount()+1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Signature fits an android:onClick layout handler; it only delegates to finishConfigure.
	 */
	public void onClickOk (View view) {
		finishConfigure();
	}

	/**
	 * Order matters: settings are saved first so the widget refresh and the alarm that follow read
	 * the new values, and RESULT_OK with the widget id is set just before finishing.
	 */
	private void finishConfigure() {
		// Each checkbox and radio state is read at save time, including ones hidden for the chosen
		// type; the update hour is parsed from the text that countUp and countDown maintain.
		saveSettings(this, mAppWidgetId,
				timetable_count, timetable_no,
				((RadioButton)findViewById(R.id.type_week)).isChecked(),
				((CheckBox)findViewById(R.id.timeline)).isChecked(),
				((CheckBox)findViewById(R.id.time)).isChecked(),
				((CheckBox)findViewById(R.id.room)).isChecked(),
				((CheckBox)findViewById(R.id.teacher)).isChecked(),
				((CheckBox)findViewById(R.id.memo)).isChecked(),
				((CheckBox)findViewById(R.id.absent)).isChecked(),
				((CheckBox)findViewById(R.id.transparent)).isChecked(),
				((CheckBox)findViewById(R.id.scrollable)).isChecked(),
				((CheckBox)findViewById(R.id.title)).isChecked(),
				((CheckBox)findViewById(R.id.offday)).isChecked(),
				Integer.valueOf(((TextView)findViewById(R.id.update_time)).getText().toString())
				);

		Widget widget = new Widget();
		widget.updateAllWidgets(this);
		WidgetTimer timer = new WidgetTimer();
		// The alarm is keyed by this widget id; the providers' onDeleted cancels it by the same
		// id.
		timer.setAlarm(this, mAppWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Writes all options for one widget through a single editor; these key names must match the
	 * ones read by the load and disp methods below.
	 */
	static void saveSettings(
			Context context,
			int appWidgetId,
			int timetable_count,
			int timetable_no,
			Boolean type,
			Boolean timeline,
			Boolean time,
			Boolean room,
			Boolean teacher,
			Boolean memo,
			Boolean absent,
			Boolean trans,
			Boolean scrollable,
			Boolean title,
			Boolean offday,
			int update_time
			) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs_edit = prefs.edit();

		prefs_edit.putInt(PREF_PREFIX_KEY + appWidgetId, timetable_count);
		prefs_edit.putInt(PREF_WIDGET_KEY + appWidgetId, timetable_no);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "type_week" + appWidgetId, type);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_timeline" + appWidgetId, timeline);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_time" + appWidgetId, time);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_room" + appWidgetId, room);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_teacher" + appWidgetId, teacher);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_memo" + appWidgetId, memo);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_absent" + appWidgetId, absent);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_trans" + appWidgetId, trans);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_scrollable" + appWidgetId, scrollable);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "disp_title" + appWidgetId, title);
		prefs_edit.putBoolean(PREF_WIDGET_KEY + "offday_image" + appWidgetId, offday);
		prefs_edit.putInt(PREF_WIDGET_KEY + "update_time" + appWidgetId, update_time);
		// commit writes synchronously, so the refresh that finishConfigure runs right after
		// already sees the new values.
		prefs_edit.commit();
	}

	/**
	 * Returns the stored timetable count, or -1 if this widget was never saved.
	 */
	public static int loadSettings(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, -1);
	}

	/**
	 * Removes only the table-number key, after which loadWidget returns -1 for this id; the option
	 * keys and the count key stay in the file.
	 */
	public static void deleteWidget(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs_edit = prefs.edit();

		prefs_edit.remove(PREF_WIDGET_KEY + appWidgetId);
		prefs_edit.commit();
	}

	/**
	 * Returns the saved timetable id; -1 means unconfigured, and the providers skip any widget
	 * whose value is negative.
	 */
	static int loadWidget(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_WIDGET_KEY + appWidgetId, -1);
	}

	/**
	 * Defaults to true, so a widget with no saved type is treated as the weekly layout; the other
	 * flags below default to false.
	 */
	public static Boolean dispWidgetTypeWeek(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "type_week" + appWidgetId, true);
	}

	public static Boolean dispWidgetTimeline(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_timeline" + appWidgetId, false);
	}

	public static Boolean dispWidgetTime(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_time" + appWidgetId, false);
	}

	public static Boolean dispWidgetRoom(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_room" + appWidgetId, false);
	}

	public static Boolean dispWidgetTeacher(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_teacher" + appWidgetId, false);
	}

	public static Boolean dispWidgetMemo(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_memo" + appWidgetId, false);
	}

	public static Boolean dispWidgetAbsent(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_absent" + appWidgetId, false);
	}

	public static Boolean dispWidgetTrans(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_trans" + appWidgetId, false);
	}

	public static Boolean dispWidgetScrollable(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_scrollable" + appWidgetId, false);
	}

	public static Boolean dispWidgetTitle(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "disp_title" + appWidgetId, false);
	}

	public static Boolean dispOffdayImage(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_WIDGET_KEY + "offday_image" + appWidgetId, false);
	}

	/**
	 * Returns the saved update hour, or 0 if none was written.
	 */
	public static int getUpdateTime(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_WIDGET_KEY + "update_time" + appWidgetId, 0);
	}
}
