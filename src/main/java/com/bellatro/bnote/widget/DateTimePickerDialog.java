package com.bellatro.bnote.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bellatro.bnote.R;

import java.util.Calendar;

/**
 * A dialog to pick a date and a time. OK calls the listener given to setButtonOkOnClickListener
 * and leaves dismissing to it; cancel dismisses.
 */
public class DateTimePickerDialog extends Dialog {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	private DateTimePickerDialog(Context context) {
		super(context, R.style.date_and_time_picker_dialog);
		setContentView(R.layout.date_and_time_picker);
		mDatePicker = (DatePicker) findViewById(R.id.DatePicker);
		mTimePicker = (TimePicker) findViewById(R.id.TimePicker);
		mTimePicker.setIs24HourView(true);
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public static DateTimePickerDialog createDialog(Context context) {
		return new DateTimePickerDialog(context);
	}

	/** Shows the given time; 0 shows now. */
	public DateTimePickerDialog init(long time) {
		Calendar calendar = Calendar.getInstance();
		if (time != 0) {
			calendar.setTimeInMillis(time);
		}
		mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		return this;
	}

	public DateTimePickerDialog setButtonOkOnClickListener(View.OnClickListener listener) {
		findViewById(R.id.button_ok).setOnClickListener(listener);
		return this;
	}

	/** The picked date and time, at the start of its minute. */
	public Calendar getCurrentCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		return calendar;
	}
}
