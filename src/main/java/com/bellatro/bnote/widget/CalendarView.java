/*
 * Shows one month as a grid of 42 square day cells under a title and a weekday header, with
 * buttons that move one month at a time. init inflates the layout, sizes the cells from the screen
 * width, builds mark bitmaps shared by all instances, then builds the grid. updateCalendar is the
 * one pass that fills every cell from mStartDate, today, the selected date and the event map.
 * Tapping a cell stores its date in selectedCalendar, repaints through updateCalendar and reports
 * the date to OnDateChangeListener; changing month clears the selection and reports 0. Mark
 * bitmaps and text sizes are static, so the most recent buildMarkBitmap call sets them for every
 * instance.
 */
package com.bellatro.bnote.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.pojo.BirthDayInfo;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义日历控件
 *
 * 引用方式说明：
 * <com.bellatro.bnote.widget.CalendarView
 *   android:id="@+id/cal"
 *   android:layout_width="fill_parent"
 *   android:layout_height="fill_parent"/>
 */
public class CalendarView extends LinearLayout {

	/**
	 * Header row height in raw pixels, passed straight into LayoutParams without density scaling.
	 */
	private static final int CALENDAR_HEADER_VIEW_HEIGHT = 35;

	/**
	 * Six rows are enough for any month: with Monday first, a 31-day month starting on Sunday
	 * needs 6 leading days plus 31, which is 37 cells, and that fits in 6×7=42.
	 */
	private static final int WEEKS_OF_MONTH = 6;

	private static final int DAYS_OF_WEEK = 7;

	private static final int CALENDAR_CONTAINER_BACKGROUND = 0xffededed;

	private ImageView nextMonthBtn, lastMonthBtn;

	private LinearLayout calendarContainer;

	private TextView topDate;

	private Context mContext;

	private Resources mResource;

	/**
	 * Shared by every instance and drawn at each cell's top-left corner; each is sized to a third
	 * of the cell width when built.
	 */
	private static Bitmap mBirthdayWhiteMarkBitmap, mBirthdayMarkBitmap, mEventMarkBitmap, mEventWhiteMarkBitmap;

	/** How many CalendarViews are attached to a window and may draw the shared marks. */
	private static int mAttachedViews;

	/**
	 * 2dp in pixels, used both as the offset of the mark bitmaps and as the thickness of the
	 * underline bar.
	 */
	private static int mViewMarkPadding;

	/**
	 * Receives the selected date in epoch milliseconds, or 0 when a month change has cleared the
	 * selection.
	 */
	public static interface OnDateChangeListener {

		void onDateChanged(long when);

	}

	private OnDateChangeListener mOnDateChangeListener;

	/**
	 * Side of each square day cell in pixels, derived from the screen width rather than the view's
	 * measured width.
	 */
	private int mCellWidth;

	private boolean showBirthday = true;
	
	private boolean birthdayRemind = true;
	
	private boolean eventRemind = true;
	
	/**
	 * Keyed by an unpadded year-month-day string with a 1-based month, so 5 March 2024 is
	 * 2024-3-5. A BirthDayInfo value sets the birthday mark, and a Biz or Map value sets the event
	 * mark.
	 */
	private Map<String, List<Object>> mEvents = new HashMap<String, List<Object>>();

	/**
	 * All 42 cells in row-major order; index i shows the date i days after mStartDate.
	 */
	private ArrayList<DateWidgetDayCell> days = new ArrayList<DateWidgetDayCell>();

	/**
	 * Zero milliseconds means no day is selected. It starts at construction time, so today is
	 * selected at first.
	 */
	private Calendar selectedCalendar = Calendar.getInstance();

	/**
	 * Scratch calendar that updateCalendar advances one day at a time across the grid.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * After updateStartDateForMonth, holds the Monday that opens the grid, which may fall in the
	 * previous month.
	 */
	private Calendar mStartDate = Calendar.getInstance();

	private Calendar mToday = Calendar.getInstance();

	/**
	 * The displayed year and 0-based month; the month buttons wrap them and write them back into
	 * mStartDate.
	 */
	private int mCurrentYear = 0;

	private int mCurrentMonth = 0;

	/**
	 * Only MONDAY is handled by the offset and header code; any other value gives an offset of 0
	 * and header days of -1.
	 */
	private int mFirstDayOfWeek = Calendar.MONDAY;

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		mContext = context;
		mResource = getResources();

		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(LAYER_TYPE_SOFTWARE, null);

		// deal with calendar header view
		inflate(context, R.layout.calendar_view, this);

		nextMonthBtn = (ImageView) findViewById(R.id.next_month_btn);
		lastMonthBtn = (ImageView) findViewById(R.id.last_month_btn);
		nextMonthBtn.setOnClickListener(new NextMonthOnClickListener());
		lastMonthBtn.setOnClickListener(new LastMonthOnClickListener());
		topDate = (TextView) findViewById(R.id.text_title);

		calendarContainer = (LinearLayout) findViewById(R.id.calendar_cell_layout);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		// Adding 1 makes seven cells at least as wide as the screen despite integer division: 1080
		// px gives 1080/7 = 154, plus 1 is 155, and 7×155 = 1085.
		mCellWidth = screenWidth / DAYS_OF_WEEK + 1;

		// Must run before buildCalendarView, because the header and cell paints read the static
		// text sizes it sets.
		buildMarkBitmap();

		buildCalendarView();
	}

	/**
	 * Rebuilds every static mark bitmap and text size from the current density and this instance's
	 * cell width; with a 155 px cell, each mark is 155/3 = 51 px square.
	 */
	private void buildMarkBitmap() {
		DisplayMetrics dm = mResource.getDisplayMetrics();
		mViewMarkPadding = DisplayUtil.dip2px(2.0f, dm.density);
		DateWidgetDayHeader.fTextSize = DisplayUtil.sp2px(11.0f, dm.scaledDensity);
		DateWidgetDayCell.fTextSize = DisplayUtil.sp2px(13.0f, dm.scaledDensity);

		int w = mCellWidth / 3;

		Bitmap tempBitmap = BitmapFactory.decodeResource(mResource, R.drawable.dgicon);
		mBirthdayMarkBitmap = Bitmap.createScaledBitmap(tempBitmap, w, w, true);
		mBirthdayWhiteMarkBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(mResource, R.drawable.dgicon_select), w, w, true);

		mEventMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mResource, R.drawable.hyicon), w, w,
				true);
		tempBitmap = BitmapFactory.decodeResource(mResource, R.drawable.hyicon_select);
		mEventWhiteMarkBitmap = Bitmap.createScaledBitmap(tempBitmap, w, w, true);
		if (!tempBitmap.isRecycled())
			tempBitmap.recycle();
	}

	/**
	 * Builds the header and six rows once. days is cleared first so its indices line up with the
	 * rows added here, and updateCalendar then fills them.
	 */
	private void buildCalendarView() {

		// calculate days
		calcTodayDateAndStartDate();

		calendarContainer.addView(generateCalendarWeekTitle());

		calendarContainer.setBackgroundColor(CALENDAR_CONTAINER_BACKGROUND);

		days.clear();
		for (int row = 0; row < WEEKS_OF_MONTH; row++) {
			calendarContainer.addView(generateCalendarRow());
		}

		updateCalendar();
	}

	/**
	 * Anchors the grid on the selected date's month, or on today when selectedCalendar is 0, and
	 * records today for highlighting.
	 */
	private void calcTodayDateAndStartDate() {
		long when = selectedCalendar.getTimeInMillis();
		long lToday = System.currentTimeMillis();
		if (when == 0)
			when = lToday;
		mToday.setTimeInMillis(lToday);
		mToday.setFirstDayOfWeek(mFirstDayOfWeek);
		mStartDate.setTimeInMillis(when);
		mStartDate.setFirstDayOfWeek(mFirstDayOfWeek);
		updateStartDateForMonth();
	}

	/**
	 * Moves mStartDate to the 1st at midnight, refreshes the title, then steps back to the Monday
	 * on or before the 1st.
	 */
	private void updateStartDateForMonth() {
		mCurrentMonth = mStartDate.get(Calendar.MONTH);
		mCurrentYear = mStartDate.get(Calendar.YEAR);
		mStartDate.set(Calendar.DAY_OF_MONTH, 1);
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		updateMonthDisplay();

		// step back to the first day of the week containing the 1st
		int iOffsetDays = 0;
		if (mFirstDayOfWeek == Calendar.MONDAY) {
			iOffsetDays = mStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		}

		// Calendar.SUNDAY is 1 and MONDAY is 2, so a Sunday 1st gives -1 and must step back 6
		// days. A Friday 1st (6) steps back 4, so March 2024 starts its grid on Monday 26
		// February.
		if (iOffsetDays < 0)
			iOffsetDays = DAYS_OF_WEEK - 1;
		mStartDate.add(Calendar.DAY_OF_WEEK, -iOffsetDays);
	}

	/**
	 * Shows the 1-based month before the year, so March 2024 reads "3月 2024".
	 */
	private void updateMonthDisplay() {
		String strValue = (mStartDate.get(Calendar.MONTH) + 1) + "月 "
				+ mStartDate.get(Calendar.YEAR);
		topDate.setText(strValue);
	}

	/**
	 * Each slot index goes through DayStyle.getWeekDay, so slot 0 is Monday and slot 6 is Sunday.
	 */
	private View generateCalendarWeekTitle() {
		LinearLayout calendarHeaderView = createLayout(LinearLayout.HORIZONTAL);
		calendarHeaderView.setBackgroundColor(Color.WHITE);

		for (int idx = 0; idx < DAYS_OF_WEEK; idx++) {
			DateWidgetDayHeader calendarCell = new DateWidgetDayHeader(mContext, mCellWidth,
					CALENDAR_HEADER_VIEW_HEIGHT);
			int iDay = 0;
			iDay = DayStyle.getWeekDay(idx, mFirstDayOfWeek);
			calendarCell.setData(iDay);
			calendarHeaderView.addView(calendarCell);
		}

		return calendarHeaderView;
	}

	/**
	 * Every cell shares mOnDayCellClick. That field is initialized before the constructor body
	 * calls init, so it is already set here.
	 */
	private View generateCalendarRow() {
		LinearLayout layoutRow = createLayout(LinearLayout.HORIZONTAL);
		DateWidgetDayCell cell;
		for (int i = 0; i < DAYS_OF_WEEK; i++) {
			cell = new DateWidgetDayCell(mContext, mCellWidth, mCellWidth);
			cell.setItemClick(mOnDayCellClick);

			days.add(cell);
			layoutRow.addView(cell);
		}

		return layoutRow;
	}

	private LinearLayout createLayout(int iOrientation) {
		LinearLayout lay = new LinearLayout(mContext);
		LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lay.setLayoutParams(linLayoutParams);
		lay.setOrientation(iOrientation);
		return lay;
	}

	/**
	 * Walks 42 consecutive dates from mStartDate and gives each cell its date, its today, weekend
	 * and selected state, and its mark flags. Returns the cell that matches selectedCalendar, or
	 * null when nothing is selected or the selected date is not on this grid.
	 */
	public DateWidgetDayCell updateCalendar() {

		DateWidgetDayCell daySelected = null;
		// A zero time still yields 1970 fields below, so this flag stops that date from being
		// treated as selected.
		final boolean isSelecting = (selectedCalendar.getTimeInMillis() != 0);
		final int iSelectedYear = selectedCalendar.get(Calendar.YEAR);
		final int iSelectedMonth = selectedCalendar.get(Calendar.MONTH);
		final int iSelectedDay = selectedCalendar.get(Calendar.DAY_OF_MONTH);
		mCalendar.setTimeInMillis(mStartDate.getTimeInMillis());

		for (int i = 0; i < days.size(); i++) {
			final int iYear = mCalendar.get(Calendar.YEAR);
			final int iMonth = mCalendar.get(Calendar.MONTH);
			final int iDay = mCalendar.get(Calendar.DAY_OF_MONTH);
			final int iDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

			DateWidgetDayCell dayCell = days.get(i);

			final int iToday = mToday.get(Calendar.YEAR);
			final int iTodayMonth = mToday.get(Calendar.MONTH);
			final int iTodayDay = mToday.get(Calendar.DAY_OF_MONTH);

			// check today
			boolean today = false;
			if ((iToday == iYear) && (iTodayMonth == iMonth) && (iTodayDay == iDay))
				today = true;

			// Weekends and 1 January count as holidays; month 0 is January.
			boolean holiday = false;
			if ((iDayOfWeek == Calendar.SATURDAY) || (iDayOfWeek == Calendar.SUNDAY)
					|| (iMonth == 0 && iDay == 1)//元旦
			)
				holiday = true;

			// setSelected runs before setData because setData's init() picks the number colour
			// from the selected flag.
			if (isSelecting && (iSelectedDay == iDay) && (iSelectedMonth == iMonth)
					&& (iSelectedYear == iYear)) {
				dayCell.setSelected(true);
				daySelected = dayCell;
			} else
				dayCell.setSelected(false);

			dayCell.setData(iYear, iMonth, iDay, today, holiday, mCurrentMonth, false);

			// mark birthday and event.
			String date = new StringBuilder().append(iYear).append("-").append((iMonth + 1))
					.append("-").append(iDay).toString();
			List<Object> events = mEvents.get(date);
			// Both flags are reset on every pass so that a cell reused for another date keeps no
			// marks from the previous month.
			dayCell.showBirthdayMark = false;
			dayCell.showEventMark = false;
			if (events != null) {
				for (Object obj : events) {
					if (obj instanceof BirthDayInfo) {
						dayCell.showBirthdayMark = true;
					} else if (obj instanceof Biz || obj instanceof Map<?, ?>) {
						dayCell.showEventMark = true;
					}
				}
			}
			// Passes the view-level flag down; the cell repaints only when the value changes.
			dayCell.setShowBirthday(showBirthday);

			mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		calendarContainer.invalidate();

		return daySelected;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Marks released when the last view left are built again for the first one to return.
		if (mAttachedViews++ == 0 && mBirthdayMarkBitmap.isRecycled())
			buildMarkBitmap();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The marks are shared, so they are released only when no view is left to draw them.
		if (--mAttachedViews == 0) {
			mBirthdayMarkBitmap.recycle();
			mBirthdayWhiteMarkBitmap.recycle();
		}
	}

	/**
	 * Maps grid column positions to Calendar weekday constants, and those constants to short
	 * Chinese weekday names.
	 */
	static final class DayStyle {

		private static final String[] WEEK_DAY_NAMES = getWeekDayNames();

		private static String[] getWeekDayNames() {
			// Indexed directly by Calendar.SUNDAY through SATURDAY (1 to 7); the other slots stay
			// null.
			String[] matrix = new String[10];
			matrix[Calendar.SUNDAY] = "周日";
			matrix[Calendar.MONDAY] = "周一";
			matrix[Calendar.TUESDAY] = "周二";
			matrix[Calendar.WEDNESDAY] = "周三";
			matrix[Calendar.THURSDAY] = "周四";
			matrix[Calendar.FRIDAY] = "周五";
			matrix[Calendar.SATURDAY] = "周六";

			return matrix;
		}

		public static String getWeekDayName(int iDayIdx) {
			return WEEK_DAY_NAMES[iDayIdx];
		}

		/**
		 * With Monday first, idx 0 to 5 gives MONDAY to SATURDAY (2 to 7), and idx 6 gives 8,
		 * which wraps to SUNDAY (1); any other first day returns -1.
		 */
		public static int getWeekDay(int iIdx, int firstDayOfWeek) {
			int iDay = -1;
			if (firstDayOfWeek == Calendar.MONDAY) {
				iDay = iIdx + Calendar.MONDAY;
				if (iDay > Calendar.SATURDAY)
					iDay = Calendar.SUNDAY;
			}
			return iDay;
		}
	}

	static final class DateWidgetDayHeader extends View {

		/**
		 * Must be set before construction, because the constructor copies it into fontPaint;
		 * buildMarkBitmap sets it.
		 */
		public static int fTextSize;

		private Paint bgPaint = new Paint();

		private Paint fontPaint = new Paint();

		private RectF rect = new RectF();

		/**
		 * A Calendar weekday constant. setData must assign it before the first draw, since drawing
		 * uses it to index the name table.
		 */
		private int weekDay = -1;

		private int weekBgColor = Color.WHITE;

		private int weekFontColor = Color.rgb(23, 67, 157);

		public DateWidgetDayHeader(Context context, int width, int height) {
			super(context);
			setLayoutParams(new LinearLayout.LayoutParams(width, height));

			bgPaint.setColor(weekBgColor);

			fontPaint.setAntiAlias(true);
			fontPaint.setTextSize(fTextSize);
			fontPaint.setColor(weekFontColor);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			rect.set(0, 0, getWidth(), getHeight());
			rect.inset(1, 1);
			drawDayHeader(canvas);
		}

		private void drawDayHeader(Canvas canvas) {
			canvas.drawRect(rect, bgPaint);

			String sDayName = DayStyle.getWeekDayName(weekDay);
			// Centres horizontally: left edge plus half the cell width, minus half the text width.
			int iPosX = (int) rect.left + ((int) rect.width() >> 1)
					- ((int) fontPaint.measureText(sDayName) >> 1);

			// Centres vertically: with height 35 and text height 15, (35-15)/2 = 10 leaves a
			// baseline at 25, minus the font's bottom extent.
			int iPosY = (int) (getHeight() - ((getHeight() - getTextHeight()) / 2) - fontPaint
					.getFontMetrics().bottom);
			canvas.drawText(sDayName, iPosX, iPosY, fontPaint);
		}

		/**
		 * Android font ascent is negative, so negating it and adding descent gives the full text
		 * height.
		 */
		private int getTextHeight() {
			return (int) (-fontPaint.ascent() + fontPaint.descent());
		}

		public void setData(int weekDay) {
			this.weekDay = weekDay;
		}
	}

	/**
	 * One day square that draws its background, number and mark, and turns touches and D-pad or
	 * Enter keys into OnItemClick callbacks. It keeps year, month and day so getDate can rebuild
	 * the date.
	 */
	public static final class DateWidgetDayCell extends View {

		public static interface OnItemClick {

			public void OnClick(DateWidgetDayCell item);
		}

		/**
		 * Set by CalendarView.buildMarkBitmap and read by init() each time setData runs.
		 */
		private static int fTextSize;

		private static final int NORMAL_BLUE_MONTH_COLOR = Color.rgb(23, 67, 157);

		private static final int UNACTIVE_MONTH_FONT_COLOR = Color.rgb(138, 138, 138);

		public static int ANIM_ALPHA_DURATION = 100;

		private OnItemClick itemClick = null;

		private Paint pt = new Paint();

		private Paint reminderPaint = new Paint();

		private Paint numPaint = new Paint();

		private RectF rect = new RectF();

		private String number = "";

		private int year = 0;

		private int month = 0;

		private int day = 0;

		/**
		 * Set directly by updateCalendar; when both are true, only the birthday mark is drawn.
		 */
		private boolean showBirthdayMark = false, showEventMark = false;

		private boolean selected = false;

		/**
		 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; it selects the pressed
		 * background and the white marks.
		 */
		private boolean touchedDown = false;

		private boolean isActiveMonth = false;

		private boolean isToday = false;

		private boolean isHoliday = false;

		private boolean hasRecord = false;

		private boolean showBirthday = true;

		public DateWidgetDayCell(Context context, int width, int height) {
			super(context);
			setFocusable(true);
			setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		/**
		 * Rebuilds the paints from the state setData just stored. It runs only from setData, so
		 * the number colour reflects selected and touchedDown as they were at the last
		 * updateCalendar.
		 */
		private void init() {
			reminderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			reminderPaint.setColor(Color.WHITE);
			numPaint.setAntiAlias(true);
			numPaint.setShader(null);
			numPaint.setTextSize(fTextSize);
			numPaint.setColor(NORMAL_BLUE_MONTH_COLOR);// 默认天数是蓝色字

			if (!isActiveMonth)
				numPaint.setColor(UNACTIVE_MONTH_FONT_COLOR);
			// White numbers on today, selected or pressed cells sit on the blue backgrounds that
			// getBgColor picks.
			if (isToday || selected || touchedDown)
				numPaint.setColor(Color.WHITE);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			rect.set(0, 0, getWidth(), getHeight());
			// The 1-pixel inset leaves a border where the parent's background shows, which draws
			// the grid lines.
			rect.inset(1, 1);

			// The background is drawn first so the number and marks paint on top of it.
			drawCalendarCell(canvas);
			drawCalendarNum(canvas);
			drawEventMark(canvas);
		}

		/**
		 * 绘制单元格背景
		 * 
		 * @param canvas
		 */
		private void drawCalendarCell(Canvas canvas) {
			pt.setColor(getBgColor());
			canvas.drawRect(rect, pt);

			if (hasRecord) {
				createReminder(canvas);
			}
		}

		private void createReminder(Canvas canvas) {
			Path path = new Path();
			// Traces a right triangle in the top-right corner whose two legs are each a quarter of
			// the cell width.
			path.moveTo(rect.right - rect.width() / 4, rect.top);
			path.lineTo(rect.right, rect.top);
			path.lineTo(rect.right, rect.top + rect.width() / 4);
			path.lineTo(rect.right - rect.width() / 4, rect.top);
			path.close();

			canvas.drawPath(path, reminderPaint);
		}

		/**
		 * 绘制日期数字
		 * 
		 * @param canvas
		 */
		private void drawCalendarNum(Canvas canvas) {
			// Uses the same centring as the header text, but with numPaint.
			int iPosX = (int) rect.left + ((int) rect.width() >> 1)
					- ((int) numPaint.measureText(number) >> 1);

			int iPosY = (int) (getHeight() - ((getHeight() - getTextHeight()) / 2) - numPaint
					.getFontMetrics().bottom);

			canvas.drawText(number, iPosX, iPosY, numPaint);
		}

		/**
		 * 标记事件
		 * 
		 * @param canvas
		 */
		private void drawEventMark(Canvas canvas) {
			// draw bitmap indicate.
			if (showBirthdayMark) {
				// Pressed or selected cells have a dark blue background, so the white variant of
				// the mark is drawn.
				if (!touchedDown && !selected) {
					canvas.drawBitmap(mBirthdayMarkBitmap, mViewMarkPadding, mViewMarkPadding, pt);
				} else {
					canvas.drawBitmap(mBirthdayWhiteMarkBitmap, mViewMarkPadding, mViewMarkPadding,
							pt);
				}
			} else if (showEventMark) {
				if (!touchedDown && !selected) {
					canvas.drawBitmap(mEventMarkBitmap, mViewMarkPadding, mViewMarkPadding, pt);
				} else {
					canvas.drawBitmap(mEventWhiteMarkBitmap, mViewMarkPadding, mViewMarkPadding, pt);
				}
			}
			drawMarkLine(canvas);
		}

		/**
		 * 绘制分割线
		 * 
		 * @param canvas
		 */
		private void drawMarkLine(Canvas canvas) {
			if (showBirthdayMark || showEventMark) {
				int height = mViewMarkPadding;

				// The colour is set on the shared pt here; drawCalendarCell sets pt to the
				// background colour at the start of each draw.
				if (touchedDown || selected || isToday) {
					pt.setColor(Color.WHITE);
				} else {
					pt.setColor(NORMAL_BLUE_MONTH_COLOR);
				}
				
				// The bar spans the middle two-thirds of the width at four fifths of the height.
				// With integer division, a 60×60 cell with 2 px padding gets x 10 to 50 and y 48
				// to 50.
				canvas.drawRect(new Rect(getWidth()/6, getHeight()/5*4, getWidth()/6*5, getHeight()/5*4+height), pt);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean bHandled = false;

			// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this cell.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				bHandled = true;
				touchedDown = true;
				invalidate();
				startAlphaAnimIn(this);
			}

			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				bHandled = true;
				touchedDown = false;
				invalidate();
			}

			// Fires the click on any ACTION_UP, without checking whether the finger is still
			// inside the cell.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				bHandled = true;
				touchedDown = false;
				invalidate();
				doItemClick();
			}

			return bHandled;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The click fires first, then the key still goes to View.onKeyDown, whose result is
			// returned.
			if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
				doItemClick();
			}

			return super.onKeyDown(keyCode, event);
		}

		public static void startAlphaAnimIn(View view) {
			// Fades the cell from half to full opacity over ANIM_ALPHA_DURATION ms (100 unless
			// changed) as touch feedback.
			AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
			animation.setDuration(ANIM_ALPHA_DURATION);
			animation.startNow();
			view.startAnimation(animation);
		}

		public void doItemClick() {
			if (itemClick != null)
				itemClick.OnClick(this);
		}

		public void setData(int thisYear, int thisMonth, int thisDay, boolean isToday,
				boolean isHoliday, int activeMonth, boolean hasRecord) {
			year = thisYear;
			month = thisMonth;
			day = thisDay;
			number = Integer.toString(day);
			// A cell is active only when its month equals the displayed month; days from
			// neighbouring months that fill the grid get the grey number.
			isActiveMonth = (month == activeMonth);
			this.isToday = isToday;
			this.isHoliday = isHoliday;
			this.hasRecord = hasRecord;
			init();
		}

		public boolean isViewFocused() {
			return isFocused() || touchedDown;
		}

		private int getTextHeight() {
			return (int) (-numPaint.ascent() + numPaint.descent());
		}

		public int getBgColor() {
			int bgColor = Color.WHITE;

			// Order of priority: selected or pressed/focused gives dark blue, otherwise today
			// gives light blue, otherwise the cell is white.
			if (selected || isViewFocused()) {
				bgColor = NORMAL_BLUE_MONTH_COLOR;
			} else if (isToday) {
				bgColor = 0xffb6c7e2;
			}
			return bgColor;

		}

		public void setShowBirthday(boolean showBirthday) {
			if (this.showBirthday != showBirthday) {
				this.showBirthday = showBirthday;
				this.invalidate();
			}
		}

		/**
		 * Starts from the current instant and replaces only year, month and day, so the result
		 * carries the time of day at which it is called.
		 */
		public Calendar getDate() {
			Calendar date = Calendar.getInstance();
			date.set(Calendar.YEAR, year);
			date.set(Calendar.MONTH, month);
			date.set(Calendar.DATE, day);
			return date;
		}

		@Override
		public void setSelected(boolean selected) {
			if (this.selected != selected) {
				this.selected = selected;
				invalidate();
			}
		}

		public void setItemClick(OnItemClick itemClick) {
			this.itemClick = itemClick;
		}
	}

	/**
	 * The date is stored first so that updateCalendar, which reselects by comparing against
	 * selectedCalendar, keeps this cell selected and clears the others; the listener is notified
	 * last.
	 */
	private DateWidgetDayCell.OnItemClick mOnDayCellClick = new DateWidgetDayCell.OnItemClick() {

		@Override
		public void OnClick(DateWidgetDayCell item) {
			selectedCalendar.setTimeInMillis(item.getDate().getTimeInMillis());
			item.setSelected(true);

			updateCalendar();

			if (mOnDateChangeListener != null) {
				mOnDateChangeListener.onDateChanged(item.getDate().getTimeInMillis());
			}
		}
	};

	/**
	 * Clears the selection and advances mCurrentMonth, wrapping December to January of the next
	 * year, then reports 0 to the listener.
	 */
	class NextMonthOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			selectedCalendar.setTimeInMillis(0);

			mCurrentMonth++;
			if (mCurrentMonth == 12) {
				mCurrentMonth = 0;
				mCurrentYear++;
			}
			// Setting day 1 first stops the month change from overflowing: mStartDate may be a
			// late day of the previous month, and 29 January moved to February in a non-leap year
			// would become 1 March.
			mStartDate.set(Calendar.DAY_OF_MONTH, 1);
			mStartDate.set(Calendar.MONTH, mCurrentMonth);
			mStartDate.set(Calendar.YEAR, mCurrentYear);

			// Reads month and year back from mStartDate and rebuilds the grid start, then refills
			// every cell.
			updateStartDateForMonth();
			updateCalendar();

			if (mOnDateChangeListener != null) {
				mOnDateChangeListener.onDateChanged(0);
			}
		}
	}

	/**
	 * Mirrors the next-month listener, wrapping January back to December of the previous year. It
	 * also zeroes the time fields, and updateStartDateForMonth repeats that for all of them except
	 * milliseconds.
	 */
	class LastMonthOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			selectedCalendar.setTimeInMillis(0);

			mCurrentMonth--;
			if (mCurrentMonth == -1) {
				mCurrentMonth = 11;
				mCurrentYear--;
			}
			mStartDate.set(Calendar.DAY_OF_MONTH, 1);
			mStartDate.set(Calendar.MONTH, mCurrentMonth);
			mStartDate.set(Calendar.YEAR, mCurrentYear);
			mStartDate.set(Calendar.HOUR_OF_DAY, 0);
			mStartDate.set(Calendar.MINUTE, 0);
			mStartDate.set(Calendar.SECOND, 0);
			mStartDate.set(Calendar.MILLISECOND, 0);

			updateStartDateForMonth();
			updateCalendar();

			if (mOnDateChangeListener != null) {
				mOnDateChangeListener.onDateChanged(0);
			}
		}
	}

	/**
	 * Keeps the given map and repaints all marks. The map must not be null, since updateCalendar
	 * looks up every grid date in it. The listener then receives the current selection, which is 0
	 * after a month change.
	 */
	public void setHasEventDates(Map<String, List<Object>> events) {
		mEvents = events;
		updateCalendar();
		if (mOnDateChangeListener != null) {
			mOnDateChangeListener.onDateChanged(selectedCalendar.getTimeInMillis());
		}
	}

	public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener) {
		mOnDateChangeListener = onDateChangeListener;
	}

	/**
	 * Only stores the flag; the cells receive it on the next updateCalendar.
	 */
	public void setShowBirthday(boolean showBirthday) {
		this.showBirthday = showBirthday;
	}
	
	public boolean isShowBirthday() {
		return showBirthday;
	}
	
	public void setBirthdayRemind(boolean birthdayRemind){
		this.birthdayRemind = birthdayRemind;
	}
	
	public void setEventRemind(boolean eventRemind){
		this.eventRemind = eventRemind;
	}
	
	public boolean isBirthdayRemind(){
		return birthdayRemind;
	}
	
	public boolean isEventRemind(){
		return eventRemind;
	}

	/**
	 * Returns 0 when no day is selected, as after a month change; otherwise the selected day with
	 * the time of day at which it was set.
	 */
	public long getSelectedTime(){
		return selectedCalendar.getTimeInMillis();
	}
	
}
