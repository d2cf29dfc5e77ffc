/*
 * Draws the letters A to Z and # evenly down its height and turns a touch into one of those
 * letters. On down or move it highlights the bar and shows the letter in the TextView given to
 * setTextView. It then scrolls the ListView given to setListView to the position its adapter
 * returns for that letter; the adapter must be a SectionIndexer. On up, the background is cleared.
 * Both setters must be called before the first touch.
 */
package com.bellatro.bnote.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bellatro.bnote.R;

/**
 * 字母索引侧边栏
 */
public class SideBar extends View {
	private static final char[] INDEX = new char[]{'A', 'B', 'C', 'D', 'E',  
        'F', 'G', 'H', 'I',  'J',  'K', 'L',  'M', 'N', 'O', 'P',  
        'Q',  'R',  'S',  'T', 'U', 'V', 'W', 'X', 'Y', 'Z','#' }; 
	private TextView mDialogText;
	private int color = 0xff858c94;
	private ListView mlistView;
	private SectionIndexer sectionIndexter = null;
	private Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public SideBar(Context context) {
		super(context);
		init();
	}

    /**
     * 初始化字体属性
     */
    private void init(){
		paint.setColor(color);
		paint.setTextSize(12);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
    }
    
	/**
	 * 为SideBar绑定ListView
	 */
	public void setListView(ListView mlistView) {
		this.mlistView = mlistView;
		// The cast requires the adapter to implement SectionIndexer. If no adapter is set yet, the
		// field stays null and the touch handler repeats the lookup.
		sectionIndexter = (SectionIndexer)mlistView.getAdapter();
	}

	/**
	 * 设置用于显示的TextView
	 */
	public void setTextView(TextView mDialogText) {
		this.mDialogText = mDialogText;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		final int y = (int) event.getY();
    	// Each letter owns an equal band of the height. A 540 px bar gives 20 px bands, so y 45
    	// maps to index 2, 'C'. Touches above or below the bar are clamped to 0..26.
    	int idx = y / (getMeasuredHeight() / INDEX.length);	// 当前触摸索引
		if (idx >= INDEX.length) {
            idx = INDEX.length-1;
        } else if (idx < 0) {
            idx = 0;
        }
		if (event.getAction() == MotionEvent.ACTION_DOWN|| event.getAction() == MotionEvent.ACTION_MOVE) {
			setBackgroundResource(R.drawable.scrollbar_bg);
			mDialogText.setVisibility(View.VISIBLE);
			mDialogText.setText(String.valueOf(INDEX[idx]));
			mDialogText.setTextSize(34);
			if(sectionIndexter == null){
				sectionIndexter = (SectionIndexer)mlistView.getAdapter();
			}
			// The char widens to its character code, for example 'C' to 67, and that code is
			// passed as the section value.
			int position = sectionIndexter.getPositionForSection(INDEX[idx]);	// 在底栏上点击时，对ListView进行同步定位.
			// -1 means no section for this letter, so the list stays where it is.
			if (position == -1) {
				return true;
			}
			mlistView.setSelection(position);
		} else {
			// Any other action, such as up or cancel, hides the letter popup.
			mDialogText.setVisibility(View.INVISIBLE);
		}
		
		//触摸结束后恢复背景底色
		if(event.getAction() == MotionEvent.ACTION_UP){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(new ColorDrawable(0x00000000));
			}else{
				setBackgroundDrawable(new ColorDrawable(0x00000000));
			}
		}
		return true;
	}

	/**
	 * 绘制字母索引
	 */
	protected void onDraw(Canvas canvas) {
		float widthCenter = getMeasuredWidth() / 2;
		float height = getMeasuredHeight() / INDEX.length;
		for (int i = 0; i < INDEX.length; i++) {
			// Each letter's baseline falls at the bottom of its band, centred horizontally.
			canvas.drawText(String.valueOf(INDEX[i]), widthCenter, height * (i + 1), paint);
		}
		invalidate();
		super.onDraw(canvas);
	}
	
}
