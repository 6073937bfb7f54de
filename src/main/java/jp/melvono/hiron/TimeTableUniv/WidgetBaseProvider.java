/*
 * Builds the home-screen widget display for a stored timetable and pushes it to the
 * AppWidgetManager. drawWidgetContents lays out a weekly grid with one column per enabled weekday,
 * one cell per period and optional period labels. drawWidgetContents1 shows a single day, either
 * as rows built here or through a list adapter service. Both load the timetable record, weekdays,
 * periods, cells and subjects through data source objects opened and closed around their queries,
 * and read per-widget display switches from WidgetConfigure. Runs of identical consecutive cells
 * are merged into one taller cell chosen by getCellLayout, and each path ends in updateAppWidget,
 * directly or through noTimetable.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.TimeTableUniv.database.Absent;
import jp.melvono.hiron.TimeTableUniv.database.AbsentDataSource;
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

/**
 * ウィジェット更新共通クラス
 */
public class WidgetBaseProvider extends AppWidgetProvider {

	/**
	 * Renders the weekly grid of timetable_no into widget appWidgetId; pendingIntent is attached
	 * to the whole widget root so a tap anywhere outside per-cell handlers fires it.
	 */
	public void drawWidgetContents(Context context, AppWidgetManager appWidgetManager, int appWidgetId, 
			PendingIntent pendingIntent, int timetable_no, int timetable_count) {
		TableNo tableNo = null;
		// Any failure while loading the timetable record is swallowed and leaves tableNo null,
		// which the check below turns into the "no timetable" message.
		try{
			TableNoDataSource datasource2 = new TableNoDataSource(context);
			datasource2.open();
			tableNo = datasource2.getTableNo(timetable_no);
			datasource2.close();
		}catch(Exception e){}
		
		// 対象の時間割の曜日情報を取得
		WeekDataSource datasource = new WeekDataSource(context);
		datasource.open();
		// The order of this list decides the order columns are visited; each Week's getNo picks
		// its column through getColId.
		List<Week> weeks = datasource.getAllWeeks(timetable_no);
		datasource.close();
		
		int widget2 = R.layout.widget2;
		// The per-widget transparency setting swaps in the transparent variant of the outer
		// layout; the same switch is applied to the row and cell layouts further down.
		if(WidgetConfigure.dispWidgetTrans(context, appWidgetId)){widget2 = R.layout.widget2_trans;}
		// Get the layout for the App Widget
		RemoteViews views = new RemoteViews(context.getPackageName(), widget2);
		// いったんクリア
		views.removeAllViews(R.id.widget_row_base);
		// Queues removal of any children so the grid base and both label containers start empty
		// before children are added below.
		views.removeAllViews(R.id.timelineT);
		views.removeAllViews(R.id.timelineY);

		if(tableNo == null){
			// 時間割未設定
			noTimetable(context, appWidgetManager, appWidgetId, views);
			return;
		}

		// Unavailable days are hidden on the outer layout here, and the same column ids are hidden
		// again on the row layout views2 in the grid loop.
		for(int i=0; i<weeks.size(); i++){
			Week week = weeks.get(i);

			// 使わない曜日は非表示
			if(week.getAvailable() == 0){
				views.setViewVisibility(getColId(week.getNo()), View.GONE);
			}
		}
		
		// widget全体のクリック
		views.setOnClickPendingIntent(R.id.widget2, pendingIntent);
		// The title shows the timetable name only when the per-widget title setting is on;
		// otherwise the title view is collapsed.
		if(WidgetConfigure.dispWidgetTitle(context, appWidgetId)){
			// 時間割名表示
			if(tableNo != null){ views.setTextViewText(R.id.widget_title, tableNo.getName()); }
			views.setViewVisibility(R.id.widget_title, View.VISIBLE);
    	}else{
    		views.setViewVisibility(R.id.widget_title, View.GONE);
    	}
		
		// デフォルトサイズ
		int fontSize = 12;
		// Base text size is 12, or 10 on API levels above ICE_CREAM_SANDWICH_MR1; drawLine only
		// applies a size on those newer levels, so on older ones the layout's own size is used.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){fontSize = 10;}
		TimeLineDataSource datasource3 = new TimeLineDataSource(context);
		datasource3.open();
		List<TimeLine> timelines = datasource3.getAllTimeLines(timetable_no);
		datasource3.close();
		SubjectDataSource datasource4 = new SubjectDataSource(context);
		datasource4.open();
		TimeTableDataSource datasource6 = new TimeTableDataSource(context);
		// The subject and cell data sources stay open for the whole grid loop and are closed only
		// after the grid is attached.
		datasource6.open();
		// When dispClockTime is true, the horizontal Y column with times is used whatever
		// dispPeriodName is.
		Boolean dispPeriodName = WidgetConfigure.dispWidgetTimeline(context, appWidgetId);
        Boolean dispClockTime = WidgetConfigure.dispWidgetTime(context, appWidgetId);
        // Three label modes: clock times use the Y column (with names only if dispPeriodName is
        // also on), names alone use the T column, and with neither both label columns and
        // containers are hidden.
        if(dispClockTime){
        	views.setViewVisibility(R.id.colT, View.GONE); views.setViewVisibility(R.id.colY, View.VISIBLE);
        	views.setViewVisibility(R.id.timelineT, View.GONE); views.setViewVisibility(R.id.timelineY, View.VISIBLE);
        }else{
	        if(dispPeriodName){
	        	views.setViewVisibility(R.id.colT, View.VISIBLE); views.setViewVisibility(R.id.colY, View.GONE);
	        	views.setViewVisibility(R.id.timelineT, View.VISIBLE); views.setViewVisibility(R.id.timelineY, View.GONE);
	        }else{
	        	views.setViewVisibility(R.id.colT, View.GONE); views.setViewVisibility(R.id.colY, View.GONE);
	        	views.setViewVisibility(R.id.timelineT, View.GONE); views.setViewVisibility(R.id.timelineY, View.GONE);
	        }
        }

		int widget_row = R.layout.widget_row;
		int widget_plan = R.layout.widget_plan;
		if(WidgetConfigure.dispWidgetTrans(context, appWidgetId)){
			widget_row = R.layout.widget_trow;
			widget_plan = R.layout.widget_plan_trans;
		}
		// コマ列
		RemoteViews views2 = new RemoteViews(context.getPackageName(), widget_row);
		// Builds one label view per period, in the same order as the rows of the grid, so labels
		// line up with cells.
		for(int tline=0; tline<timelines.size(); tline++){
			RemoteViews views4 = new RemoteViews(context.getPackageName(), R.layout.widget_timeline);
			TimeLine t = timelines.get(tline);
			String name = t.getName();
			if(dispClockTime){
				// In the Y column, the period name appears only when dispPeriodName is also set.
				if(dispPeriodName){
					views4.setTextViewText(R.id.timeLine, name);
				}else{
					views4.setViewVisibility(R.id.timeLine, View.GONE);
				}
				// The time text is set only when a start time exists, e.g. start "9:00" and end
				// "10:30" give "9:00-" over "10:30"; an end time without a start shows no time at
				// all.
				if(t.getStartTime().length() > 0){
					String timeline = t.getStartTime() + "-";
					if(t.getEndTime().length() > 0){
						timeline += "\n" + t.getEndTime();
					}
					views4.setTextViewText(R.id.time, timeline);
				}
				views.addView(R.id.timelineY, views4);
			}else if(dispPeriodName){
				String timeform = "";
				// Stacks the period name vertically by putting a newline after every character but
				// the last, so "1限" becomes "1" over "限".
				for(int i=0; i<name.length()-1; i++){ timeform += name.substring(i,i+1) + "\n"; }
				views4.setTextViewText(R.id.timeLine, timeform + name.substring(name.length()-1, name.length()));
				views.addView(R.id.timelineT, views4);
			}
		}

		for(int col=0; col<weeks.size(); col++){
			Week week = weeks.get(col);

			// 使わない曜日は非表示
			if(week.getAvailable() == 0){
				// Skipping the day here means no cells are added for it, so only enabled days
				// consume data lookups.
				views2.setViewVisibility(getColId(week.getNo()), View.GONE);
				continue;
			}

			// 時間割の各コマの科目情報をあらかじめすべて取得する
			TimeTable[] timetables = new TimeTable[timelines.size()];
			for(int tline=0; tline<timelines.size(); tline++){
				timetables[tline] = datasource6.findTimeTable(timelines.get(tline).getNo(), week.getNo(), timetable_no);
			}
			
			// 各コマ
			for(int tline=0; tline<timelines.size(); tline++){
				RemoteViews views3 = new RemoteViews(context.getPackageName(), widget_plan);

				// An empty period still gets a blank plan view, which keeps the rows of every
				// column aligned with the period labels.
				if(timetables[tline] == null){ // 科目なし
					views2.addView(getColId(week.getNo()), views3);
				}else{ // 登録済み
					Subject subject = datasource4.getSubjectInfo(timetables[tline].getSubId());
					// When the cell's subject cannot be found, the loop over this day's periods
					// ends and the remaining periods of the column are not added.
					if(subject == null){ break; }
					int id = ColorResource.getPlanView(subject.getColor());
					views3.setViewVisibility(id, View.VISIBLE);
					// The subject name uses the base size plus the subject's own font offset, e.g.
					// 10 + 2 = 12; the lines after it use the base size.
					drawLine(context, views3, (fontSize + subject.getFont()), id, subject, subject.getName());

					//出欠状況表示
					if(WidgetConfigure.dispWidgetAbsent(context, appWidgetId)){
						if(tableNo != null){
							int absent_id = tableNo.getAbsentId();
							AbsentDataSource datasource7 = new AbsentDataSource(context);
							datasource7.open();
							// Attendance is looked up by the timetable's absent id first, then by
							// getAbsentInfo2 when that finds nothing; a hit is shown as
							// presence/absent/late, e.g. "3/1/0".
							Absent absent = datasource7.getAbsentInfo(absent_id,subject.getId());
							if(absent == null){
								absent = datasource7.getAbsentInfo2(context, tableNo ,subject.getId());
							}
							datasource7.close();
							if(absent != null){
								drawLine(context, views3, fontSize, id, subject,
										String.format("%d/%d/%d", absent.getPresence(), absent.getAbsent(), absent.getLate()));
							}
						}
					}
					
					if(WidgetConfigure.dispWidgetRoom(context, appWidgetId)){
						// A room set on the cell itself takes precedence over the subject's
						// default room; teacher and memo below follow the same rule.
						if(timetables[tline].getRoom().length() > 0){
							drawLine(context, views3, fontSize, id, subject, timetables[tline].getRoom());
						}else if(subject.getRoom().length() > 0){
							drawLine(context, views3, fontSize, id, subject, subject.getRoom());
						}
					}
					if(WidgetConfigure.dispWidgetTeacher(context, appWidgetId)){
						if(timetables[tline].getTeacher().length() > 0){
							drawLine(context, views3, fontSize, id, subject, timetables[tline].getTeacher());
						}else if(subject.getTeacher().length() > 0){
							drawLine(context, views3, fontSize, id, subject, subject.getTeacher());
							}
					}
					if(WidgetConfigure.dispWidgetMemo(context, appWidgetId)){
						if(timetables[tline].getMemo().length() > 0){
							drawLine(context, views3, fontSize, id, subject, timetables[tline].getMemo());
						}else if(subject.getMemo().length() > 0){
							drawLine(context, views3, fontSize, id, subject, subject.getMemo());
						}
					}

					// コマ数
					if((tline+1 < timelines.size())
					&&(timetables[tline+1] != null)
					&&(timetables[tline].getSubId() == timetables[tline+1].getSubId())
					&&(timetables[tline].getRoom().equals(timetables[tline+1].getRoom()))
					&&(timetables[tline].getTeacher().equals(timetables[tline+1].getTeacher()))
					&&(timetables[tline].getMemo().equals(timetables[tline+1].getMemo()))){
						// The run is only entered after the next cell matched on subject id, room,
						// teacher and memo; counting then starts at 2 and stops at the first empty
						// or different cell or at the last period. Example: six periods, tline 1,
						// cells 2 and 3 match, cell 4 differs, so count ends at 3.
						int count;
						for (count=2; count+tline<timelines.size(); count++){
							if(timetables[tline+count] == null){break;}
							if((timetables[tline].getSubId() == timetables[tline+count].getSubId())
							&&(timetables[tline].getRoom().equals(timetables[tline+count].getRoom()))
							&&(timetables[tline].getTeacher().equals(timetables[tline+count].getTeacher()))
							&&(timetables[tline].getMemo().equals(timetables[tline+count].getMemo()))){
								// 上と同じ科目なので次へ
							}else{
								break;
							}
						}
						
						// 同じコマに収納
						int layout = getCellLayout(count);
						// The cell content is wrapped in a container whose height spans count
						// periods, so one merged cell replaces count separate rows in the column.
						RemoteViews viewsx = new RemoteViews(context.getPackageName(), layout);
						viewsx.addView(R.id.layout, views3);
						views2.addView(getColId(week.getNo()), viewsx);
						// Advances past the merged periods; with tline 1 and count 3 it becomes 3,
						// and the loop step moves on to period 4.
						tline += count-1;
						continue; // 次ループへ
					}

					views2.addView(getColId(week.getNo()), views3);
				}
			}
		}

		// The filled row layout is attached to the grid base only after every column has been
		// built.
		views.addView(R.id.widget_row_base, views2);
		
		// Both data sources opened before the grid loop are released only after all lookups are
		// done.
		datasource4.close();
		datasource6.close();

		// Tell the AppWidgetManager to perform an update on the current widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	/**
	 * Appends one text line to the plan view child id, colored from the subject's color through
	 * ColorResource and sized only on API levels above ICE_CREAM_SANDWICH_MR1.
	 */
	private void drawLine(Context context, RemoteViews views, int fontSize, int id, Subject subject, String text){
		RemoteViews viewsy = new RemoteViews(context.getPackageName(), R.layout.plan_line);
		viewsy.setTextColor(R.id.planLine, ColorResource.getTextColor(subject.getColor()));
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){	viewsy.setFloat(R.id.planLine, "setTextSize", fontSize); }
		viewsy.setTextViewText(R.id.planLine, text);
		views.addView(id, viewsy);
	}
	
	// 当日分表示用
	public void drawWidgetContents1(Context context, AppWidgetManager appWidgetManager, int appWidgetId, 
			PendingIntent pendingIntent, int timetable_no, int timetable_count, Boolean listView) {
		// Shows one day of timetable_no; the root layout is one of four, picked by listView and
		// the transparency setting.
		int widget = R.layout.widget1;
		if(listView){
			widget = R.layout.widget1_listview;
			if(WidgetConfigure.dispWidgetTrans(context, appWidgetId)){widget = R.layout.widget1_trans_listview;}
		}else{
			if(WidgetConfigure.dispWidgetTrans(context, appWidgetId)){widget = R.layout.widget1_trans;}
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), widget);

		Calendar calendar = Calendar.getInstance();
		int intTime = WidgetConfigure.getUpdateTime(context, appWidgetId);
		// The day switches to tomorrow once the hour reaches intTime; with intTime 18 a Tuesday at
		// 19:00 shows Wednesday, and 0 is turned into 24, which HOUR_OF_DAY (0 to 23) never
		// reaches.
		if(intTime == 0){ intTime = 24; } // 0を選択すると24時間切り替わらない
		if(calendar.get(Calendar.HOUR_OF_DAY) >= intTime){ calendar.add(Calendar.DAY_OF_MONTH, 1); }
		int week_no2 = calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7; subtracting 2 and wrapping makes Monday 0 and
		// Sunday 6, the index into the weekname array and into the weeks list below.
		week_no2 -= 2; if(week_no2 < 0){ week_no2 += 7; }
		String today = context.getResources().getStringArray(R.array.weekname)[week_no2];

		TableNo tableNo = null;
		// Same lookup as in the weekly grid: a failure is swallowed and leaves tableNo null.
		try{
			TableNoDataSource datasource2 = new TableNoDataSource(context);
			datasource2.open();
			tableNo = datasource2.getTableNo(timetable_no);
			datasource2.close();
		}catch(Exception e){}

		if(tableNo == null){
			// 時間割未設定
			noTimetable(context, appWidgetManager, appWidgetId, views);
			return;
		}

		// The title shows the day name in brackets before the timetable name, and it is the only
		// view that carries pendingIntent in this path.
		if(WidgetConfigure.dispWidgetTitle(context, appWidgetId)){	// 時間割名表示
			if(tableNo != null){ views.setTextViewText(R.id.widget_title, "["+today+"] "+tableNo.getName()); }
			views.setViewVisibility(R.id.widget_title, View.VISIBLE);
			// タイトルのクリック
			views.setOnClickPendingIntent(R.id.widget_title, pendingIntent);
		}else{
			views.setViewVisibility(R.id.widget_title, View.GONE);
		}

		// 対象の時間割の曜日情報を取得
		WeekDataSource datasource = new WeekDataSource(context);
		datasource.open();
		List<Week> weeks = datasource.getAllWeeks(timetable_no);
		datasource.close();

		Boolean drawn = false;
		// Only the list position equal to week_no2 is rendered, so the weeks list must be in
		// Monday-first order; if it is shorter, only the title is updated.
		for(int col=0; col<weeks.size(); col++){
			Week week = weeks.get(col);
			if(col == week_no2){ // 現在の時間割を表示
				if(listView){
					Intent intentService = new Intent(context, ListViewAppWidgetRemoteViewsService.class);
					intentService.putExtra("timetable_no", timetable_no);
					intentService.putExtra("week_no", week.getNo());
					intentService.putExtra("week_id", week.getId());
					intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Intent equality ignores extras, so the intent is written into its own data
					// URI to keep the adapter intent of each widget and timetable distinct.
					intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
					views.setRemoteAdapter(R.id.listview, intentService);
					// Asks the list to reload its data from the service on every refresh, not only
					// when the adapter is first set.
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
					Intent intent = new Intent(context, WidgetActivity.class);
					intent.putExtra("table_no", timetable_no);
					PendingIntent pendingIntentTemplate = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Rows supplied by the service fill in this template, which opens
					// WidgetActivity with the timetable number; the widget id serves as the
					// request code.
					views.setPendingIntentTemplate(R.id.listview, pendingIntentTemplate);
					// 休日用画像
					if(WidgetConfigure.dispOffdayImage(context, appWidgetId)){
						views.setViewVisibility(R.id.school, View.VISIBLE);
						// With the day-off image enabled, it is registered as the list's empty
						// view, so it appears only when the service returns no rows.
						views.setEmptyView(R.id.listview, R.id.school);
						views.setOnClickPendingIntent(R.id.school, pendingIntent);
					}else{
						views.setViewVisibility(R.id.school, View.GONE);
					}
				}else{
					views.removeAllViews(R.id.widget_row_base);

					int layout = R.layout.widget1_row;
					int widget_plan = R.layout.widget_plan;// 1コマの科目情報
					if(WidgetConfigure.dispWidgetTrans(context, appWidgetId)){
						layout = R.layout.widget1_trow;
						widget_plan = R.layout.widget_plan_trans;
					}

					// Set by an empty or unresolved period and cleared after each drawn subject,
					// so a spacer goes before the next subject; an empty first period also puts a
					// spacer above the first subject.
					Boolean blank = false; // 空行挿入用

					// 時限取得
					TimeLineDataSource datasource3 = new TimeLineDataSource(context);
					datasource3.open();
					List<TimeLine> timelines = datasource3.getAllTimeLines(timetable_no);
					datasource3.close();
					SubjectDataSource datasource4 = new SubjectDataSource(context);
					datasource4.open();
					TimeTableDataSource datasource6 = new TimeTableDataSource(context);
					datasource6.open();

					// 2コマ以上連続のコマはまとめて1つにする
					TimeTable[] timetables = new TimeTable[timelines.size()];
					for(int tline=0; tline<timelines.size(); tline++){
						timetables[tline] = datasource6.findTimeTable(timelines.get(tline).getNo(), week.getNo(), timetable_no);
					}
					// Always true here, so every line after the time line uses the indented
					// layout.
					Boolean dispIndent = true;

					for(int tline=0; tline<timelines.size(); tline++){
						// コマ列
						RemoteViews rows = new RemoteViews(context.getPackageName(), layout);

						TimeLine t = timelines.get(tline);
						TimeTable t2 = datasource6.findTimeTable(t.getNo(), week.getNo(), timetable_no);
						if(t2 == null){ // 科目なし
							blank = true;
							continue;
						}else{ // 登録済み
							Subject s2 = datasource4.getSubjectInfo(t2.getSubId());
							if(s2 == null){ // 科目が見つからないコマは空きコマとして扱う
								blank = true;
								continue;
							}
							RemoteViews views3 = new RemoteViews(context.getPackageName(), widget_plan);
							int id = ColorResource.getPlanView(s2.getColor());
							views3.setViewVisibility(id, View.VISIBLE);
							views3.setInt(id, "setGravity", Gravity.LEFT);
							int fontSize = 10;

							// コマ数
							int layoutCells = 1;
							// Builds the time heading, e.g. "9:00〜10:30 [1限]"; with both times
							// empty only " [1限]" remains.
							String times = "";
							if((t.getStartTime().length() > 0)||(t.getEndTime().length() > 0)) {
								times = t.getStartTime();
								times += "\u301c" + t.getEndTime();
							}
							times = times + " [" + t.getName() + "]";
							if((tline+1 < timelines.size())
							&&(timetables[tline+1] != null)
							&&(timetables[tline].getSubId() == timetables[tline+1].getSubId())
							&&(timetables[tline].getRoom().equals(timetables[tline+1].getRoom()))
							&&(timetables[tline].getTeacher().equals(timetables[tline+1].getTeacher()))
							&&(timetables[tline].getMemo().equals(timetables[tline+1].getMemo()))){
								// Each merged period adds its own time line, so a three-period run
								// lists three time ranges in one cell.
								times += drawTimeline(timelines.get(tline+1));
								int count;
								for (count=2; count+tline<timelines.size(); count++){
									if(timetables[tline+count] == null){
										break;
									}
									if((timetables[tline].getSubId() == timetables[tline+count].getSubId())
									&&(timetables[tline].getRoom().equals(timetables[tline+count].getRoom()))
									&&(timetables[tline].getTeacher().equals(timetables[tline+count].getTeacher()))
									&&(timetables[tline].getMemo().equals(timetables[tline+count].getMemo()))){
										times += drawTimeline(timelines.get(tline+count));
										// 上と同じ科目なので次へ
									}else{
										break;
									}
								}
								// After the loop, count equals the run length, which sizes the
								// merged container and is sent to WidgetActivity as cell_count.
								layoutCells = count;
							}

							// The time heading is drawn flush left without indent; the subject
							// name follows in the enlarged size.
							drawLineIndent(context, views3, fontSize, id, s2, times, false);

							drawLineIndent(context, views3, fontSize + s2.getFont(), id, s2, s2.getName(), dispIndent);

							// 出欠状況
							if(WidgetConfigure.dispWidgetAbsent(context, appWidgetId)){
								if(tableNo != null){
									int absent_id = tableNo.getAbsentId();
									AbsentDataSource datasource7 = new AbsentDataSource(context);
									datasource7.open();
									// Unlike the weekly grid, there is no fallback lookup here, so
									// a subject with no record under the timetable's absent id
									// shows no attendance line.
									Absent absent = datasource7.getAbsentInfo(absent_id,s2.getId());
									datasource7.close();
									if(absent != null){
										drawLineIndent(context, views3, fontSize, id, s2,
												String.format("出:%d 欠:%d 遅:%d", absent.getPresence(), absent.getAbsent(), absent.getLate()), dispIndent);
									}
								}
							}

							// 教室と教師は1行にまとめる
							String etc = "";
							// Room and teacher share one line, e.g. "教室:A101 教師:X"; a room alone
							// keeps a trailing space, and a teacher alone gives "教師:X".
							if(WidgetConfigure.dispWidgetRoom(context, appWidgetId)){
								if(t2.getRoom().length() > 0){
									etc = "教室:" + t2.getRoom();
								}else if(s2.getRoom().length() > 0){
									etc = "教室:" + s2.getRoom();
								}
							}
							if(etc.length() > 0){
								etc += " ";
							}
							if(WidgetConfigure.dispWidgetTeacher(context, appWidgetId)){
								if(t2.getTeacher().length() > 0){
									etc += "教師:" + t2.getTeacher();
								}else if(s2.getTeacher().length() > 0){
									etc += "教師:" + s2.getTeacher();
									}
							}
							if(etc.length() > 0){
								drawLineIndent(context, views3, fontSize, id, s2, etc, dispIndent);
							}
							if(WidgetConfigure.dispWidgetMemo(context, appWidgetId)){
								if(t2.getMemo().length() > 0){
									drawLineIndent(context, views3, fontSize, id, s2, t2.getMemo(), dispIndent);
								}else if(s2.getMemo().length() > 0){
									drawLineIndent(context, views3, fontSize, id, s2, s2.getMemo(), dispIndent);
									}
							}
							// 科目間の空行
							if(blank){
								// The spacer is added to the base before this subject's row, so it
								// sits between the previous subject and this one.
								RemoteViews views5 = new RemoteViews(context.getPackageName(), R.layout.widget1_blank);
								views.addView(R.id.widget_row_base, views5);
							}
							if(layoutCells > 1){
								// 同じコマに収納
								int layout2 = getCellLayout(layoutCells);
								RemoteViews viewsx = new RemoteViews(context.getPackageName(), layout2);
								viewsx.addView(R.id.layout, views3);
								rows.addView(R.id.col, viewsx);
								// Skips the periods already merged into this cell so they are not
								// drawn again.
								tline += layoutCells-1;
							}else{
								rows.addView(R.id.col, views3);
							}
							// 科目ごとにクリック可
							Intent intent = new Intent(context, WidgetActivity.class);
							intent.putExtra("timetable_no", timetable_no);
							intent.putExtra("timeline_id", t.getId());
							intent.putExtra("cell_count", layoutCells);
							intent.putExtra("week_id", week.getId());

							// The extras are encoded into the data URI, so each cell's intent stays distinct.
							intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
							// The request code mixes the widget id with the period id; each cell's
							// pending intent opens WidgetActivity for its own period.
							views3.setOnClickPendingIntent(id, PendingIntent.getActivity(context, 10*appWidgetId + t.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
							views.addView(R.id.widget_row_base, rows);
							blank = false;
							drawn = true;
						}
					} // tline
					// When no subject row was drawn for the day, the optional day-off image is
					// shown instead and opens MainActivity for this timetable.
					if(!drawn){
						// 休日用画像
						if(WidgetConfigure.dispOffdayImage(context, appWidgetId)){
							RemoteViews rows2 = new RemoteViews(context.getPackageName(), R.layout.school);
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("table_no", timetable_no);
							rows2.setOnClickPendingIntent(R.id.school,
									PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
							views.addView(R.id.widget_row_base, rows2);
						}
					}
					datasource4.close();
					datasource6.close();
				}
				// Stops after the matching day; the widget is pushed once, after the loop.
				break;
			}
		}

		// Tell the AppWidgetManager to perform an update on the current widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Produces one extra heading line for a merged period, e.g. "\n9:00〜10:30 [2限]", or "\n [2限]"
	 * when both times are empty.
	 */
	private String drawTimeline(TimeLine t){
		StringBuilder sb = new StringBuilder();
		if((t.getStartTime().length() > 0)||(t.getEndTime().length() > 0)){
			sb.append("\n");
			sb.append(t.getStartTime());
			sb.append("\u301c");
			sb.append(t.getEndTime());
		}else{
			sb.append("\n");
		}
		sb.append(" [");
		sb.append(t.getName());
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Like drawLine but picks an indented or flush-left line layout, so the time heading can sit
	 * left of the indented detail lines.
	 */
	public void drawLineIndent(Context context, RemoteViews views, int fontSize, int id, Subject subject, String text, Boolean indent){
		RemoteViews viewsy = null;
		if(indent){
			viewsy = new RemoteViews(context.getPackageName(), R.layout.plan_line_indent);
		}else{
			viewsy = new RemoteViews(context.getPackageName(), R.layout.plan_line_left);
		}
		viewsy.setTextColor(R.id.planLine, ColorResource.getTextColor(subject.getColor()));
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){	viewsy.setFloat(R.id.planLine, "setTextSize", fontSize); }
		viewsy.setTextViewText(R.id.planLine, text);
		views.addView(id, viewsy);
	}
	
	/**
	 * Shows the "timetable not found, recreate the widget" message in the title, followed by a
	 * long run of empty lines, then pushes the update; callers return right after.
	 */
	private void noTimetable(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views){
		// 時間割未設定
		views.setTextViewText(R.id.widget_title, "\n指定の時間割が\nありません。\n\nwidgetを作り直して\nください。\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		views.setViewVisibility(R.id.widget_title, View.VISIBLE);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Exact layouts exist for 2 to 9 periods; any other count, including 10 or more, uses the
	 * 10-period layout, and callers only pass counts of 2 or more.
	 */
	private int getCellLayout(int count){
		switch (count){
		case 2: return R.layout.widget_plan_2cell;
		case 3: return R.layout.widget_plan_3cell;
		case 4: return R.layout.widget_plan_4cell;
		case 5: return R.layout.widget_plan_5cell;
		case 6: return R.layout.widget_plan_6cell;
		case 7: return R.layout.widget_plan_7cell;
		case 8: return R.layout.widget_plan_8cell;
		case 9: return R.layout.widget_plan_9cell;
		default: return R.layout.widget_plan_10cell;
		}
	}

	/**
	 * Maps week numbers 1 to 7 onto the column ids col1 to col7 shared by the outer and row
	 * layouts.
	 */
	private int getColId(int weekNo){
		switch (weekNo){
		case 1: return R.id.col1;
		case 2: return R.id.col2;
		case 3: return R.id.col3;
		case 4: return R.id.col4;
		case 5: return R.id.col5;
		case 6: return R.id.col6;
		case 7: return R.id.col7;
		default: return 1;
		}
	}
}
