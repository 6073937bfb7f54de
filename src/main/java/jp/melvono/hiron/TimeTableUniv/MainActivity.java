/*
 * Shows the weekly class timetable for the table chosen in a spinner, and lets the user edit
 * cells, copy and paste them, and record attendance counts for each subject. onCreate builds the
 * table spinner through setSpinner. drawTable then loads the seven Week rows, and drawContents
 * lays out one column per day, merging vertically adjacent cells with equal TimeTable content into
 * one taller view. A tap goes through execEvent, which either pastes a pending copy or opens
 * showNormalDialog. The dialog's buttons write TimeTable, Absent and History rows, redraw the grid
 * and call Widget.updateAllWidgets. Shared state is table_matrix, which mirrors the drawn grid,
 * plus copy_timetable and the org_* fields that let a dialog be reopened after another activity
 * returns.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
import jp.melvono.hiron.TimeTableUniv.database.History;
import jp.melvono.hiron.TimeTableUniv.database.HistoryDataSource;
import jp.melvono.hiron.TimeTableUniv.database.Subject;
import jp.melvono.hiron.TimeTableUniv.database.SubjectDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TableNo;
import jp.melvono.hiron.TimeTableUniv.database.TableNoDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeLine;
import jp.melvono.hiron.TimeTableUniv.database.TimeLineDataSource;
import jp.melvono.hiron.TimeTableUniv.database.TimeTable;
import jp.melvono.hiron.TimeTableUniv.database.TimeTableDataSource;
import jp.melvono.hiron.TimeTableUniv.database.Week;
import jp.melvono.hiron.TimeTableUniv.database.WeekDataSource;
import jp.melvono.hiron.TimeTableUniv.gui.MyDialog;
import jp.melvono.hiron.TimeTableUniv.util.MyAction;
import jp.melvono.hiron.TimeTableUniv.util.MyAdMob;
import jp.melvono.hiron.TimeTableUniv.util.MyPref;
import jp.melvono.hiron.TimeTableUniv.util.MyWeek;
import jp.melvono.hiron.TimeTableUniv.util.Tweet;
import jp.melvono.hiron.TimeTableUniv.util.VersionUp;

public class MainActivity extends Activity {
	String app_name;
	/**
	 * Cell views indexed by timeline row and by position in the week list, rebuilt on every
	 * drawContents; each view's tag holds the same "row col" pair, which execEvent parses back.
	 */
	LinearLayout[][] cell_layout;
	View dialog_layout;
	/**
	 * Index into the dialog's subject spinner. It is kept across dialogs so the last chosen
	 * subject is preselected, and it is reset to 0 when the table changes or an action 8 result
	 * arrives.
	 */
	int subject_list_selection_position = 0;
	List<TableNo> list_datas;
	/**
	 * Id of the table being shown; it is read from MyPref and written back whenever it changes, so
	 * the choice survives a restart.
	 */
	int timetable_no = 1;
	/**
	 * Absent group of the current table, taken from its TableNo; attendance records are looked up
	 * by this id together with the subject id.
	 */
	int absent_group_id = 1;
	/**
	 * TimeTable picked up by a long press and waiting for the next tap to paste it; null when
	 * nothing is copied.
	 */
	TimeTable copy_timetable = null;
	/**
	 * Cell view the pending copy came from, redrawn without its highlight when a newer copy
	 * replaces it.
	 */
	LinearLayout copy_tv = null;
	/**
	 * Spinner position of the current table, or -1 when the stored table id is not in the list.
	 */
	int selection = -1;
	/**
	 * Mirrors the drawn grid as [timeline row][week number - 1]. After drawContents, each non-null
	 * entry's getNo() holds its place in a merged run: 0 for a lone cell and 1..n for the rows of
	 * a run of n equal cells. null marks an empty slot or a hidden day.
	 */
	TimeTable[][] table_matrix;
	MyDialog dialog_win;
	MyAdMob myAdMob = null;
	/**
	 * Arguments of the last showNormalDialog call, kept so that onActivityResult action 10 can
	 * reopen the same cell's dialog with a subject chosen in another activity.
	 */
	View org_tv = null;
	int org_row = 0;
	int org_col = 0;
	TimeLine org_tl = null;
	Week org_week = null;
	/**
	 * Subject shown in the open dialog; onClick_show_hist reads its id and name.
	 */
	Subject select_subject;

	/**
	 * Used only below Honeycomb. It is true for three seconds after a Back release, and during
	 * that time a further release does not repeat the toast.
	 */
	private Boolean finish_flag = false;
	private CountDownTimer keyEventTimer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		app_name = getString(R.string.app_name);
		setTitle(app_name);

		VersionUp VersionUpCheck = new VersionUp();
		VersionUpCheck.checkVersionUp(this);

		// When present and not negative, the "table_no" extra is saved before setSpinner runs,
		// because setSpinner reads the table id from MyPref and selects it there.
		Intent intent = getIntent();
		int newNo = intent.getIntExtra("table_no", -1);
		if (newNo>=0) {
			MyPref.saveTableNo(this, newNo);
		}

		// setSpinner may already redraw through restart when it falls back to the first table;
		// drawTable then draws the grid once more.
		setSpinner();
		drawTable(this);

		myAdMob = new MyAdMob();
		myAdMob.init(this);
		myAdMob.show_admob(this, (LinearLayout) findViewById(R.id.AdMob));

		// Below Honeycomb, Back handling relies on this three second timer: setFinishFlag sets
		// finish_flag and starts it, and onFinish clears the flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			//for app close
			keyEventTimer = new CountDownTimer(3000, 3000) {
				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					finish_flag = false;
				}
			};
		}
	}
	@Override
	public void onDestroy() {
		// myAdMob is null only if onCreate never reached its construction.
		if (myAdMob != null) myAdMob.destroy();
		super.onDestroy();
	}

	/**
	 * Rebuilds the table spinner from all TableNo rows and syncs timetable_no, selection and
	 * absent_group_id with the stored table id. It returns true when the stored id was not found,
	 * the first table was adopted and restart already ran. It returns false otherwise, so callers
	 * redraw themselves only on false.
	 */
	private Boolean setSpinner() {
		timetable_no=MyPref.getTableNo(this);
		// Cleared first so a stale index cannot survive when the stored id is missing from the
		// list.
		selection = -1;

        TableNoDataSource datasource = new TableNoDataSource(this);
    	datasource.open();

    	list_datas = datasource.getAllTableNos();

    	datasource.close();

		Spinner spinner = (Spinner) findViewById(R.id.timetable_no);
		// One label per table plus a final entry that opens the table editor; with three tables, m
		// has four items and index 3 is the editor entry.
		String[] m=new String[list_datas.size()+1];
		for (int i=0; i<list_datas.size(); i++) {
			TableNo t=list_datas.get(i);
			m[i]=t.toString();
			if (t.getId()==timetable_no) {
				selection=i;
				absent_group_id=t.getAbsentId();
			}
		}
		m[list_datas.size()]=getString(R.string.table_edit)+"　＞";

		//spinner height change
        try {
            // Reads the spinner's private popup field by reflection to make its background
            // transparent and its height three fifths of the full display height, e.g. 1200 pixels
            // on a 2000 pixel screen. Any failure, such as a missing field or another popup type,
            // is swallowed and the defaults remain.
            Field field = Spinner.class.getDeclaredField("mPopup");
            field.setAccessible(true) ;
            ListPopupWindow popupWindow = (ListPopupWindow)field.get(spinner);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            DisplayMetrics disp = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(disp);
            popupWindow.setHeight(disp.heightPixels * 3 /  5);
        } catch (Exception e) {
        }

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_button_l, m );
		spinnerAdapter.setDropDownViewResource( R.layout.spinner_list );
		spinner.setAdapter(spinnerAdapter);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {

				// Any change in the table spinner drops a pending copy.
				copy_timetable = null;

				Spinner spinner = (Spinner) adapter;
				int p = spinner.getSelectedItemPosition();

				// The editor entry starts TableNoEditActivity and moves the spinner back to the
				// current table, so the editor label never stays selected.
				if (p == list_datas.size()) {
					//table edit
					Intent intent = new Intent(MainActivity.this, TableNoEditActivity.class);
					startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
					spinner.setSelection(selection);
				} else {
					// A real table: adopt its id and absent group, reset the dialog's subject
					// position, persist the choice, then redraw the grid and widgets.
					if (p < list_datas.size()) {
						selection = p;
						TableNo t=list_datas.get(p);
						timetable_no = t.getId();
						absent_group_id=t.getAbsentId();
						subject_list_selection_position = 0;

						MyPref.saveTableNo(MainActivity.this,timetable_no);

						restart();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// The stored id matched none of the tables, so the first one is adopted and persisted.
		// With an empty list nothing changes and the spinner is given selection -1.
		if ((selection < 0) && (list_datas.size() > 0)) {
			timetable_no = list_datas.get(0).getId();
			absent_group_id = list_datas.get(0).getAbsentId();

			MyPref.saveTableNo(MainActivity.this, timetable_no);
			restart();

			return true;
		}
		spinner.setSelection(selection);
		return false;
	}

	/**
	 * Same as setSpinner, but does not reset selection first and leaves the dropdown popup's
	 * background and height at their defaults.
	 */
	private Boolean setSpinner2() {
		// Because selection is not cleared here, a stored id missing from the list leaves the
		// earlier index in place. The setSelection call at the end then selects that old index
		// instead of taking the fallback branch.
		timetable_no=MyPref.getTableNo(this);

        TableNoDataSource datasource = new TableNoDataSource(this);
    	datasource.open();

    	list_datas = datasource.getAllTableNos();

    	datasource.close();

		Spinner spinner = (Spinner) findViewById(R.id.timetable_no);
		String[] m=new String[list_datas.size()+1];
		for (int i=0; i<list_datas.size(); i++) {
			TableNo t=list_datas.get(i);
			m[i]=t.toString();
			if (t.getId()==timetable_no) {
				selection=i;
				absent_group_id=t.getAbsentId();
			}
		}
		m[list_datas.size()]=getString(R.string.table_edit)+"　＞";

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_button_l, m );
		spinnerAdapter.setDropDownViewResource( R.layout.spinner_list );
		spinner.setAdapter(spinnerAdapter);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {

				copy_timetable = null;

				Spinner spinner = (Spinner) adapter;
				int p = spinner.getSelectedItemPosition();

				if (p == list_datas.size()) {
					//table edit
					Intent intent = new Intent(MainActivity.this, TableNoEditActivity.class);
					startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
					spinner.setSelection(selection);
				} else {
					if (p < list_datas.size()) {
						selection = p;
						TableNo t=list_datas.get(p);
						timetable_no = t.getId();
						absent_group_id=t.getAbsentId();
						subject_list_selection_position = 0;

						MyPref.saveTableNo(MainActivity.this,timetable_no);

						restart();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		if ((selection < 0) && (list_datas.size() > 0)) {
			timetable_no = list_datas.get(0).getId();
			absent_group_id = list_datas.get(0).getAbsentId();

			MyPref.saveTableNo(MainActivity.this, timetable_no);
			restart();

			return true;
		}
		spinner.setSelection(selection);
		return false;
	}

	/**
	 * Loads the current table's Week rows; the grid has exactly seven day columns. With any other
	 * count, the stored table switches to the one the first Week row of all tables belongs to, and
	 * the activity finishes instead of drawing.
	 */
	private void drawTable(Context context) {
		WeekDataSource datasource = new WeekDataSource(context);
		datasource.open();

		List<Week> list_week = datasource.getAllWeeks(timetable_no);

		if (list_week.size() != 7) {
			List<Week> list_week_all = datasource.getAllWeeks();
			if (list_week_all.size() > 0) {
				timetable_no = list_week_all.get(0).getTableNo();
				MyPref.saveTableNo(this,timetable_no);
			}
			datasource.close();
			finish();
			return;
		}
		datasource.close();

		// Each Week row, in list order, drives one fixed day column, header and body together.
		setColumnVisibility(list_week.get(0), R.id.table_head1, R.id.table_main1);
		setColumnVisibility(list_week.get(1), R.id.table_head2, R.id.table_main2);
		setColumnVisibility(list_week.get(2), R.id.table_head3, R.id.table_main3);
		setColumnVisibility(list_week.get(3), R.id.table_head4, R.id.table_main4);
		setColumnVisibility(list_week.get(4), R.id.table_head5, R.id.table_main5);
		setColumnVisibility(list_week.get(5), R.id.table_head6, R.id.table_main6);
		setColumnVisibility(list_week.get(6), R.id.table_head7, R.id.table_main7);

		// The Week list is passed on so cells can read each day's number and availability.
		drawContents(context, list_week);
	}

	/**
	 * Builds the grid. Column 0 gets one label per TimeLine, and columns 1..7 get one cell per
	 * timeline for each available day. Cells of the same day in consecutive rows whose entries
	 * pass matchCell are shown as a single view whose layout weight equals the run length, so that
	 * view spans that many rows.
	 */
	private void drawContents(Context context, List<Week> list_week) {
		DisplayMetrics metrics = new DisplayMetrics();
	    Display dp=getWindowManager().getDefaultDisplay();
	    dp.getMetrics(metrics);

		TimeTableDataSource datasource_timetable = new TimeTableDataSource(context);
		datasource_timetable.open();

		TimeLineDataSource datasource_timeline = new TimeLineDataSource(context);
		datasource_timeline.open();
		List<TimeLine> list_timeline = datasource_timeline.getAllTimeLines(timetable_no);
		datasource_timeline.close();

		// With no timelines this returns before the columns are cleared, so previously drawn views
		// stay on screen.
		if (list_timeline.size() == 0) {
			datasource_timetable.close();
			return;
		}

		// Index 0 is the timeline label column; indexes 1..7 are the day columns table_main1..7.
		LinearLayout layout[] = new LinearLayout[8];

		layout[0] = (LinearLayout) findViewById(R.id.table_main0);
		layout[1] = (LinearLayout) findViewById(R.id.table_main1);
		layout[2] = (LinearLayout) findViewById(R.id.table_main2);
		layout[3] = (LinearLayout) findViewById(R.id.table_main3);
		layout[4] = (LinearLayout) findViewById(R.id.table_main4);
		layout[5] = (LinearLayout) findViewById(R.id.table_main5);
		layout[6] = (LinearLayout) findViewById(R.id.table_main6);
		layout[7] = (LinearLayout) findViewById(R.id.table_main7);

		for (int i=0; i<8; i++) {
			layout[i].removeAllViews();
		}

		// cell_layout is indexed by position in list_week, while table_matrix uses week number
		// minus 1.
		cell_layout = new LinearLayout[list_timeline.size()][list_week.size()];
		table_matrix = new TimeTable[list_timeline.size()][7];

		// Zero height with weight 1 gives every lone row the same share of the column's height.
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1);

		for (int i=0; i<list_timeline.size(); i++) {
			TimeLine timeline=list_timeline.get(i);

			TextView txt_timeline=new TextView(context);

			String txt=timeline.getName();
			// A label with a start time shows the time range on extra lines in a 10sp font; a
			// plain name uses 12sp. A timeline named "1" with start "9:00" and end "10:30" shows
			// three lines: "1", "9:00-" and "10:30".
			if (timeline.getStartTime().length()>0) {
				 txt+="\n"+timeline.getStartTime()+"-";
				 if (timeline.getEndTime().length()>0) {
					 txt+="\n"+timeline.getEndTime();
				 }
				 txt_timeline.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10*metrics.scaledDensity);
			} else {
				txt_timeline.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*metrics.scaledDensity);
			}
			txt_timeline.setText(txt);

			txt_timeline.setTextColor(Color.BLACK);
			txt_timeline.setBackgroundResource(R.drawable.color);
			txt_timeline.setGravity(Gravity.CENTER);

			layout[0].addView(txt_timeline, layoutParams);
		}

		for (int weeks=0; weeks<list_week.size(); weeks++) {
			Week week=list_week.get(weeks);
			// Unavailable days get no cells, so their table_matrix column stays null.
			if (week.getAvailable() == 0) continue;

			for (int timelines=0; timelines<list_timeline.size(); timelines++) {
				TimeLine timeline=list_timeline.get(timelines);

				TimeTable timetable=datasource_timetable.findTimeTable(timeline.getNo(), week.getNo(), timetable_no);

				cell_layout[timelines][weeks] = new LinearLayout(context);
				cell_layout[timelines][weeks].setOrientation(LinearLayout.VERTICAL);
				cell_layout[timelines][weeks].setGravity(Gravity.CENTER);
				// execEvent splits this tag on the space to recover the row and column.
				cell_layout[timelines][weeks].setTag(""+timelines+" "+weeks);

				updateNormalView(context, cell_layout[timelines][weeks], timeline, week, timetable);

				// Stored before the merge check, which compares this row with the row above.
				table_matrix[timelines][week.getNo()-1]=timetable;

				// Merge step. Example with equal entries at rows 2, 3 and 4: row 2 is added alone
				// with no 0. At row 3 the row-2 view is removed, row 2 becomes 1, row 3 becomes 2,
				// and row 3 is added with weight 2. At row 4 the row-3 view is removed and row 4
				// becomes 3 with weight 3. Only the last row's view stays, spanning three rows.
				if ((timetable != null) && (timelines > 0)) {
					if ((table_matrix[timelines-1][week.getNo()-1] != null) && matchCell(timelines-1,timelines,week.getNo()-1)) {

						layout[weeks+1].removeView(cell_layout[timelines-1][weeks]);

						if (table_matrix[timelines-1][week.getNo()-1].getNo() == 0) {
							table_matrix[timelines-1][week.getNo()-1].setNo(1);
							table_matrix[timelines][week.getNo()-1].setNo(2);
						} else {
							table_matrix[timelines][week.getNo()-1].setNo(table_matrix[timelines-1][week.getNo()-1].getNo()+1);
						}

						LinearLayout.LayoutParams layoutParams2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, table_matrix[timelines][week.getNo()-1].getNo());
						layout[weeks+1].addView(cell_layout[timelines][weeks], layoutParams2);

						continue;
					}
				}

				// A lone filled cell has no set to 0, replacing whatever no the TimeTable was
				// loaded with, so later code can tell lone cells from runs.
				if (timetable!=null) table_matrix[timelines][week.getNo()-1].setNo(0);
				layout[weeks+1].addView(cell_layout[timelines][weeks], layoutParams);
			}
		}

		datasource_timetable.close();
	}

	/**
	 * Fills one cell view with the subject name, attendance counts and room, teacher and memo. It
	 * also wires the cell's click and long-press handlers and sets its background. The return
	 * value is the subject id, or -1 when the slot is empty or its subject is not found.
	 */
	private int updateNormalView(final Context context, final LinearLayout view, final TimeLine timeline, final Week week, final TimeTable table) {
		DisplayMetrics metrics = new DisplayMetrics();
	    Display dp=getWindowManager().getDefaultDisplay();
	    dp.getMetrics(metrics);

		view.removeAllViews();

		SubjectDataSource datasource_sub = new SubjectDataSource(context);
		datasource_sub.open();

		AbsentDataSource datasource_abs = new AbsentDataSource(context);
		datasource_abs.open();

		int color,font,subject_id;
		subject_id=-1;
		color=-1;

		if (table != null) {
			Subject subject = datasource_sub.getSubjectInfo(table.getSubId());

			if (subject != null) {
				subject_id=subject.getId();

				Absent absent;

				// Attendance is looked up by absent group and subject first, then through the
				// table's TableNo with getAbsentInfo2. If either call throws and existcheck
				// reports false, transferAbsentTable runs and the first lookup is retried.
				try {
					absent = datasource_abs.getAbsentInfo(absent_group_id, subject.getId());
					if (absent == null) {
						TableNoDataSource datasource_tbln = new TableNoDataSource(context);
						datasource_tbln.open();
						TableNo t = datasource_tbln.getTableNo(timetable_no);
						datasource_tbln.close();

						absent = datasource_abs.getAbsentInfo2(context, t, subject.getId());
					}
				} catch (Exception e) {
					if (!datasource_abs.existcheck()) datasource_abs.transferAbsentTable(context);
					absent = datasource_abs.getAbsentInfo(absent_group_id, subject.getId());
				}

				color = subject.getColor();
				font = subject.getFont();

				// The subject name uses the subject's font offset; the later lines pass 0 and stay
				// at base size.
				drawText(context,view,subject.getName(),color,font, metrics);

				if (absent != null) {
					// The counts line appears only when at least one of the six counters is
					// non-zero. It shows presence, absent and late, e.g. "5/1/2".
					if ((absent.getPresence()+absent.getAbsent()+absent.getLate()+absent.getNoClass()+absent.getEarly()+absent.getAuthorized())>0) {
						drawText(context, view, String.format("%d/%d/%d",absent.getPresence(),absent.getAbsent(),absent.getLate()), color, 0, metrics);
					}
				}

				// The cell's own room, teacher and memo take precedence; the subject's defaults
				// fill in only where the cell value is empty.
				if (table.getRoom().length()>0) {
					drawText(context, view, table.getRoom(),color,0, metrics);
				} else {
					if (subject.getRoom().length()>0) {
						drawText(context, view, subject.getRoom(),color,0, metrics);
					}
				}

				if (table.getTeacher().length()>0) {
					drawText(context, view, table.getTeacher(),color,0, metrics);
				} else {
					if (subject.getTeacher().length()>0) {
						drawText(context, view, subject.getTeacher(),color,0, metrics);
					}
				}

				if (table.getMemo().length()>0) {
					drawText(context, view, table.getMemo(),color,0, metrics);
				} else {
					if (subject.getMemo().length()>0) {
						drawText(context, view, subject.getMemo(),color,0, metrics);
					}
				}
			}
		}

		datasource_abs.close();
		datasource_sub.close();

		// A tap goes to execEvent, which pastes a pending copy or opens the edit dialog.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View tv) {
				execEvent(context, tv, timeline, week);
			}
		});

		// A long press copies this cell; it only shows a toast while the table is locked.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (MyPref.isLockTable(MainActivity.this)) {
					Toast.makeText(context, getString(R.string.locked), Toast.LENGTH_SHORT).show();
					return true;
				}

				// An earlier copy is dropped first and its source view redrawn. copy_timetable is
				// cleared before that redraw so the old source loses its highlight.
				if (copy_timetable != null) {
					TimeTable t = copy_timetable;
					copy_timetable = null;

					TimeLineDataSource datasource_tl = new TimeLineDataSource(MainActivity.this);
					datasource_tl.open();
					TimeLine timeline2 = datasource_tl.getTimeLinebyNo(t.getTlNo(), timetable_no);
					datasource_tl.close();

					WeekDataSource datasource_wk = new WeekDataSource(MainActivity.this);
					datasource_wk.open();
					Week week2 = datasource_wk.getWeekbyNo(t.getWeekNo(), timetable_no);
					datasource_wk.close();

					updateNormalView(context, copy_tv, timeline2, week2, t);
				}

				TimeTableDataSource datasource = new TimeTableDataSource(MainActivity.this);
				datasource.open();
				// Read from the database rather than from table_matrix, whose entries carry run
				// positions in no.
				copy_timetable = datasource.findTimeTable(timeline.getNo(), week.getNo(), timetable_no);
				datasource.close();

				// An empty slot leaves copy_timetable null, so a long press there only cancels an
				// earlier copy.
				if (copy_timetable != null) {
					SubjectDataSource datasource1 = new SubjectDataSource(context);
					datasource1.open();
					Subject subject = datasource1.getSubjectInfo(copy_timetable.getSubId());
					datasource1.close();

					if (subject != null)
						Toast.makeText(context, getString(R.string.copy_mssg1) + ""
									+ subject.getName()
									+ getString(R.string.copy_mssg2),
							Toast.LENGTH_SHORT).show();

					// Redrawn with copy_timetable itself as the table, so the identity check at
					// the end matches and the cell takes the selected background.
					updateNormalView(context, view, timeline, week, copy_timetable);
					copy_tv = view;
				}

				return true;
			}
		});


    	// This is an identity comparison. It is also true when both sides are null, so an empty
    	// slot drawn while nothing is copied takes the getSelected branch with color -1.
    	if (copy_timetable == table) {
    		view.setBackgroundResource(ColorResource.getSelected(color));
		} else {
			// color stays -1 when there is no subject, which picks the plain R.drawable.color
			// background.
			if (color >=0)
				view.setBackgroundResource(ColorResource.getDrawable(color));
			else
				view.setBackgroundResource(R.drawable.color);
		}

    	return subject_id;
	}


	/**
	 * Adds one centred line of text. Its size is 12sp plus the font offset, so font 2 gives 14sp.
	 * Black is set first, then the view and color go to ColorResource.setTextColor.
	 */
	private void drawText(Context context, LinearLayout layout, String text, int color, int font, DisplayMetrics metrics) {
		LinearLayout.LayoutParams createParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView txt_subject=new TextView(context);
    	txt_subject.setText(text);
    	txt_subject.setGravity(Gravity.CENTER);
    	txt_subject.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12+font)*metrics.scaledDensity);
    	txt_subject.setTextColor(Color.BLACK);
    	ColorResource.setTextColor(txt_subject,color);
		layout.addView(txt_subject, createParams);
	}


	/**
	 * Routes a tap. With nothing copied it opens the dialog for this cell, passing -9 so the
	 * dialog uses the cell's stored subject. With a copy pending it pastes into the tapped slot,
	 * redraws, clears the copy and updates widgets.
	 */
	private void execEvent(Context context, View tv, TimeLine timeline, Week week) {
		String[] tag = tv.getTag().toString().split(" ", 0);

		if (copy_timetable == null) {
	    	showNormalDialog(context, tv, Integer.parseInt(tag[0]), Integer.parseInt(tag[1]), timeline, week, -9);
	    } else {

			TimeLineDataSource datasource_tl = new TimeLineDataSource(context);
			datasource_tl.open();
			// The tapped timeline's row index is found by matching its number in the timeline
			// list.
			List<TimeLine> list_timeline = datasource_tl.getAllTimeLines(timetable_no);

			int timelines=0;
			for (; timelines<list_timeline.size(); timelines++) {
				if (list_timeline.get(timelines).getNo() == timeline.getNo()) break;
			}
			datasource_tl.close();

			TimeTableDataSource datasource = new TimeTableDataSource(context);
			datasource.open();

			int count=0;

			// There are three cases: an empty slot gets a new row, a lone cell is deleted and
			// recreated from the copy, and a merged run is rewritten row by row.
			if (table_matrix[timelines][week.getNo()-1] == null) {
				// The copied object is retargeted to this week and timeline before it is written.
				copy_timetable.setWeekNo(week.getNo());
				copy_timetable.setTlNo(timeline.getNo());
				datasource.createTimeTable(copy_timetable);
			} else
			if (table_matrix[timelines][week.getNo()-1].getNo() == 0){
				TimeTable t=new TimeTable();
				t.setNo(timetable_no);
				t.setWeekNo(week.getNo());
				t.setTlNo(timeline.getNo());
	        	datasource.deleteTimeTable(t);

				copy_timetable.setWeekNo(week.getNo());
				copy_timetable.setTlNo(timeline.getNo());
				datasource.createTimeTable(copy_timetable);
			} else {
				// Walks upward from the tapped row, which is the last row of its run because only
				// that view is drawn. It continues while the row above is filled, part of a run
				// (no > 0) and equal to the tapped row. For a run at rows 2..4 tapped at row 4,
				// count 0, 1 and 2 rewrite rows 4, 3 and 2, and row 1 stops the loop.
				while (true) {
					if ((timelines-count < 0) || (table_matrix[timelines-count][week.getNo()-1] == null) || !(table_matrix[timelines-count][week.getNo()-1].getNo() > 0)) break;

					if (matchCell(timelines, timelines-count, week.getNo()-1)) {
						TimeTable t=new TimeTable();
						t.setNo(timetable_no);
						t.setWeekNo(week.getNo());
						t.setTlNo(table_matrix[timelines-count][week.getNo()-1].getTlNo());
			        	// Each row of the run is removed, then rewritten with the copy at that
			        	// row's timeline number.
			        	datasource.deleteTimeTable(t);

						copy_timetable.setWeekNo(week.getNo());
						copy_timetable.setTlNo(table_matrix[timelines-count][week.getNo()-1].getTlNo());
						datasource.createTimeTable(copy_timetable);

						count++;
					} else {
						break;
					}
				}
			}

			datasource.close();

			// A full redraw recomputes merges around the pasted cells.
			drawTable(this);
			copy_timetable = null;

			Widget widget = new Widget();
			widget.updateAllWidgets(this);
	    }

	}

	/**
	 * Builds and shows the edit dialog for one cell. It holds a subject spinner, room, teacher and
	 * memo fields, six attendance counters, and OK, Delete and Divide buttons chosen by the cell's
	 * state and the lock. subject_id picks the preselected subject, and a negative value means the
	 * cell's stored subject. The org_* fields are saved first so onActivityResult can reopen the
	 * dialog for the same cell.
	 */
	private void showNormalDialog(Context context, final View tv, final int timelines, final int weeks, final TimeLine timeline, final Week week, int subject_id) {

		org_tv=tv;
		org_row=timelines;
		org_col=weeks;
		org_tl=timeline;
		org_week=week;
		// org_week starts null, so action 10 arriving before any dialog was opened ends here.
		if (week == null) return;

		Boolean flag_locktable=MyPref.isLockTable(MainActivity.this);

	    LayoutInflater inflater =
	    	LayoutInflater.from(context);
	    dialog_layout =
	        inflater.inflate(R.layout.timetable_dialog,
	                    (ViewGroup)findViewById(R.id.timetable_dialog), false);

	    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogCustomTheme);

    	builder.setView(dialog_layout);

    	MyWeek myweek = new MyWeek();
    	String title=myweek.getWeekName(context, weeks)+" ";
    	// For a merged run, the title spans from the run's first timeline to this one. With no 3
    	// at row 4, the first row is 4 - 3 + 1 = 2, so the title is the week name, the name of row
    	// 2, "〜" and the name of row 4.
    	if ((table_matrix[timelines][week.getNo()-1] != null) && (table_matrix[timelines][week.getNo()-1].getNo() > 0)) {
    		TimeLineDataSource datasource_tl = new TimeLineDataSource(context);
    		datasource_tl.open();

    		List<TimeLine> list_timeline = datasource_tl.getAllTimeLines(timetable_no);
    		datasource_tl.close();

    		title+=list_timeline.get(timelines-table_matrix[timelines][week.getNo()-1].getNo()+1).getName()+"〜";
    	}

    	title+=timeline.getName();
    	builder.setTitle(title);

		TimeTableDataSource datasource_tbl = new TimeTableDataSource(context);
		datasource_tbl.open();
		TimeTable timetable = datasource_tbl.findTimeTable(timeline.getNo(), week.getNo(), timetable_no);
		datasource_tbl.close();

		// While the table is locked, an empty slot cannot be filled, so no dialog opens.
		if ((flag_locktable) && (timetable == null)) {
			Toast.makeText(context, getString(R.string.locked),Toast.LENGTH_SHORT).show();
			return;
		}

		SubjectDataSource datasource_sub = new SubjectDataSource(context);
		datasource_sub.open();

		List<HashMap<String, String>> list_subject=datasource_sub.getSubjectList();

		// Keeps a remembered position from running past the list, for example after subjects were
		// deleted.
		if (subject_list_selection_position>list_subject.size()) subject_list_selection_position=0;

		// A last entry labelled as adding a new subject is appended with id -1. The spinner
		// listener opens SettingSubjectActivity whenever the chosen id yields no Subject.
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("name", "新規科目追加…");
		map.put("id", "-1");
		list_subject.add(map);

		// A negative id, such as the -9 from execEvent, is replaced by the cell's subject when the
		// slot is filled.
		if ((subject_id<0) && (timetable != null)) subject_id=timetable.getSubId();
		select_subject = null;

		final ArrayList<String> list=new ArrayList<String>();
		final ArrayList<Integer> subject_list_id=new ArrayList<Integer>();
    	for (int i=0; i < list_subject.size(); i++) {
    		HashMap<String,String> subject_map = list_subject.get(i);
			list.add(subject_map.get("name"));
			subject_list_id.add(Integer.parseInt(subject_map.get("id")));

			// The matching entry sets both the spinner position and select_subject.
			if (subject_id == Integer.parseInt(subject_map.get("id"))) {
				subject_list_selection_position=i;
				select_subject = datasource_sub.getSubjectInfo(subject_id);
			}

		}
    	// Without a match, for example on an empty slot, the remembered position is used; if that
    	// index throws, the first entry is used.
    	if ((select_subject == null) && (subject_list_id.size() > 0)) {
    		try {
    			select_subject = datasource_sub.getSubjectInfo(subject_list_id.get(subject_list_selection_position));
    		} catch (Exception e) {
    			select_subject = datasource_sub.getSubjectInfo(subject_list_id.get(0));
    		}
    	}
    	datasource_sub.close();

    	// Fields and counters are filled for the preselected subject before the spinner is wired.
    	drawDetail(select_subject, timetable);


        ArrayAdapter<String> adapter=new ArrayAdapter<String>(context, R.layout.spinner_button, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner=(Spinner) dialog_layout.findViewById(R.id.timetable_subject);
        spinner.setAdapter(adapter);
        // The remembered position is shown first. It is only updated again when a button stores
        // the spinner's choice.
        spinner.setSelection(subject_list_selection_position);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> adapter,View view, int position, long id){
        	SubjectDataSource datasource = new SubjectDataSource(context);
    		datasource.open();

    		Subject subject = datasource.getSubjectInfo(subject_list_id.get(position));

    		datasource.close();

    		// A missing Subject opens the subject editor in create mode and closes this dialog;
    		// onActivityResult action 10 can reopen it afterwards.
    		if (subject == null) {
				Intent intent = new Intent(MainActivity.this, SettingSubjectActivity.class);
				intent.putExtra("subject_id", -1);
				startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
				dialog_win.dismiss();
    		} else {
    			drawDetail(subject, timetable);

				// Picking a subject other than the remembered one hides both counter rows and the
				// history button.
				if (subject_list_selection_position!=position) {
					((LinearLayout) dialog_layout.findViewById(R.id.button_layout1)).setVisibility(View.GONE);
					((LinearLayout) dialog_layout.findViewById(R.id.button_layout2)).setVisibility(View.GONE);
					((Button) dialog_layout.findViewById(R.id.show_hist)).setVisibility(View.GONE);
				}
    		}
        }
        public void onNothingSelected(AdapterView<?> arg0){}
        });

        ImageView image = (ImageView) dialog_layout.findViewById(R.id.setting);
        image.setVisibility(View.VISIBLE);
        image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gear icon opens SettingSubjectActivity for the subject now chosen; any
				// exception is ignored and the dialog stays open.
				subject_list_selection_position = spinner.getSelectedItemPosition();

				try {
					int id = subject_list_id.get(subject_list_selection_position);

					Intent intent = new Intent(MainActivity.this, SettingSubjectActivity.class);
					intent.putExtra("subject_id", id);

					startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
					dialog_win.dismiss();
				} catch (Exception e) {}
			}
        });

    	// A filled slot gets OK with attendance saving, Delete and history. An empty slot gets OK
    	// only, with the counters hidden.
    	if (table_matrix[timelines][week.getNo()-1] != null) {

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		if (subject_list_id.size() == 0) return;

						// Stored before the save so the next dialog preselects the same subject.
						subject_list_selection_position = spinner.getSelectedItemPosition();

						//更新処理
						TimeTable table = new TimeTable();
						table.setNo(timetable_no);
						table.setWeekNo(week.getNo());
						table.setTlNo(timeline.getNo());
						table.setSubId(subject_list_id.get(subject_list_selection_position));
						String room = ((EditText) dialog_layout.findViewById(R.id.timetable_room)).getText().toString();
						table.setRoom(room);
						String teacher = ((EditText) dialog_layout.findViewById(R.id.timetable_teacher)).getText().toString();
						table.setTeacher(teacher);
						String memo = ((EditText) dialog_layout.findViewById(R.id.timetable_memo)).getText().toString();
						table.setMemo(memo);

						TimeTableDataSource datasource = new TimeTableDataSource(context);
						datasource.open();

						TimeLineDataSource datasource_tl = new TimeLineDataSource(context);
						datasource_tl.open();
						List<TimeLine> list_timeline = datasource_tl.getAllTimeLines(timetable_no);

						int timelines=0;
						for (; timelines<list_timeline.size(); timelines++) {
							if (list_timeline.get(timelines).getNo() == timeline.getNo()) break;
						}
						datasource_tl.close();

						int count=0;

						// A merged run writes the same TimeTable once per matching row, walking
						// upward as in execEvent; a lone cell gets one write.
						if ((table_matrix[timelines][week.getNo()-1] != null) && (table_matrix[timelines][week.getNo()-1].getNo() > 0)) {

							while (true) {
								if ((timelines-count < 0) ||  (table_matrix[timelines-count][week.getNo()-1] == null) || !(table_matrix[timelines-count][week.getNo()-1].getNo() > 0)) break;

								if (matchCell(timelines, timelines-count, week.getNo()-1)) {
									table.setTlNo(table_matrix[timelines-count][week.getNo()-1].getTlNo());
									datasource.createTimeTable(table);
									count++;
								} else {
									break;
								}

							}
						} else {
							datasource.createTimeTable(table);
						}

						//ここで出席チェック
						SubjectDataSource datasource3 = new SubjectDataSource(context);
						datasource3.open();
						Subject subject = datasource3.getSubjectInfo(subject_list_id.get(subject_list_selection_position));
						// Without a Subject, the cell has already been saved but no attendance is
						// recorded.
						if (subject == null) {
							datasource3.close();
							datasource.close();
							return;
						}
				    	AbsentDataSource datasource2 = new AbsentDataSource(context);
						datasource2.open();

						// Same two-step lookup as in updateNormalView, without the retry after an
						// exception.
						Absent absent = datasource2.getAbsentInfo(absent_group_id, subject.getId());
						if (absent == null) {
							TableNoDataSource datasource_tbln = new TableNoDataSource(context);
							datasource_tbln.open();
							TableNo t = datasource_tbln.getTableNo(timetable_no);
							datasource_tbln.close();

							absent = datasource2.getAbsentInfo2(context, t, subject.getId());
						}

						// The counters hold totals edited with the up and down buttons.
						int presence = Integer.valueOf(((TextView) dialog_layout.findViewById(R.id.presence)).getText().toString());
						int absent_cnt = Integer.valueOf(((TextView) dialog_layout.findViewById(R.id.absent)).getText().toString());
						int late = Integer.valueOf(((TextView) dialog_layout.findViewById(R.id.late)).getText().toString());
						int noclass = Integer.valueOf(((TextView) dialog_layout.findViewById(R.id.noclass)).getText().toString());
						int early = Integer.valueOf(((TextView) dialog_layout.findViewById(R.id.early)).getText().toString());
						int authorized = Integer.valueOf(((TextView) dialog_layout.findViewById(R.id.authorized)).getText().toString());

						// totals to store; the variables above become the differences
						int presence_total = presence;
						int absent_total = absent_cnt;
						int late_total = late;
						int noclass_total = noclass;
						int early_total = early;
						int authorized_total = authorized;

						// Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting 2 and
						// wrapping negatives gives Monday 0 to Sunday 6 for the weekname array;
						// Sunday gives 1 - 2 = -1, plus 7 = 6.
						Calendar cal = Calendar.getInstance();
						int week_no = cal.get(Calendar.DAY_OF_WEEK)-2;
						if (week_no < 0) week_no+=7;

						String[] weekname_list = context.getResources().getStringArray(R.array.weekname);
						String weekname=weekname_list[week_no];

						// These become differences from the stored record: if presence was 4 and
						// the dialog shows 5, presence becomes 1. The History row stores these
						// differences, while the Absent record is later set to the totals.
						presence-=absent.getPresence();
						absent_cnt-=absent.getAbsent();
						late-=absent.getLate();
						noclass-=absent.getNoClass();
						early-=absent.getEarly();
						authorized-=absent.getAuthorized();

						HistoryDataSource datasource4 = new HistoryDataSource(context);
						datasource4.open();

						History history=new History();
						// The date is formatted as year/month/day with two-digit month and day,
						// followed by the day name in parentheses. MONTH is shifted by 1 because
						// Calendar months start at 0.
						history.setDate(String.format("%d/%02d/%02d(%s)",cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DATE),weekname));
						history.setNo(timetable_no);
						history.setWeekTl(""+myweek.getWeekName(context, weeks)+timeline.getName());
						history.setTlNo(timeline.getNo());
						history.setSubId(subject.getId());
						history.setPresence(presence);
						history.setAbsent(absent_cnt);
						history.setLate(late);
						history.setNoClass(noclass);
						history.setEarly(early);
						history.setAuthorized(authorized);

						datasource4.createHistory(history);

						datasource4.close();

						// A post is attempted only when today, mapped by getMyWeek, is this cell's
						// week number. Each branch needs its preference on and a single-step
						// change: kind 1 is presence +1 alone, 2 is absent +1 alone, 3 is late +1
						// with presence 0 or 1, 4 is no class +1 alone, 5 is early +1 with
						// presence 0 or 1, and 6 is authorized +1 with absent 0 or 1. At most one
						// kind is posted, and an exception shows a failure toast.
						if (getMyWeek(cal.get(Calendar.DAY_OF_WEEK)) == week.getNo()) {
							try {
								if ((MyPref.getTweetPresence(context))
									&& (presence == 1)
									&& (absent_cnt == 0)
									&& (late == 0)
									&& (noclass == 0)
									&& (early == 0)
									&& (authorized == 0)) {
									Tweet tweet = new Tweet();
									tweet.tweet(context,subject.getName(), 1);
								} else
								if ((MyPref.getTweetAbsent(context))
									&& (presence == 0)
									&& (absent_cnt == 1)
									&& (late == 0)
									&& (noclass == 0)
									&& (early == 0)
									&& (authorized == 0)) {
									Tweet tweet = new Tweet();
									tweet.tweet(context,subject.getName(), 2);
								} else
								if ((MyPref.getTweetLate(context))
									&& ((presence == 0) || (presence == 1))
									&& (absent_cnt == 0)
									&& (late == 1)
									&& (noclass == 0)
									&& (early == 0)
									&& (authorized == 0)) {
									Tweet tweet = new Tweet();
									tweet.tweet(context,subject.getName(), 3);
								} else
								if ((MyPref.getTweetNoClass(context))
										&& (presence == 0)
										&& (absent_cnt == 0)
										&& (late == 0)
										&& (noclass == 1)
										&& (early == 0)
										&& (authorized == 0)) {
									Tweet tweet = new Tweet();
									tweet.tweet(context,subject.getName(), 4);
								} else
								if ((MyPref.getTweetEarly(context))
									&& ((presence == 0) || (presence == 1))
									&& (absent_cnt == 0)
									&& (late == 0)
									&& (noclass == 0)
									&& (early == 1)
									&& (authorized == 0)) {
									Tweet tweet = new Tweet();
									tweet.tweet(context,subject.getName(), 5);
								} else
								if ((MyPref.getTweetAuthorized(context))
									&& (presence == 0)
									&& ((absent_cnt == 0) || (absent_cnt == 1))
									&& (late == 0)
									&& (noclass == 0)
									&& (early == 0)
									&& (authorized == 1)) {
									Tweet tweet = new Tweet();
									tweet.tweet(context,subject.getName(), 6);
								}

							} catch (Exception e) {
								Toast.makeText(context, getString(R.string.failed_tweet), Toast.LENGTH_LONG).show();
							}
						}

						// Totals, not differences, are written back to the Absent record.
						absent.setPresence(presence_total);
						absent.setAbsent(absent_total);
						absent.setLate(late_total);
						absent.setNoClass(noclass_total);
						absent.setEarly(early_total);
						absent.setAuthorized(authorized_total);

						datasource2.updateAbsent(absent);
						datasource3.close();

						// When findSubject returns more than 1, the whole grid is redrawn because
						// every cell of a subject shows that subject's counts. Otherwise only the
						// tapped view is redrawn, and its matrix entry is replaced by the new
						// TimeTable with no 0.
						if (datasource.findSubject(subject.getId(), timetable_no) > 1) {
							drawTable(MainActivity.this);
						} else {
							updateNormalView(context, (LinearLayout) tv, timeline, week, table);
							table_matrix[timelines][week.getNo()-1]=table;
							table_matrix[timelines][week.getNo()-1].setNo(0);
						}

						datasource.close();
						datasource2.close();

						Widget widget = new Widget();
						widget.updateAllWidgets(MainActivity.this);
		        	}
		    });

			((Button) dialog_layout.findViewById(R.id.show_hist)).setVisibility(View.VISIBLE);

			// Delete is offered only while the table is unlocked.
			if (!flag_locktable)
			builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	TimeLineDataSource datasource_tl = new TimeLineDataSource(context);
					datasource_tl.open();
					List<TimeLine> list_timeline = datasource_tl.getAllTimeLines(timetable_no);

					int timelines=0;
					for (; timelines<list_timeline.size(); timelines++) {
						if (list_timeline.get(timelines).getNo() == timeline.getNo()) break;
					}
					datasource_tl.close();

					TimeTableDataSource datasource = new TimeTableDataSource(context);
					datasource.open();

					int count=0;

					// A lone cell deletes its single row; a run deletes each matching row upward
					// from the tapped one, as in execEvent.
					if (table_matrix[timelines][week.getNo()-1] != null) {
						if (table_matrix[timelines][week.getNo()-1].getNo() == 0) {
							TimeTable t=new TimeTable();
							t.setNo(timetable_no);
							t.setWeekNo(week.getNo());
							t.setTlNo(timeline.getNo());
				        	datasource.deleteTimeTable(t);

						} else while (true) {
							if ((timelines-count < 0) || (table_matrix[timelines-count][week.getNo()-1] == null) || !(table_matrix[timelines-count][week.getNo()-1].getNo() > 0)) break;

							if (matchCell(timelines, timelines-count, week.getNo()-1)) {
								TimeTable t=new TimeTable();
								t.setNo(timetable_no);
								t.setWeekNo(week.getNo());
								t.setTlNo(table_matrix[timelines-count][week.getNo()-1].getTlNo());
					        	datasource.deleteTimeTable(t);

					        	count++;
							} else {
								break;
							}
						}
					}

					datasource.close();

					// A full redraw recomputes merges after the rows are gone.
					drawTable(MainActivity.this);

					Widget widget = new Widget();
					widget.updateAllWidgets(MainActivity.this);
		        }
		    });

    	} else {

    		// Saves a new cell from the dialog values; no attendance or history is recorded in
    		// this branch.
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		if (subject_list_id.size() == 0) return;

					subject_list_selection_position = spinner.getSelectedItemPosition();

					TimeTable table = new TimeTable();
					table.setNo(timetable_no);
					table.setWeekNo(week.getNo());
					table.setTlNo(timeline.getNo());
					table.setSubId(subject_list_id.get(subject_list_selection_position));
					String room = ((EditText) dialog_layout.findViewById(R.id.timetable_room)).getText().toString();
					table.setRoom(room);
					String teacher = ((EditText) dialog_layout.findViewById(R.id.timetable_teacher)).getText().toString();
					table.setTeacher(teacher);
					String memo = ((EditText) dialog_layout.findViewById(R.id.timetable_memo)).getText().toString();
					table.setMemo(memo);

					TimeTableDataSource datasource = new TimeTableDataSource(context);
					datasource.open();

					TimeLineDataSource datasource_tl = new TimeLineDataSource(context);
					datasource_tl.open();
					List<TimeLine> list_timeline = datasource_tl.getAllTimeLines(timetable_no);

					int timelines=0;
					for (; timelines<list_timeline.size(); timelines++) {
						if (list_timeline.get(timelines).getNo() == timeline.getNo()) break;
					}
					datasource_tl.close();

					int count=0;

					if (table_matrix[timelines][week.getNo()-1] == null) {
						datasource.createTimeTable(table);
					} else
					if (table_matrix[timelines][week.getNo()-1].getNo() > 0){
						while (true) {
							if ((timelines-count < 0) || (table_matrix[timelines-count][week.getNo()-1] == null) || !(table_matrix[timelines-count][week.getNo()-1].getNo() > 0)) break;

							if (matchCell(timelines, timelines-count, week.getNo()-1)) {

								table.setTlNo(table_matrix[timelines-count][week.getNo()-1].getTlNo());
								datasource.createTimeTable(table);

								count++;
							} else {
								break;
							}
						}
					} else {
						datasource.createTimeTable(table);
					}

					// Same choice between a full redraw and a single-view redraw as in the
					// filled-slot OK handler.
					if (datasource.findSubject(table.getSubId(), timetable_no) > 1) {
						drawTable(MainActivity.this);
					} else {
						updateNormalView(context, (LinearLayout) tv, timeline, week, table);
						table_matrix[timelines][week.getNo()-1] = table;
						table_matrix[timelines][week.getNo()-1].setNo(0);
					}

					datasource.close();

					Widget widget = new Widget();
					widget.updateAllWidgets(MainActivity.this);
	        	}
	    	});

    		((LinearLayout) dialog_layout.findViewById(R.id.button_layout1)).setVisibility(View.GONE);
			((LinearLayout) dialog_layout.findViewById(R.id.button_layout2)).setVisibility(View.GONE);
			((Button) dialog_layout.findViewById(R.id.show_hist)).setVisibility(View.GONE);

    	}

		// Divide is offered only for an unlocked run. It rewrites each row of the run with the
		// dialog values and pads the memo with no - 1 spaces, so the rows stop matching in
		// matchCell and are drawn as separate cells. For a run with no 1, 2 and 3, the memos
		// become memo, memo + " " and memo + "  ".
		if ((!flag_locktable) && (table_matrix[timelines][week.getNo()-1] != null) && (table_matrix[timelines][week.getNo()-1].getNo() > 0)){
			builder.setNeutralButton(getString(R.string.divide), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		if (subject_list_id.size() == 0) return;

					subject_list_selection_position = spinner.getSelectedItemPosition();

					//更新処理
					TimeTable table = new TimeTable();
					table.setNo(timetable_no);
					table.setWeekNo(week.getNo());
					table.setTlNo(timeline.getNo());
					table.setSubId(subject_list_id.get(subject_list_selection_position));
					String room = ((EditText) dialog_layout.findViewById(R.id.timetable_room)).getText().toString();
					table.setRoom(room);
					String teacher = ((EditText) dialog_layout.findViewById(R.id.timetable_teacher)).getText().toString();
					table.setTeacher(teacher);
					// memo is read here but applied per row inside the loop, with that row's
					// padding.
					String memo = ((EditText) dialog_layout.findViewById(R.id.timetable_memo)).getText().toString();

					TimeTableDataSource datasource = new TimeTableDataSource(context);
					datasource.open();

					TimeLineDataSource datasource_tl = new TimeLineDataSource(context);
					datasource_tl.open();
					List<TimeLine> list_timeline = datasource_tl.getAllTimeLines(timetable_no);

					int timelines=0;
					for (; timelines<list_timeline.size(); timelines++) {
						if (list_timeline.get(timelines).getNo() == timeline.getNo()) break;
					}
					datasource_tl.close();

					int count=0;

					if ((table_matrix[timelines][week.getNo()-1] != null) && (table_matrix[timelines][week.getNo()-1].getNo() > 0)) {

						while (true) {
							if ((timelines-count < 0) || (table_matrix[timelines-count][week.getNo()-1] == null) || !(table_matrix[timelines-count][week.getNo()-1].getNo() > 0)) break;

							if (matchCell(timelines, timelines-count, week.getNo()-1)) {
								table.setTlNo(table_matrix[timelines-count][week.getNo()-1].getTlNo());
								//同一セルマッチ時のみメモ書き替え
								String str="";
								for (int i=1; i<table_matrix[timelines-count][week.getNo()-1].getNo(); i++) str+=" ";
								table.setMemo(memo + str);
								datasource.createTimeTable(table);
								count++;
							} else {
								break;
							}

						}
					}

					// The redraw splits the run now that the memos differ.
					drawTable(MainActivity.this);

					datasource.close();
	        	}
	    	});
		}

    	// dialog_win is kept so that the spinner, gear icon and history handlers can dismiss this
    	// dialog.
    	AlertDialog alert = builder.create();
    	dialog_win=new MyDialog(alert);
		dialog_win.show();
	}


	/**
	 * Two slots match when subject id, room, teacher and memo are all equal. Both matrix entries
	 * must be non-null, which every caller checks before calling.
	 */
	private Boolean matchCell(int timelines1, int timelines2, int weeks) {
		if ((table_matrix[timelines1][weeks].getSubId() == table_matrix[timelines2][weeks].getSubId())
			&& (table_matrix[timelines1][weeks].getRoom().equals(table_matrix[timelines2][weeks].getRoom()))
			&& (table_matrix[timelines1][weeks].getTeacher().equals(table_matrix[timelines2][weeks].getTeacher()))
			&& (table_matrix[timelines1][weeks].getMemo().equals(table_matrix[timelines2][weeks].getMemo()))
		) return true;
		return false;
	}


    /**
     * Counter buttons for the open dialog: up adds 1 to the shown total. The single public View
     * parameter is the signature Android uses for click handlers named in layout XML.
     */
    public void onClick_presence_up(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.presence);
		int cnt = Integer.valueOf(txt.getText().toString());
		cnt++;
		txt.setText(String.valueOf(cnt));
	}

	/**
	 * Down subtracts 1 but never goes below 0; at 0 the text is left untouched.
	 */
	public void onClick_presence_down(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.presence);
		int cnt = Integer.valueOf(txt.getText().toString());
		if (cnt>0) {
			cnt--;
			txt.setText(String.valueOf(cnt));
		}
	}

	/**
	 * Same up and down pair as presence, applied to the absent counter.
	 */
	public void onClick_absent_up(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.absent);
		int cnt = Integer.valueOf(txt.getText().toString());
		cnt++;
		txt.setText(String.valueOf(cnt));
	}

	public void onClick_absent_down(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.absent);
		int cnt = Integer.valueOf(txt.getText().toString());
		if (cnt>0) {
			cnt--;
			txt.setText(String.valueOf(cnt));
		}
	}

	/**
	 * Same pair for the late counter.
	 */
	public void onClick_late_up(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.late);
		int cnt = Integer.valueOf(txt.getText().toString());
		cnt++;
		txt.setText(String.valueOf(cnt));
	}

	public void onClick_late_down(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.late);
		int cnt = Integer.valueOf(txt.getText().toString());
		if (cnt>0) {
			cnt--;
			txt.setText(String.valueOf(cnt));
		}
	}

	/**
	 * Same pair for the no-class counter.
	 */
	public void onClick_noclass_up(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.noclass);
		int cnt = Integer.valueOf(txt.getText().toString());
		cnt++;
		txt.setText(String.valueOf(cnt));
	}

	public void onClick_noclass_down(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.noclass);
		int cnt = Integer.valueOf(txt.getText().toString());
		if (cnt>0) {
			cnt--;
			txt.setText(String.valueOf(cnt));
		}
	}

	/**
	 * Same pair for the early counter.
	 */
	public void onClick_early_up(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.early);
		int cnt = Integer.valueOf(txt.getText().toString());
		cnt++;
		txt.setText(String.valueOf(cnt));
	}

	public void onClick_early_down(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.early);
		int cnt = Integer.valueOf(txt.getText().toString());
		if (cnt>0) {
			cnt--;
			txt.setText(String.valueOf(cnt));
		}
	}

	/**
	 * Same pair for the authorized counter.
	 */
	public void onClick_authorized_up(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.authorized);
		int cnt = Integer.valueOf(txt.getText().toString());
		cnt++;
		txt.setText(String.valueOf(cnt));
	}

	public void onClick_authorized_down(View v) {
		TextView txt = (TextView) dialog_layout.findViewById(R.id.authorized);
		int cnt = Integer.valueOf(txt.getText().toString());
		if (cnt>0) {
			cnt--;
			txt.setText(String.valueOf(cnt));
		}
	}

	/**
	 * Closes the dialog and opens HistoryListActivity for select_subject in the current table; the
	 * id goes under the extra key "subjet_id".
	 */
	public void onClick_show_hist(View v) {
		dialog_win.dismiss();

		Intent intent = new Intent(this, HistoryListActivity.class);
		intent.putExtra("timetable_no", timetable_no);
		intent.putExtra("subjet_id", select_subject.getId());
		intent.putExtra("subject_name", select_subject.getName());
		startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
	}

	/**
	 * Clears the three text fields, shows the subject's defaults as hints and loads its attendance
	 * totals into the counters. It then puts the cell's own room, teacher and memo in the fields
	 * where they are non-empty. With subject null, only the clearing and the cell values apply.
	 */
	private void drawDetail(Subject subject, TimeTable table) {
		((EditText) dialog_layout.findViewById(R.id.timetable_room)).setText("");
    	((EditText) dialog_layout.findViewById(R.id.timetable_teacher)).setText("");
    	((EditText) dialog_layout.findViewById(R.id.timetable_memo)).setText("");
    	if (subject != null) {
    		((EditText) dialog_layout.findViewById(R.id.timetable_room)).setHint(subject.getRoom());
        	((EditText) dialog_layout.findViewById(R.id.timetable_teacher)).setHint(subject.getTeacher());
        	((EditText) dialog_layout.findViewById(R.id.timetable_memo)).setHint(subject.getMemo());

        	AbsentDataSource datasource_abs = new AbsentDataSource(MainActivity.this);
    		datasource_abs.open();

    		Absent absent = datasource_abs.getAbsentInfo(absent_group_id, subject.getId());
    		if (absent == null) {
    			TableNoDataSource datasource_tbln = new TableNoDataSource(MainActivity.this);
    			datasource_tbln.open();
    			TableNo t = datasource_tbln.getTableNo(timetable_no);
    			datasource_tbln.close();

    			absent = datasource_abs.getAbsentInfo2(MainActivity.this, t, subject.getId());
    		}

    		// Without a record, the counters keep whatever text they already had, from the layout
    		// or from an earlier subject.
    		if (absent !=null) {
        		((TextView) dialog_layout.findViewById(R.id.presence)).setText(String.valueOf(absent.getPresence()));
            	((TextView) dialog_layout.findViewById(R.id.absent)).setText(String.valueOf(absent.getAbsent()));
            	((TextView) dialog_layout.findViewById(R.id.late)).setText(String.valueOf(absent.getLate()));
            	((TextView) dialog_layout.findViewById(R.id.noclass)).setText(String.valueOf(absent.getNoClass()));
            	((TextView) dialog_layout.findViewById(R.id.early)).setText(String.valueOf(absent.getEarly()));
            	((TextView) dialog_layout.findViewById(R.id.authorized)).setText(String.valueOf(absent.getAuthorized()));
    		}

    		datasource_abs.close();

    	}

    	if (table != null) {
    		// Empty cell values leave the field blank, so the subject's hint shows through.
    		if (table.getRoom().length() > 0) {
    			((EditText) dialog_layout.findViewById(R.id.timetable_room)).setText(table.getRoom());
    		}

    		if (table.getTeacher().length() > 0) {
    			((EditText) dialog_layout.findViewById(R.id.timetable_teacher)).setText(table.getTeacher());
    		}

    		if (table.getMemo().length() > 0) {
    			((EditText) dialog_layout.findViewById(R.id.timetable_memo)).setText(table.getMemo());
    		}
    	}
	}

	/**
	 * available 1 shows the day's header and column; any other value hides both, and GONE also
	 * removes the space they take.
	 */
	private void setColumnVisibility(Week week, int head_id, int main_id) {
		if (week.getAvailable() == 1) {
			((TextView) findViewById(head_id)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(main_id)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(head_id)).setVisibility(View.GONE);
			((LinearLayout) findViewById(main_id)).setVisibility(View.GONE);
		}
	}

	//Menu
	public void onClickWeek(View v) {
      	Intent intent = new Intent(MainActivity.this, SettingWeekActivity.class);
      	startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
	}
	public void onClickTimeLine(View v) {
      	Intent intent = new Intent(MainActivity.this, SettingTimeLineActivity.class);
      	startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
	}
	public void onClickSubject(View v) {
      	Intent intent = new Intent(MainActivity.this, SettingSubjectActivity.class);
      	startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
	}

	/**
	 * Only RESULT_OK results act, and any pending copy is dropped. The action extra picks the
	 * refresh. Action 1 redraws; 2, 3 and 9 rebuild the spinner and redraw unless setSpinner
	 * already did; 8 does the same after resetting the subject position; 10 reopens the last
	 * cell's dialog with the returned subject_id.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// This also arms the Back timer below Honeycomb, so the first Back after returning
			// does not show the long-press toast.
			setFinishFlag();

            copy_timetable = null;

            Bundle extras = data.getExtras();
            int i = extras.getInt("action", -1);

        	switch (i) {
        		case 1:
        			restart();
        			break;
        		case 2:
        		case 3:
        		case 9:
					if (!setSpinner()) restart();
					break;
        		case 8:
        			subject_list_selection_position = 0;
					if (!setSpinner()) restart();
        			break;
        		case 10:
        			int subject_id = extras.getInt("subject_id", -1);
        			showNormalDialog(this, org_tv, org_row, org_col, org_tl, org_week, subject_id);
        			break;
        		default:
        	}
        }
	}

	/**
	 * Redraws the grid and refreshes widgets through Widget.
	 */
	private void restart() {
		drawTable(this);

		Widget widget = new Widget();
		widget.updateAllWidgets(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Shows exactly one of Lock and Unlock, namely the one that changes the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//ReadOnly
		if (!MyPref.isLockTable(this)) {
			menu.findItem(R.id.menu_lock).setVisible(true);
			menu.findItem(R.id.menu_unlock).setVisible(false);
		} else {
			menu.findItem(R.id.menu_lock).setVisible(false);
			menu.findItem(R.id.menu_unlock).setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lock and unlock only change the MyPref flag. The grid is not redrawn; long press, the
		// dialog and its buttons read the flag when used.
		switch (item.getItemId()) {
			case R.id.menu_lock:
				MyPref.lockTable(this,true);
				return true;
			case R.id.menu_week:
        		startActivityForResult(new Intent(MainActivity.this, SettingWeekActivity.class), MyAction.ACTIVITY_CREATE);
        		return true;
        	case R.id.menu_timeline:
        		startActivityForResult(new Intent(MainActivity.this, SettingTimeLineActivity.class), MyAction.ACTIVITY_CREATE);
        		return true;
		case R.id.menu_twitter:
			startActivityForResult(new Intent(MainActivity.this, SettingTwitterActivity.class), MyAction.ACTIVITY_CREATE);
			return true;
        	case R.id.menu_unlock:
        		MyPref.lockTable(this,false);
        		return true;
        	case R.id.menu_backup:
        		startActivityForResult(new Intent(MainActivity.this, BackupActivity.class), MyAction.ACTIVITY_CREATE);
        		return true;
        	case R.id.menu_help:
        		startActivityForResult(new Intent(MainActivity.this, IntroductionActivity.class), MyAction.ACTIVITY_CREATE);
        		return true;
			case R.id.about:
				VersionUp aboutbox=new VersionUp();
				aboutbox.show_about(MainActivity.this);
				return true;
			default:
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Long-pressing Back closes the activity, which on older devices is the route left once
		// short presses are consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    finish();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Below Honeycomb, a Back release is consumed. When finish_flag is false it shows a toast
		// asking for a long press, and each release restarts the three second window.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				if (!finish_flag) {
					Toast.makeText(this, "終了は長押ししてください", Toast.LENGTH_SHORT).show();
				}
				setFinishFlag();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Restarts the window from the beginning if it is already running. It does nothing on
	 * Honeycomb and later, where keyEventTimer is never created.
	 */
	private void setFinishFlag() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			finish_flag=true;
			keyEventTimer.cancel();
			keyEventTimer.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes the activity and calls Widget.updateAllTimers; returning false reports the
	    // key as not handled.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	       	finish();

            Widget widget = new Widget();
            widget.updateAllTimers(this);
	    }
		return false;

	}

	/**
	 * Converts Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to the numbering compared with
	 * week.getNo(), Monday 1 to Sunday 7. For example, Sunday 1 gives 7 and Wednesday 4 gives 3;
	 * any value outside 1..7 gives 0.
	 */
	public int getMyWeek(int old) {
		int new_val=0;

		switch (old) {
			case 1:
				new_val = 7;
				break;
			case 2:
				new_val = 1;
				break;
			case 3:
				new_val = 2;
				break;
			case 4:
				new_val = 3;
				break;
			case 5:
				new_val = 4;
				break;
			case 6:
				new_val = 5;
				break;
			case 7:
				new_val = 6;
				break;
			default:
		}

		return new_val;
	}
}
