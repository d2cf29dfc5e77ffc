/*
 * Seeds a user's business-state rows through `BizBL`. `initBizStateData` reads
 * `hasCurrentUserBizState`. When it returns -1, the rows are inserted. When it returns -2, the old
 * rows are deleted and reinserted, but only if the delete reports more than zero rows. Any other
 * result leaves the data as it is.
 */
package com.bellatro.bnote.sign.bl;

import android.content.Context;

import com.bellatro.bnote.biz.bl.BizBL;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.util.LogUtil;

public class SignBL {
	
	private static final String TAG = SignBL.class.getSimpleName();
	public SignBL(){
		
		
	}
	
	public void initBizStateData(Context context, String uid){
		
		BizBL bizBL = new BizBL(context);
		int result = bizBL.hasCurrentUserBizState(uid);
		if(result==-1){
			
			//执行插入数据
			insertBizState(bizBL, uid);
			
		}else if(result==-2){
			
			//deleteBizStateByUid(String uid)， 返回值>0时才重新插入
			int res = bizBL.deleteBizStateByUid(uid);
			// When the delete removes nothing, nothing is inserted either, so this call leaves the
			// user with no rows from this path.
			if(res>0){
				
				//删除成功后，执行插入数据
				insertBizState(bizBL, uid);
			}
		}
	}
	
	/**
	 * 插入数据，流程如下：
	 * 1. 获取当前数据库表中最大的一个id号
	 * 2. 循环Constants.bizStates数组，依次插入数据
	 */
	private void insertBizState(BizBL bizBL, String uid){
		
		// New ids continue from the current maximum; for example, a max of 10 and three states
		// give ids 11, 12 and 13.
		int currentMaxId = bizBL.getBizStateMaxId(uid);
		LogUtil.d(TAG, "cunrrent max id:"+currentMaxId);
		for(int i = 0; i < Constants.bizStates.length; i++ ){
			
			String bizName = Constants.bizStates[i];
			boolean isSystem = true;
			boolean isDefault = true;
			// All entries are system states, and all are default except the two at the
			// `CLOSE_BIZ_STATE` and `LOST_BIZ_STATE` indexes.
			if(i==Constants.CLOSE_BIZ_STATE || i ==Constants.LOST_BIZ_STATE){
				
				isDefault = false;
			}
			
			// The array index `i` is passed as the first constructor argument, so an entry's
			// position in `Constants.bizStates` matters.
			BizState bizState = new BizState(i, bizName, isSystem, isDefault);
			currentMaxId ++;			
			bizState.id = currentMaxId;
			bizState.uid = uid;
			
			bizBL.createBizState(bizState);
			
		}
	}
	
}
