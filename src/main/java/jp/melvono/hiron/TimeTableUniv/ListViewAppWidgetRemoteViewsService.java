/*
 * Supplies the rows of a home-screen list widget that shows one weekday of a timetable. The
 * service copies the launching intent's week number, week id, timetable number and widget id into
 * a factory, and the framework then drives that factory through onCreate, onDataSetChanged and
 * getViewAt. onDataSetChanged loads the time slots and, for each slot, its timetable cell or null
 * into two lists that share the same index. getViewAt renders one cell, folds following slots with
 * the same subject, room, teacher and memo into it, and marks those slots with id -1 so their own
 * rows render empty. drawLineIndent appends each text line as a child view.
 */
package jp.melvono.hiron.TimeTableUniv;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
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

public class ListViewAppWidgetRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		ListViewAppWidgetRemoteViewsFactory listViewAppWidgetRemoteViewsFactory = new ListViewAppWidgetRemoteViewsFactory();
		// A missing extra falls back to 0.
		int timetable_no = intent.getIntExtra("timetable_no", 0);
		// setData runs before the factory is handed back, so appWidgetId is already set when the
		// framework later calls onCreate, which reads it.
		listViewAppWidgetRemoteViewsFactory.setData(
				intent.getIntExtra("week_no", 0),
				intent.getIntExtra("week_id", 0),
				timetable_no,
				intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) );
		return listViewAppWidgetRemoteViewsFactory;
	}

	// 特別枠関連の描画処理
	private String drawTimeline(TimeLine timeline) {
		// 「8:50〜10:30 [1限]」
		String buf = "\n";
		// The time range appears only if the start or end is non-empty, and the leading newline
		// stacks the slot under the previous one; for example "8:50", "10:30", "1限" gives
		// "\n8:50〜10:30 [1限]", and empty times give "\n [1限]".
		if ((timeline.getStartTime().length() > 0) || (timeline.getEndTime().length() > 0)){
			buf += timeline.getStartTime()+"〜"+timeline.getEndTime();
		}
		buf += " ["+timeline.getName()+"]";
		return buf;
	}


	/**
	 * Works on one widget's list for one weekday of one timetable; rows are time slots, and the
	 * layout mode is read per widget.
	 */
	class ListViewAppWidgetRemoteViewsFactory implements RemoteViewsFactory {

		// リストビューデータ
		List<TimeTable> table_matrix;
		/**
		 * table_matrix holds, for each index of timelines, that slot's cell or null; getViewAt may
		 * later set a cell's id to -1 in place, and that lasts until the next reload.
		 */
		List<TimeLine> timelines;
		// インテントパラメータ
		private int timetable_no;	// 科目表ナンバー
		private int week_no;	// 曜日ナンバー
		private int week_id;	// 曜日ID
		private int appWidgetId;
		/**
		 * Chooses between the transparent and normal row layouts in getViewAt.
		 */
		private Boolean trans_mode = false;

		@Override
		public void onCreate() {
			// Read once here, so a changed setting only applies when the framework creates a new
			// factory.
			trans_mode = WidgetConfigure.dispWidgetTrans(getApplicationContext(), appWidgetId);
		}

		public void setData(int week_no, int week_id, int timetable_no, int appWidgetId){
			this.week_no = week_no;
			this.week_id = week_id;
			this.appWidgetId = appWidgetId;
			this.timetable_no = timetable_no;
		}
		
		@Override
		public void onDataSetChanged() {
			// 初回取得及びリストビュー更新の度に呼ばれる
			if (table_matrix != null) {
				table_matrix.clear();
			}
			if (timelines != null) {
				timelines.clear();
			}
			TimeLineDataSource timeline_source = new TimeLineDataSource(getApplicationContext());
			timeline_source.open();
			// The slots of this timetable decide how many rows there are and their order.
			timelines = timeline_source.getAllTimeLines(timetable_no);
			timeline_source.close();
			
			// 時間割を指定曜日で検索
			TimeTableDataSource time_table_source = new TimeTableDataSource(getApplicationContext());
			time_table_source.open();
			// 時間割リテラルデータ
			TimeTable timetabledata;
			Boolean isData = false;
			// メインテーブル作成
			table_matrix = new ArrayList<TimeTable>();
			for (int i = 0; i < timelines.size(); i++){
				// A null result means the slot is free for this weekday; it is still added so that
				// table_matrix stays aligned with timelines.
				timetabledata = time_table_source.findTimeTable(timelines.get(i).getNo(), week_no, timetable_no);
				if (timetabledata != null ) isData = true;
				table_matrix.add(timetabledata);
			}
			time_table_source.close();
			// データが一件もない場合はクリア
			if (!isData) {
				// With no cell at all the list becomes empty, so getCount returns 0 and the widget
				// shows no rows, although timelines keeps its entries.
				table_matrix.clear();
			}
		}

		@Override
		public void onDestroy() {
			// 終了時（ウィジェットが削除される際）
		}

		@Override
		public int getCount() {
			// Stays 0 if onDataSetChanged has not yet built the list.
			int count = 0;
			if(table_matrix != null){
				count = table_matrix.size();
			}
			return count;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews remoteViews;
			if (trans_mode){
				remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_plan_trans_listview);
			}else{
				remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_plan_listview);
			}
			// 科目項目に依存するレイアウトはGONEにする
			resetViewVisibility(remoteViews);
			// 時間割データの取り込み
			try {
				// An index past either list throws, and the catch below returns the view with
				// every container hidden.
				TimeTable table = table_matrix.get(position);
				TimeLine timeline = timelines.get(position);
				// A cell with id -1 was folded into an earlier row when that earlier position was
				// rendered, so it shows nothing.
				if (table == null){
					// 空き枠は直前の枠が埋まっている場合のみ空欄を表示
					if ((position > 0) && (table_matrix.get(position-1) != null )){
						// For cells [A, null, null], position 1 shows one blank row and position 2
						// shows nothing, so a run of free slots collapses into a single gap.
						remoteViews.setViewVisibility(R.id.planLinearLayout, View.VISIBLE);
					}
					
					return remoteViews;
				}else if (table.getId() == -1){
					// 連続特別枠は -1 でセットしてある
					return remoteViews;
				}
				// Same text as drawTimeline but without the leading newline, because this is the
				// first slot of the row.
				String planLine = "";
				// 開始時刻/終了時刻の出力
				if ((timeline.getStartTime().length() > 0) || (timeline.getEndTime().length() > 0)){
					planLine += timeline.getStartTime()+"〜"+timeline.getEndTime();
				}

				planLine += " ["+timeline.getName()+"]";
				// 連続コマ処理
				int additionalCell =1;
				// Example: slots 2, 3 and 4 match in subject, room, teacher and memo, and slot 5
				// differs; row 2 then gets the times of 3 and 4 appended, additionalCell becomes
				// 3, and cells 3 and 4 get id -1.
				if ((position+1 < timelines.size()) && (table_matrix.get(position+1) != null )){
					if ((table_matrix.get(position).getSubId() == table_matrix.get(position+1).getSubId()) &&				// 科目IDが同じ
						table_matrix.get(position).getRoom().equals(table_matrix.get(position+1).getRoom()) &&				// 教室が同じ
						table_matrix.get(position).getTeacher().equals(table_matrix.get(position+1).getTeacher()) &&	// 講師が同じ
						table_matrix.get(position).getMemo().equals(table_matrix.get(position+1).getMemo())){		// メモが同じ
						// 特別枠名を連結
						planLine += drawTimeline(timelines.get(position+1));
						// 特別枠のIDは無効にするためにマイナス値に変換
						TimeTable clear_timetable = table_matrix.get(position+1);
						// Changes the shared TimeTable object itself, so the mark is seen when
						// that position is rendered.
						clear_timetable.setId(-1);
						table_matrix.set(position+1, clear_timetable);
						additionalCell++;
						// ループ継続
						for (int ii = 2; (position+ii < timelines.size()) && (table_matrix.get(position+ii) != null ); ii++){
							// Every later slot is compared with the first cell of the run, and the
							// loop stops at the list end, a free slot or the first mismatch.
							if ((table_matrix.get(position).getSubId() == table_matrix.get(position+ii).getSubId()) &&				// 科目IDが同じ
								table_matrix.get(position).getRoom().equals(table_matrix.get(position+ii).getRoom()) &&				// 教室が同じ
								table_matrix.get(position).getTeacher().equals(table_matrix.get(position+ii).getTeacher()) &&	// 講師が同じ
								table_matrix.get(position).getMemo().equals(table_matrix.get(position+ii).getMemo())){		// メモが同じ
								// 特別枠名を連結
								planLine += drawTimeline(timelines.get(position+ii));
								// 特別枠のIDは無効にするためにマイナス値に変換
								TimeTable clear_timetable1 = table_matrix.get(position+ii);
								clear_timetable1.setId(-1);
								table_matrix.set(position+ii, clear_timetable1);
								additionalCell++;
							} else {
								// ループ抜け
								break;
							}
						}
					}
				}

				// 科目データをDBから読み込み
				SubjectDataSource subject_source = new SubjectDataSource(getApplicationContext());
				subject_source.open();
				// If no subject is found, the item.getColor call below throws and the catch
				// returns the hidden view.
				Subject item = subject_source.getSubjectInfo(table.getSubId());
	            subject_source.close();
				// 共通処理
				// (1)ビュー要素作成
				int parentViewId = ColorResource.getPlanView(item.getColor());
				// (2)ビュー要素のクリア
				remoteViews.removeAllViews(parentViewId);
				// (3)ビュー要素に時間枠挿入
				drawLineIndent(getApplicationContext(), remoteViews, 10, parentViewId, item, planLine, false);

				// 項目設定に応じて埋め込み
				// 科目名
				drawLineIndent(getApplicationContext(), remoteViews, 10+item.getFont(), parentViewId, item, item.getName(), true);
				
				// 出欠（設定がある場合しか表示しない）
				TableNoDataSource timetable_no_source = new TableNoDataSource(getApplicationContext());
				// The table row gives the absence id that is used for the lookup.
				timetable_no_source.open();
				TableNo tableNo = timetable_no_source.getTableNo(timetable_no);
				timetable_no_source.close();
				// The attendance line is added only when this widget's setting allows it and the
				// table row exists.
				if (WidgetConfigure.dispWidgetAbsent(getApplicationContext(), appWidgetId) && tableNo != null){
					int absent_id = tableNo.getAbsentId();
					// DBに科目データをもとに出欠情報を問い合わせ
					AbsentDataSource absent_source = new AbsentDataSource(getApplicationContext());
					absent_source.open();
					Absent absentResult = absent_source.getAbsentInfo(absent_id, item.getId());
					if (absentResult == null){
						// When nothing is stored under the table's absence id, the second lookup
						// using the table row is used instead.
						absentResult = absent_source.getAbsentInfo2(getApplicationContext(), tableNo, item.getId());
					}
					absent_source.close();
					// 一行挿入
					String absentLine = String.format("出:%d 欠:%d 遅:%d", absentResult.getPresence(), absentResult.getAbsent(), absentResult.getLate());
					drawLineIndent(getApplicationContext(), remoteViews, 10, parentViewId, item, absentLine, true);
				}
				
				// 教室
				if (WidgetConfigure.dispWidgetRoom(getApplicationContext(), appWidgetId)){
					// The cell's own room wins over the subject's default, and the line is left
					// out when both are empty; teacher and memo below follow the same rule, with
					// the memo shown without a label.
					String room = "";
					if (table.getRoom().length() > 0){
						room = "教室:"+table.getRoom();
					} else if (item.getRoom().length() > 0 ){
						room = "教室:"+item.getRoom();
					}
					if (room.length() > 0) drawLineIndent(getApplicationContext(), remoteViews, 10, parentViewId, item, room, true);
				}
				// 教師
				if (WidgetConfigure.dispWidgetTeacher(getApplicationContext(), appWidgetId)){
					String teacher = "";
					if (table.getTeacher().length() > 0){
						teacher = "教師:"+table.getTeacher();
					} else if (item.getTeacher().length() > 0 ){
						teacher = "教師:"+item.getTeacher();
					}
					if (teacher.length() > 0) drawLineIndent(getApplicationContext(), remoteViews, 10, parentViewId, item, teacher, true);
				}
				// 科目メモ
				if (WidgetConfigure.dispWidgetMemo(getApplicationContext(), appWidgetId)){
					String memo = "";
					if (table.getMemo().length() > 0){
						memo = table.getMemo();
					} else if (item.getMemo().length() > 0 ){
						memo = item.getMemo();
					}
					if (memo.length() > 0) drawLineIndent(getApplicationContext(), remoteViews, 10, parentViewId, item, memo, true);
				}

				// 親ビューを表示
				remoteViews.setViewVisibility(parentViewId, View.VISIBLE);
				// ウィジェットをタップしたときに埋め込むフィルインインテント
				Intent fillInIntent = new Intent();
				// These extras are merged into the click intent template set for the list;
				// cell_count tells the target how many slots this row spans.
				fillInIntent.putExtra("timetable_no", timetable_no);
				fillInIntent.putExtra("timeline_id", timeline.getId());
				fillInIntent.putExtra("cell_count", additionalCell);
				fillInIntent.putExtra("week_id", week_id);
				remoteViews.setOnClickFillInIntent(parentViewId , fillInIntent);
			} catch (Exception e) {
				// 取得に失敗した場合はそのままのビューを返す
				return remoteViews;
			}
				  
			return remoteViews;
		}

		@Override
		public RemoteViews getLoadingView() {
			// じゅんび中ビューは使わない
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Only one layout is used per factory because trans_mode is fixed after onCreate.
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// 項目特定のためにポジションを返す
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids equal positions, and positions stay the same until the list is reloaded.
			return true;
		}
		
		/**
		 * Hides the free-slot container and all colour containers, so that getViewAt makes exactly
		 * one visible, or none for a folded or failed row.
		 */
		private void resetViewVisibility(RemoteViews remoteViews){
			remoteViews.setViewVisibility(R.id.planLinearLayout, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout0, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout1, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout2, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout3, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout4, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout5, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout6, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout7, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout8, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout9, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout10, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout11, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout12, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout13, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout14, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout15, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout16, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout17, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout18, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout19, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout20, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout21, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout22, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout23, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout24, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout25, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout26, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout27, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout28, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout29, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout30, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout31, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout32, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout33, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout34, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout35, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout36, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout37, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout38, View.GONE);
			remoteViews.setViewVisibility(R.id.planLinearLayout39, View.GONE);
		}
	}

    // ウィジェットの親ビューに一行を追加して描画
	public void drawLineIndent(Context ctx, RemoteViews parentRemoteViews, int font, int parentViewId, Subject subject, String line, Boolean indent){
		// The font size is 10 for most lines and 10 plus the subject's font value for the subject
		// name; child views stack in the order of the calls.
		RemoteViews childRemoteViews;
		// Indented lines use the indented layout; the time line uses the left-aligned one.
		if (indent) childRemoteViews = new RemoteViews(ctx.getPackageName(), R.layout.plan_line_indent);
		else childRemoteViews = new RemoteViews(ctx.getPackageName(), R.layout.plan_line_left);
		childRemoteViews.setTextColor(R.id.planLine, ColorResource.getTextColor(subject.getColor()));
		// フォント指定はAPI LEVEL 16以降(4.1以降)
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			childRemoteViews.setFloat(R.id.planLine, "setTextSize", font);
		}
		childRemoteViews.setTextViewText(R.id.planLine, line);
		// Appends below the lines already added; earlier lines are removed only by removeAllViews
		// in getViewAt.
		parentRemoteViews.addView(parentViewId, childRemoteViews);
	}
}
