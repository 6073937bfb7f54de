/*
 * Shows a dialog for editing one timetable cell and its attendance counts, saves the result, then
 * refreshes every widget and closes. onCreate reads the table number, period id, week id and span
 * from the launching Intent. It looks up the table, period and weekday, then hands them to
 * showNormalDialog; a missing id or an unknown table refreshes the widgets and closes at once. The
 * inflated dialog layout is kept in a field that drawDetail and the counter click handlers all
 * reach through, and the spinner position is kept in a field shared with the listeners. On OK the
 * cell is written for each period it spans, a History row records how the counts changed, Tweet
 * may be called for a change made on today's weekday, and the stored counts are replaced by the
 * shown ones.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import jp.melvono.hiron.TimeTableUniv.util.MyPref;
import jp.melvono.hiron.TimeTableUniv.util.MyWeek;
import jp.melvono.hiron.TimeTableUniv.util.Tweet;

/**
 * The activity exists only to host the dialog: every exit path, whether early return, OK or
 * CANCEL, ends in finish(), and every path except CANCEL also refreshes the widgets.
 */
public class WidgetActivity extends Activity {

	/**
	 * Set once by showNormalDialog. drawDetail and the twelve counter handlers find their views
	 * through it, so none of them may run before the dialog is built.
	 */
	View dialogLayout;
	/**
	 * A field rather than a local so the anonymous listeners can read and reassign it. It holds
	 * the list index of the subject loaded for the cell (0 when none matches) until OK stores the
	 * spinner's current position in it.
	 */
	int subjectListSelectionPosition=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.widget_dialog);
		Intent intent = getIntent();
		// -1 marks a missing extra; the three ids below are checked against it, cell_count is not.
		int no = intent.getIntExtra("timetable_no", -1);
		int tlId = intent.getIntExtra("timeline_id", -1);
		int cellCount = intent.getIntExtra("cell_count", -1);
		int weekId = intent.getIntExtra("week_id", -1);
		
		// Any missing id refreshes the widgets and closes without showing a dialog.
		if (no<0) {
			new Widget().updateAllWidgets(WidgetActivity.this);
			WidgetActivity.this.finish();
			return;	
		}
		if (tlId<0) {
			new Widget().updateAllWidgets(WidgetActivity.this);
			WidgetActivity.this.finish();
			return;	
		}
		if (weekId<0) {
			new Widget().updateAllWidgets(WidgetActivity.this);
			WidgetActivity.this.finish();
			return;	
		}
		
		// The table row is fetched only to confirm it exists and to get its attendance group id.
		TableNoDataSource tdsNo = new TableNoDataSource(WidgetActivity.this);
		tdsNo.open();
		TableNo tNo = tdsNo.getTableNo(no);
		tdsNo.close();
		
		if (tNo==null) {
			new Widget().updateAllWidgets(WidgetActivity.this);
			WidgetActivity.this.finish();
			return;	
		}
		// Selects the attendance group used for every Absent lookup and for any new Absent row
		// made on OK.
		int absentId = tNo.getAbsentId();
		
		TimeLineDataSource tldsTl = new TimeLineDataSource(WidgetActivity.this);
		tldsTl.open();
		TimeLine timeLine = tldsTl.getTimeLine(tlId);
		tldsTl.close();
		
		WeekDataSource wdsWeek = new WeekDataSource(this);
		wdsWeek.open();
		Week cellWeek = wdsWeek.getWeek(weekId);
		wdsWeek.close();
		
		// Everything else happens in the dialog callbacks; onCreate returns right after the dialog
		// is shown.
		showNormalDialog(WidgetActivity.this, timeLine, cellWeek, no, absentId, cellCount);
	  }
	
	//////////////////////////////////////////////////
	// 表示ダイアログ
	private void showNormalDialog(final Context context, final TimeLine timeLine, final Week week, final int no, final int absentId, final int cellCount){
 
		// レイアウトファイルを読み込み
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		ViewGroup layoutRoot = (ViewGroup) findViewById(R.id.timetable_dialog);
		// layoutRoot only supplies layout parameters: with attachToRoot false the view is not
		// added to it, and setView below makes the dialog its parent.
		dialogLayout = layoutInflater.inflate(R.layout.timetable_dialog, layoutRoot, false);
 
		// ダイアログを作成する
		AlertDialog.Builder m_alertBuilder = new AlertDialog.Builder(context,R.style.DialogCustomTheme);
		m_alertBuilder.setView(dialogLayout);
		// Back cannot dismiss the dialog, so the activity is finished only by the OK or CANCEL
		// handlers.
		m_alertBuilder.setCancelable(false);

		MyWeek myweek = new MyWeek();
		// Week numbers are 1-based while getWeekName takes a 0-based index, hence the -1.
		String weekStr = myweek.getWeekName(context, week.getNo()-1) + " ";
		String title = weekStr +timeLine.getName();
		
		// For a cell spanning several periods, the title runs from this period to the last one
		// covered. For example, with cellCount=3 and this period at index 2, the end name comes from
		// tlList[4]. cell_count must not run past the end of the period list.
		if ( cellCount > 1) {
			TimeLineDataSource tldsTimeLine = new TimeLineDataSource(context);
			tldsTimeLine.open();
			List<TimeLine> tlList = tldsTimeLine.getAllTimeLines(no);
			tldsTimeLine.close();
			int index = 0;
			for (int i=0; i<tlList.size(); i++) {
				if (tlList.get(i).getId() == timeLine.getId()) {
					index = i;
					break;
				}					
			}
			title += "〜"+tlList.get(index+cellCount-1).getName();
		}	

		m_alertBuilder.setTitle(title);
 
		//タイテーブルのデータ取得
		TimeTableDataSource ttds2 = new TimeTableDataSource(context);
		ttds2.open();
		// The cell is found by period number, week number and table number; a null result means
		// the cell holds no entry yet, and drawDetail and the loop below both allow for it.
		final TimeTable timeTable =  ttds2.findTimeTable(timeLine.getNo(), week.getNo(), no);
		ttds2.close();
	
		//科目のデータ取得
		SubjectDataSource sds = new SubjectDataSource(context);
		sds.open();
		Subject subject = null;
		// Each map supplies "name" and "id"; list and subjectListId are filled in step, so a
		// spinner position indexes both the shown name and the subject id.
		List<HashMap<String,String> > subjectList = sds.getSubjectList();
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Integer> subjectListId = new ArrayList<Integer>();
		for(int i = 0; i < subjectList.size(); ++i){
			final HashMap<String,String> map = subjectList.get(i);
			list.add(map.get("name"));
			subjectListId.add(Integer.parseInt(map.get("id")));
			if (timeTable != null) {
				if (timeTable.getSubId() == Integer.parseInt( map.get("id"))) {
					// Remembers where the cell's saved subject sits so the spinner can start there
					// and the listener can tell a real change.
					subjectListSelectionPosition = i;
					subject = sds.getSubjectInfo(timeTable.getSubId());
				}
			}
		}
		// With no saved cell, or a saved subject missing from the list, the subject at the current
		// position (index 0) is shown instead. An empty list leaves subject null, so drawDetail
		// fills in only the timetable fields.
		if (subject==null && subjectListId.size() > 0)
			subject = sds.getSubjectInfo(subjectListId.get(subjectListSelectionPosition));
		sds.close();
		
		// Fills room, teacher, memo and the counters before the dialog is shown.
		drawDetail(subject, timeTable, absentId);
		
		// リスト生成
		final ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(context, R.layout.spinner_button, list);
	 
		// ドロップダウンのレイアウトを指定
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 
		// アダプターを設定
		final Spinner spinner = (Spinner) dialogLayout.findViewById(R.id.timetable_subject);
		spinner.setAdapter(adapter);
		spinner.setSelection(subjectListSelectionPosition);
		// Choosing a subject reloads its hints and stored counts through drawDetail, which also
		// clears any room, teacher and memo text typed so far.
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SubjectDataSource sds = new SubjectDataSource(context);
				sds.open();
				Subject subject = sds.getSubjectInfo(subjectListId.get(position));
				sds.close();
				
				//出席情報の表示
				drawDetail(subject, timeTable, absentId);
				// Compared with the position loaded for the cell, which this listener never
				// updates: after a change away, the two button rows stay hidden even if the
				// original subject is picked again.
				if (subjectListSelectionPosition != position)
				{
					((LinearLayout)dialogLayout.findViewById(R.id.button_layout1)).setVisibility(View.GONE);
					((LinearLayout)dialogLayout.findViewById(R.id.button_layout2)).setVisibility(View.GONE);
				}
			}
	 
			@Override	
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// OKボタン
		m_alertBuilder.setPositiveButton("OK",
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing is saved when no subject exists; the screen closes as on CANCEL.
					if (subjectListId.size() == 0) {
						WidgetActivity.this.finish();
						return;
					}
					// Stored in the field so the cell row and the attendance lookup below both use
					// the spinner's final choice.
					subjectListSelectionPosition = spinner.getSelectedItemPosition();
					
					TimeTable tt = new TimeTable();
					tt.setNo(no);
					tt.setWeekNo(week.getNo());
					tt.setTlNo(timeLine.getNo());
					tt.setSubId(subjectListId.get(subjectListSelectionPosition));
					String room = ((EditText)dialogLayout.findViewById(R.id.timetable_room)).getText().toString();
					tt.setRoom(room);
					String teacher = ((EditText)dialogLayout.findViewById(R.id.timetable_teacher)).getText().toString();
					tt.setTeacher(teacher);
					String memo = ((EditText)dialogLayout.findViewById(R.id.timetable_memo)).getText().toString();
					tt.setMemo(memo);
					
					//コマ追加
					TimeTableDataSource ttds = new TimeTableDataSource(context);
					ttds.open();
					// ttds stays open through the span loop and is closed only after the
					// attendance update, together with sds and ads.
					ttds.createTimeTable(tt);
					
					//連続する場合用にコマ追加
					if ( cellCount > 1) {
						TimeLineDataSource tldsTimeLine = new TimeLineDataSource(context);
						tldsTimeLine.open();
						List<TimeLine> tlList = tldsTimeLine.getAllTimeLines(no);
						tldsTimeLine.close();
						int index = 0;
						for (int i=0; i<tlList.size(); i++) {
							if (tlList.get(i).getId() == timeLine.getId()) {
								index = i;
								break;
							}
						}
						// The same TimeTable object is reused and only the period changes, so each
						// following period gets the same subject, room, teacher and memo. With
						// cellCount=3, periods index+1 and index+2 are written.
						for (int i=1; i<cellCount; i++) {
							tt.setTlNo(tlList.get(index+i).getNo());
							ttds.createTimeTable(tt);
						}
					}
					SubjectDataSource sds = new SubjectDataSource(context);
					sds.open();
					// sds is left open here and closed at the end of the handler.
					Subject sInfo = sds.getSubjectInfo(subjectListId.get(subjectListSelectionPosition));
					
					//出席数の保存
					AbsentDataSource ads = new AbsentDataSource(context);
					ads.open();
					// May be null when this subject has no counts yet in this group; the branches
					// below handle both cases.
					Absent ai = ads.getAbsentInfo(absentId, sInfo.getId());
					// The six counters are read as the absolute totals now on screen.
					int presence = Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.presence)).getText().toString());
					int absent = Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.absent)).getText().toString());
					int late = Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.late)).getText().toString());
					int noclass = Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.noclass)).getText().toString());
					int early = Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.early)).getText().toString());
					int authorized = Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.authorized)).getText().toString());
					
					Calendar calendar = Calendar.getInstance();
					// DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting 2 gives Monday=0 to
					// Saturday=5 and Sunday=-1, which the next line turns into 6. The weekname
					// array is therefore indexed Monday first.
					int dw = calendar.get(Calendar.DAY_OF_WEEK)-2;
					if (dw<0) dw += 7;
					String []weekNames = context.getResources().getStringArray(R.array.weekname);
					String dow = weekNames[dw];
					// Turns the totals into changes since the stored record. For example, stored
					// presence 4 and shown 5 gives 1. With no stored record the totals themselves
					// count as the change.
					if ( ai != null ) {
						presence -= ai.getPresence();
						absent -= ai.getAbsent();
						late -= ai.getLate();
						noclass -= ai.getNoClass();
						early -= ai.getEarly();
						authorized -= ai.getAuthorized();
					}
					HistoryDataSource hds = new HistoryDataSource(context);
					hds.open();
					History history = new History();
					// Calendar.MONTH is 0-based, hence +1; month and day are zero-padded to two
					// digits and the weekday name follows in parentheses.
					String dateStr = String.format("%d/%02d/%02d(%s)", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE),dow);
					history.setDate(dateStr);
					history.setNo(no);
					MyWeek myweek = new MyWeek();
					// The weekday and period names are joined with no separator, unlike the dialog
					// title, which puts a space between them.
					String weekTl = myweek.getWeekName(context, week.getNo()-1) + timeLine.getName();
					history.setWeekTl(weekTl);
					history.setTlNo(timeLine.getNo());
					history.setSubId(sInfo.getId());
					history.setPresence(presence);
					history.setAbsent(absent);
					history.setLate(late);
					history.setNoClass(noclass);
					history.setEarly(early);
					history.setAuthorized(authorized);
					hds.createHistory(history);
					hds.close();

					MainActivity mainActivity = new MainActivity();
					// Reporting happens only when the edited cell's week number matches the number
					// MainActivity.getMyWeek gives for the current day.
					int today = mainActivity.getMyWeek(calendar.get(Calendar.DAY_OF_WEEK));
					
					if (today==week.getNo()) {
						//出席報告ツイート
						try
						{
						// The first matching branch wins, and each needs both its preference and
						// an exact pattern of changes, passing kind 1 to 6. Late and early also
						// accept a presence change of 1, and authorized accepts an absent change
						// of 1. Any other mix, such as presence rising by 2, sends nothing.
						if (MyPref.getTweetPresence(context)
								&& presence==1 && absent==0 && late==0 && noclass==0 && early==0 && authorized==0)
							new Tweet().tweet(context, sInfo.getName(), 1);
						else if ( MyPref.getTweetAbsent(context)
								&& presence==0 && absent==1 && late==0 && noclass==0 && early==0 && authorized==0)
							new Tweet().tweet(context, sInfo.getName(), 2);
						else if ( MyPref.getTweetLate(context)
								&& (presence==0 || presence==1) && absent==0 && late==1 && noclass==0 && early==0 && authorized==0)
							new Tweet().tweet(context, sInfo.getName(), 3);
						else if ( MyPref.getTweetNoClass(context)
								&& presence==0 && absent==0 && late==0 && noclass==1 && early==0 && authorized==0)
							new Tweet().tweet(context, sInfo.getName(), 4);
						else if ( MyPref.getTweetEarly(context)
								&& (presence==0 || presence==1)  &&absent==0 && late==0 && noclass==0 && early==1 && authorized==0)
							new Tweet().tweet(context, sInfo.getName(), 5);
						else if ( MyPref.getTweetAuthorized(context)
								&& presence==0 && (absent==0 || absent==1) && late==0 && noclass==0 && early==0 && authorized==1)
							new Tweet().tweet(context, sInfo.getName(), 6);
						}
						catch(Exception e)
						{
							// A failure here only shows a message; saving the counts continues
							// below.
							Toast.makeText(context, getString(R.string.failed_tweet), Toast.LENGTH_LONG).show();
						}
					}
					// With no stored record, one is created for this group and subject, and the
					// returned row is updated below.
					if (ai == null)
					{
						Absent absent1 = new Absent();
						absent1.setAbsentGroupId(absentId);
						absent1.setSubjectId(sInfo.getId());
						ai = ads.createAbsent(absent1);
					}
					// Read from the views again because the local counters now hold the changes,
					// not the totals.
					ai.setPresence(Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.presence)).getText().toString()));
					ai.setAbsent(Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.absent)).getText().toString()));
					ai.setLate(Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.late)).getText().toString()));
					ai.setNoClass(Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.noclass)).getText().toString()));
					ai.setEarly(Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.early)).getText().toString()));
					ai.setAuthorized(Integer.valueOf(((TextView)dialogLayout.findViewById(R.id.authorized)).getText().toString()));
					ads.updateAbsent(ai);
					ttds.close();
					sds.close();
					ads.close();
					
					// Widgets are redrawn from the saved data before the activity closes.
					new Widget().updateAllWidgets(context);
					WidgetActivity.this.finish();	
					return;
				}
			});
		// CANCELボタン
		m_alertBuilder.setNegativeButton("CANCEL",
			new DialogInterface.OnClickListener(){
				// Closes without writing anything, so counter and text changes made in the dialog
				// are dropped.
				public void onClick(DialogInterface dialog, int which) {
					WidgetActivity.this.finish();
					return;
				}
			});

		// 表示
		final AlertDialog alertDialog = m_alertBuilder.create();
		alertDialog.show();
	}
 
	//////////////////////////////////////////
	//出席数の変更
	public void onClick_presence_up(View v)
	{
		// Each up handler adds 1 to the number shown, with no upper limit; nothing is stored until
		// OK.
		TextView tv = (TextView)dialogLayout.findViewById(R.id.presence);
		int value = Integer.valueOf(tv.getText().toString());
		tv.setText(String.valueOf(value+1));
	}
	/**
	 * Each down handler lowers the number by 1 but never below 0: a value of 0 is left unchanged.
	 */
	public void onClick_presence_down(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.presence);
		int value = Integer.valueOf(tv.getText().toString());
		if (value>0) {
			value -= 1;
			tv.setText(String.valueOf(value));
		}
	}
	public void onClick_absent_up(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.absent);
		int value = Integer.valueOf(tv.getText().toString());
		tv.setText(String.valueOf(value+1));
	}
	public void onClick_absent_down(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.absent);
		int value = Integer.valueOf(tv.getText().toString());
		if (value>0) {
			value -= 1;
			tv.setText(String.valueOf(value));
		}
	}
	public void onClick_late_up(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.late);
		int value = Integer.valueOf(tv.getText().toString());
		tv.setText(String.valueOf(value+1));
	}
	public void onClick_late_down(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.late);
		int value = Integer.valueOf(tv.getText().toString());
		if (value>0) {
			value -= 1;
			tv.setText(String.valueOf(value));
		}
	}
	public void onClick_noclass_up(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.noclass);
		int value = Integer.valueOf(tv.getText().toString());
		tv.setText(String.valueOf(value+1));
	}
	public void onClick_noclass_down(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.noclass);
		int value = Integer.valueOf(tv.getText().toString());
		if (value>0) {
			value -= 1;
			tv.setText(String.valueOf(value));
		}
	}
	public void onClick_early_up(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.early);
		int value = Integer.valueOf(tv.getText().toString());
		tv.setText(String.valueOf(value+1));
	}
	public void onClick_early_down(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.early);
		int value = Integer.valueOf(tv.getText().toString());
		if (value>0) {
			value -= 1;
			tv.setText(String.valueOf(value));
		}
	}
	
	
	public void onClick_authorized_up(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.authorized);
		int value = Integer.valueOf(tv.getText().toString());
		tv.setText(String.valueOf(value+1));
	}
	public void onClick_authorized_down(View v)
	{
		TextView tv = (TextView)dialogLayout.findViewById(R.id.authorized);
		int value = Integer.valueOf(tv.getText().toString());
		if (value>0) {
			value -= 1;
			tv.setText(String.valueOf(value));
		}
	}
	
	/**
	 * Resets the dialog for a subject and cell. Room, teacher and memo text is cleared, the
	 * subject's own values become hints, and the counters show the stored totals for this group
	 * and subject. Non-empty text saved in the cell then replaces the cleared text, whichever
	 * subject is selected.
	 */
	private void drawDetail(Subject subject, TimeTable timeTable, final int absentId)
	{
		((EditText)dialogLayout.findViewById(R.id.timetable_room)).setText("");
		((EditText)dialogLayout.findViewById(R.id.timetable_teacher)).setText("");
		((EditText)dialogLayout.findViewById(R.id.timetable_memo)).setText("");
		
		if (subject != null){
			((EditText)dialogLayout.findViewById(R.id.timetable_room))
					.setHint(subject.getRoom());
			((EditText)dialogLayout.findViewById(R.id.timetable_teacher))
					.setHint(subject.getTeacher());
			((EditText)dialogLayout.findViewById(R.id.timetable_memo))
					.setHint(subject.getMemo());
			//出席数表示
			AbsentDataSource ads = new AbsentDataSource(this);
			ads.open();
			Absent ai = ads.getAbsentInfo(absentId, subject.getId());
			// Without a stored record the counters are not reset and keep whatever they showed
			// before, such as another subject's totals.
			if (ai != null ) {
				((TextView)dialogLayout.findViewById(R.id.presence)).setText(String.valueOf(ai.getPresence()));
				((TextView)dialogLayout.findViewById(R.id.absent)).setText(String.valueOf(ai.getAbsent()));
				((TextView)dialogLayout.findViewById(R.id.late)).setText(String.valueOf(ai.getLate()));
				((TextView)dialogLayout.findViewById(R.id.noclass)).setText(String.valueOf(ai.getNoClass()));
				((TextView)dialogLayout.findViewById(R.id.early)).setText(String.valueOf(ai.getEarly()));
				((TextView)dialogLayout.findViewById(R.id.authorized)).setText(String.valueOf(ai.getAuthorized()));
			}
			ads.close();
		}
		// Only non-empty saved values are copied, so an empty saved field leaves the subject's
		// hint visible.
		if (timeTable != null) {
			if (timeTable.getRoom().length()>0) {
				((EditText)dialogLayout.findViewById(R.id.timetable_room)).setText(timeTable.getRoom());	
			}
			if (timeTable.getTeacher().length()>0) {
				((EditText)dialogLayout.findViewById(R.id.timetable_teacher)).setText(timeTable.getTeacher());
			}
			if (timeTable.getMemo().length()>0) {
				((EditText)dialogLayout.findViewById(R.id.timetable_memo)).setText(timeTable.getMemo());
			}
		}
	}
}
