/*
 * Business-logic layer over BizDao for per-user business-state rows. It forwards the create,
 * query, delete and max-id calls, and turns any SQLException into a printed stack trace plus a
 * fallback result (a null list or -1). hasCurrentUserBizState builds on getBizStatesByUid to sort
 * a user's stored states into missing, malformed or valid.
 */
package com.bellatro.bnote.biz.bl;

import android.content.Context;

import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.pojo.BizState;

import java.sql.SQLException;
import java.util.List;

public class BizBL {

	private static final String TAG = BizBL.class.getSimpleName();
	private BizDao dao;
	
	public BizBL(Context context) {
		dao = new BizDao(context);
	}

	/** 创建业务阶段 */
	public void createBizState(BizState bizState){
		try {
			dao.createBizState(bizState);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/** 根据uid查询业务阶段 */
	public List<BizState> getBizStatesByUid(String uid){
		// Stays null when the query throws, and hasCurrentUserBizState reads that as a failed
		// lookup.
		List<BizState> bizStates = null;
		try {
			bizStates = dao.queryBizStateByUid(uid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bizStates;
	}
	
	/** 获取业务状态表中最大的id值 */
	public int getBizStateMaxId(String uid) {
		return dao.queryBizStateMaxId(uid);
	}
	
	/**
	 * 删除指定用户的业务阶段数据
	 * 
	 * @param uid 用户的id
	 * @return int 删除成功返回删除条数，失败返回-1
	 */
	public int deleteBizStateByUid(String uid) {
		// Stays -1 only when the delete throws; otherwise it holds the dao's row count, which may
		// be 0.
		int state = -1;
		try {
			state = dao.deleteBizStateByUid(uid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return state;
	}
	
	/** 检验是否存在当前用户的业务状态对象
	 * -2.业务状态对象异常 
	 * -1.无业务状态对象. 
	 * 1.业务状态对象存在且有效
	 * 
	 * @param uid 用户ID
	 * @return int 状态
	 */
	public int hasCurrentUserBizState(String uid) {
		int state = -2;
		List<BizState> list = getBizStatesByUid(uid);
		//查询失败，返回-2
		if (list == null) {
			return state;
		}
		// A valid set has exactly one row for each entry of Constants.bizStates; any other nonzero
		// count leaves state at -2.
		int len = list.size();
		//不存在，返回-1
		if (len <= 0) {
			state = -1;
		} else if (len < Constants.bizStates.length || len > Constants.bizStates.length) {
			//-2业务状态对象异常
		} else {//业务状态对象存在，有效
			int size = list.size();
			for (int i = 0; i < size; i++) {
				BizState bs = list.get(i);
				int id = bs.stateId;
				int index = i + 1;
				// Compares each row with every later row; e.g. stateIds [1,2,1] return -2 when i=0
				// meets j=3.
				for (int j = size; j > index; j--) {
					bs = list.get(j - 1);
					int cid = bs.stateId;
					if (cid == id) {//有相同的业务id值. 表示数据有问题(即数据表会存在两个或两个以上相同业务id数据值)，需要删除
						return state;
					}
				}
			}
			state = 1;
		}
		
		return state;
	}
}
