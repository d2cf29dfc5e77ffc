/*
 * Draws a funnel chart of business-state counts, with a column of labelled rows beside it.
 * setDatas or resetData store the ordered map, the total and the entry count, then rebuild
 * everything in a fixed order. initParameters first measures the base images into the shared sizes
 * mItemHeight, mItemWidth and mTopDiff. The funnel bitmap, the percentage labels on it, the
 * right-hand rows and the divider lines all read those sizes, so each part lines up row for row.
 * Rows with a non-zero count forward clicks, with their BizState tag, to the registered listener.
 */
package com.bellatro.bnote.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellatro.bnote.R;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.pojo.BizState;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 漏斗形控件
 */
public class FunnelShapedView extends LinearLayout{
	
	private Context mContext;
	private LinearLayout mLeftFunnelShapedLayout;
	private LinearLayout mRightBizItemLayout,mLinesLayout;
	private Resources mRes;
	private OnFunnelItemClickListener mOnFunnelItemClickListener;
	private int mTopDiff;
	private int mItemHeight;
	private int mItemWidth;
	private Paint paint = new Paint(); 
	private int mDataSize;
	/**
	 * This map keeps insertion order, which sets the top-to-bottom order of segments, labels and
	 * rows; each key's stateId picks its coloured images.
	 */
	private LinkedHashMap<BizState,Integer> datas = new LinkedHashMap<BizState, Integer>();
	private int mBaseBitmapHeight;
	private int mBaseBitmapWidth;
	private long bizCount;
	
	public FunnelShapedView(Context context) {
		super(context);
		init(context);
	}

	public FunnelShapedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
    	this.mRes = getResources();
    	View.inflate(context, R.layout.funnel_shape_view, this);
    	mLeftFunnelShapedLayout = (LinearLayout) findViewById(R.id.leftFunnelShapedLayout);
    	mRightBizItemLayout = (LinearLayout) findViewById(R.id.rightBizItemLayout);
    	mLinesLayout = (LinearLayout) findViewById(R.id.linesLayout);
	}
	
	
	
	/**
	 * Rebuilds without clearing the three containers first, so it suits the first fill only;
	 * resetData clears them before rebuilding.
	 */
	public void setDatas(LinkedHashMap<BizState, Integer> datas,long bizCount) {
		this.datas = datas;
		this.bizCount = bizCount;
		mDataSize = datas.size();
		init();
	}

	/**
	 * 重置几哥数据统计
	 * @param datas
	 */
	public void resetData(LinkedHashMap<BizState, Integer> datas,long bizCount){
		this.datas = datas;
		this.bizCount = bizCount;
		mDataSize = datas.size();
		// The old children must go before init() adds one label, one row and one line per entry,
		// or the previous set would stay in front of the new one.
		mLeftFunnelShapedLayout.removeAllViews();
		mRightBizItemLayout.removeAllViews();
		mLinesLayout.removeAllViews();
		init();
	}

	/**
	 * 设置每条业务状态的点击事件
	 * @param onFunnelItemClickListener
	 */
	public void setOnFunnelItemClickListener(OnFunnelItemClickListener onFunnelItemClickListener) {
		this.mOnFunnelItemClickListener = onFunnelItemClickListener;
	}

	/**
	 * initParameters must run first, because every later step reads the sizes it computes.
	 */
	private void init(){
		initParameters();
		setUpLeftFunnelShapedLayout();
		setUpRightBizItem();
		drawLines();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParameters(){
	    Bitmap top = BitmapFactory.decodeResource(mRes, R.drawable.loudou_0gz);
		Bitmap base = BitmapFactory.decodeResource(mRes, R.drawable.loudou_0);
		// Half the cap image height less 2; for example, a 40 px cap gives 18. It offsets the
		// funnel downward and is doubled as the first row's top margin.
		mTopDiff = (int) (top.getHeight()*0.5)-2;
		mBaseBitmapHeight = base.getHeight();
		mBaseBitmapWidth = base.getWidth();
		// Dividing by the entry count plus one leaves room for the narrowing. For example, a
		// 250x300 base with 4 entries gives itemSize 5, mItemWidth 50 and mItemHeight 60.
		int itemSize = mDataSize+1;
		mItemHeight = base.getHeight()/itemSize;
		mItemWidth = base.getWidth()/itemSize;
		// These bitmaps are decoded only for their sizes, so they are recycled at once.
		top.recycle();
		base.recycle();
	}
	
	/**
	 * 图形计算
	 */
	@SuppressLint("NewApi") private void setUpLeftFunnelShapedLayout() {
		Bitmap bgImage = buildFunnelImage();
		Drawable funnelBackgroundDrawble = new BitmapDrawable(mRes, bgImage);
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mLeftFunnelShapedLayout.setBackgroundDrawable(funnelBackgroundDrawble);
		}else{
			mLeftFunnelShapedLayout.setBackground(funnelBackgroundDrawble);
		}
		//添加文字
		addTextViews();
	}

	/**
	 * 创建漏斗Bitmap
	 * @return
	 */
	private Bitmap buildFunnelImage() {
		// The canvas is taller than the base image by mTopDiff, so the cap drawn at the top fits
		// above the segments.
		Bitmap output = Bitmap.createBitmap(mBaseBitmapWidth,mBaseBitmapHeight + mTopDiff,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int i =0;
        Set<BizState> set = datas.keySet();
    	Iterator<BizState> l = set.iterator();
        while(l.hasNext()){
        	BizState biz = l.next();
        	int cnt = datas.get(biz);
        	// Only the first entry draws the cap. A zero count keeps the grey image; otherwise
        	// stateId indexes TOP_FUNNEL_SHAPE_IDS, so it must lie in 0..5.
        	if(i == 0){
        		Bitmap top;
        		int id = R.drawable.loudou_0gz;
        		if(cnt!=0){
        			id = TOP_FUNNEL_SHAPE_IDS[biz.stateId];
        		}
        		top = BitmapFactory.decodeResource(mRes, id);
        		canvas.drawBitmap(top, 0, 0, paint);
        		top.recycle();
        	}
        	// Segments follow the same rule: grey for a zero count, otherwise FUNNEL_SHAPE_IDS by
        	// stateId.
        	int resId = R.drawable.loudou_0;
        	if(cnt!=0){
      	         resId = FUNNEL_SHAPE_IDS[biz.stateId];
        	}

    		Bitmap image = scaleBitmap(resId, mDataSize, i+1);
    		// Each segment shifts right by half an item width and down by one item height per
    		// step. With mItemWidth 50, mItemHeight 60 and mTopDiff 18, segment 2 lands at (50,
    		// 138).
    		canvas.drawBitmap(image, (int)(mItemWidth*0.5*i), mItemHeight * i +mTopDiff, paint);		    			
    		image.recycle();
    		i++;
        }
		return output;
	}
	
	/**
	 * 按照比例缩放bitmap
	 * @param total 最大可以缩放成的bitmap大小
	 * @param select 期望缩放的bitmap大小
	 */
	private Bitmap scaleBitmap(int id,int total,int select){
		Bitmap go = BitmapFactory.decodeResource(mRes, id);
		int width = go.getWidth();
		int height = go.getHeight();
		// The scale is (total+1-select+1)/(total+1). With total 4, select 1 gives 1.0, select 2
		// gives 0.8 and select 4 gives 0.4, so lower segments shrink in equal steps.
		float times = total + 1;
		float scale = times-select+1;
		scale = scale/times;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(go, 0, 0,width, height, matrix, true);  
		// createBitmap can return the source itself when the transform changes nothing, so the
		// source is recycled only when a new bitmap came back.
		if(resizedBitmap != go){
			go.recycle();
		}
		return resizedBitmap;
	}
	
	/**
	 * 添加文字TextView
	 */
	private void addTextViews(){
		int textSize = 12;
		int i = 0;
		// Half an item width on each side centres each label over its narrowing segment.
		int m = mItemWidth/2;
		int white = mRes.getColor(R.color.white);
        Set<BizState> set = datas.keySet();
    	Iterator<BizState> l = set.iterator();
    	while(l.hasNext()){
    		BizState bizState = l.next();
    		int cnt = datas.get(bizState);
			TextView tv = new TextView(mContext);
			tv.setTag(bizState);
			// Label width shrinks by one item width per row; with mItemWidth 50 and 4 entries, the
			// widths run 200, 150, 100 and 50.
			tv.setWidth(mItemWidth*(mDataSize-i));
			tv.setHeight(mItemHeight-1);
			tv.setGravity(Gravity.CENTER);
			//计算百分比
			if(this.bizCount == 0){
				tv.setText("0%");
			}else{
				float result =  cnt*100f / this.bizCount;
				tv.setText(new StringBuilder(String.valueOf(Math.round(result))).append("%").toString());
			}
			tv.setTextColor(white);
			tv.setTextSize(textSize);
			// Zero-count labels get no click listener, so they cannot be selected.
			if(cnt != 0){
				tv.setOnClickListener(mItemOnClickListener);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Doubling mTopDiff pushes the first label below the cap; later labels follow with no
			// gap.
			if (i == 0) {
				params.topMargin = mTopDiff * 2;
			} else {
				params.topMargin = 0;
			}
			params.bottomMargin = 0;
			params.leftMargin = m;
			params.rightMargin = m;
			params.gravity = Gravity.CENTER;
			mLeftFunnelShapedLayout.addView(tv, params);
    		i++;
    	}
	}

	/**
	 * Indexed by BizState.stateId, with six cap images in all.
	 */
	private static final int[] TOP_FUNNEL_SHAPE_IDS = new int[]{
		R.drawable.loudou_1gz,
		R.drawable.loudou_2gz,
		R.drawable.loudou_3gz,
		R.drawable.loudou_4gz,
		R.drawable.loudou_5gz,
		R.drawable.loudou_6gz
		};
	
	private static final int[] FUNNEL_SHAPE_IDS = new int[]{
		R.drawable.loudou_1,
		R.drawable.loudou_2,
		R.drawable.loudou_3,
		R.drawable.loudou_4,
		R.drawable.loudou_5,
		R.drawable.loudou_6
		};
	
	
	/**
	 * 创建业务状态文字
	 */
	private void setUpRightBizItem(){
        int i = 0;
        Set<BizState> set = datas.keySet();
    	Iterator<BizState> l = set.iterator();
    	while(l.hasNext()){
    		BizState state = l.next();
    		int cnt = datas.get(state);
			LinearLayout view = (LinearLayout) View.inflate(mContext, R.layout.item_report_biz,null);
			TextView tvBizStateNumber = (TextView) view.findViewById(R.id.tvBizStateNumber);
			tvBizStateNumber.setText(new StringBuilder("").append(i+1).toString());
			// stateId also indexes Constants.bizstateNumberImageIds to pick the number badge
			// background.
			tvBizStateNumber.setBackgroundResource(Constants.bizstateNumberImageIds[state.stateId]);
			TextView tvBizName = (TextView) view.findViewById(R.id.tvBizName);
			tvBizName.setText(state.text);
			TextView tvBizCount = (TextView) view.findViewById(R.id.tvBizCount);
			tvBizCount.setText(new StringBuilder(String.valueOf(cnt)).toString());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if(i!=0){
				params.topMargin = 0;
			}else{
				params.topMargin = mTopDiff*2;
			}
			// Row height equals the label height, mItemHeight-1, so each row sits level with its
			// funnel segment.
			params.height = mItemHeight-1;
			view.setTag(state);
			if(cnt!=0){
				view.setOnClickListener(mItemOnClickListener);
			}
			mRightBizItemLayout.addView(view,params);
			i++;
    	}
	}
	
	/**
	 * 创建线条
	 */
	private void drawLines(){

		int lineWidth = mBaseBitmapWidth;
		int itemHeight = mItemHeight-3;
        
    	for(int i =0;i<mDataSize;i++){
    		View view = View.inflate(mContext, R.layout.cut_line, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			if(i!=0){
				params.topMargin = itemHeight;
			}else{
				// The first line is offset past the doubled cap height plus half a row; later
				// lines use the row spacing alone.
				params.topMargin = mTopDiff*2 +itemHeight/2;
			}
			// The line steps left by half an item width per entry. With mItemWidth 50 and 4
			// entries, i=0 gives 237.5, truncated to 237 plus 1 = 238, and i=1 gives 213.
			params.leftMargin = (int)(mItemWidth*(mDataSize-i*0.5+0.75)) +1;
			// Each line is 2 px tall and as wide as the base funnel image.
			params.height = 2;
			params.width = lineWidth;
			mLinesLayout.addView(view, params);
    	}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
     * 业务项条目点击事件
     */
    private OnClickListener mItemOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored until a listener is set; the tag is the BizState stored when the
			// label or row was built.
			if(mOnFunnelItemClickListener!=null){
				BizState bizState = (BizState) v.getTag();
				mOnFunnelItemClickListener.onItemClick(v,bizState);
			}
		}
	};
	
	/**
	 * 漏斗形模型的业务状态统计点击事件
	 *
	 */
	public interface OnFunnelItemClickListener{
		void onItemClick(View v,BizState bizState);
	}

}
