/*
 * Draws a vertical letter index of 27 equal bands, "#" then A to Z. Touching or dragging reports
 * the letter under the finger to the listener once per change of letter, and tints the background
 * while the finger is down.
 */
package com.bellatro.bnote.namecard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 名片列表的拼音首字母侧边栏，WORDS与NameCard的首字母分组一致："#"在前，A-Z在后
 */
public class PinyinSideBar extends View {

	public static final String[] WORDS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PinyinSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xff555555);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float band = (float) getHeight() / WORDS.length;
		for (int i = 0; i < WORDS.length; i++) {
			// Each letter's baseline sits at the bottom of its band: on a 540 px bar each band is
			// 20 px, so "A" (i = 1) is drawn at y = 40.
			canvas.drawText(WORDS[i], getWidth() / 2f, band * (i + 1), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int idx = (int) (event.getY() / getHeight() * WORDS.length);
		// The touch height picks a band and is clamped, so a drag above or below the bar gives "#"
		// or "Z". For example, y = 45 on 540 px gives 45 / 540 * 27 = 2, which is "B".
		idx = Math.max(0, Math.min(WORDS.length - 1, idx));
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Resetting mChoose means the next touch reports its letter even when it is the same
			// one.
			mChoose = -1;
			setBackgroundColor(0x00000000);
		} else {
			setBackgroundColor(0x33000000);
			if (idx != mChoose && mListener != null) {
				mListener.onTouchingLetterChanged(WORDS[idx]);
			}
			mChoose = idx;
		}
		return true;
	}
}
