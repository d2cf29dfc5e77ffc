/*
 * Data-access object for BizState rows, built on ORMLite DAOs taken from the shared
 * DatabaseHelper; BizBL calls its protected methods and handles their SQLExceptions. Queries and
 * deletes filter on the "uid" column, while the max-id lookup runs raw SQL against the helper's
 * readable database.
 */
package com.bellatro.bnote.biz.bl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;

import java.sql.SQLException;
import java.util.List;

public class BizDao {
	
	private static final String TAG = BizDao.class.getSimpleName();
	
	private  Dao<BizState, Integer> bizStateDao;
	private Dao<Biz, String> bizDao;
	private DatabaseHelper helper;
	
	public BizDao(Context context) {
		helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		initDao(helper);
	}
	
	private void initDao(DatabaseHelper helper) {
		try {
			bizDao = helper.getBizDao();
			bizStateDao = helper.getBizStateDao();
		} catch (SQLException e) {
			e.printStackTrace();
			// Rethrown unchecked so construction fails, rather than leaving null DAOs that later
			// calls would dereference.
			throw new RuntimeException("init failed", e);
		}
	}
	
	/** 
	 * 创建一个业务状态对象
	 * 
	 * @param bizState 业务状态对象
	 * @return int 状态 
	 */
	protected int createBizState(BizState bizState) throws SQLException {
		return bizStateDao.create(bizState);
	}
	
	protected List<BizState> queryBizStateByUid(String uid) throws SQLException {
		return bizStateDao.queryForEq("uid", uid);
	}
	
	/**
	 * 删除指定用户的业务阶段数据
	 * 
	 * @param uid 用户的id
	 * @return int 删除的条数
	 */
	protected int deleteBizStateByUid(String uid) throws SQLException {
		DeleteBuilder<BizState, Integer> deleteBuilder = bizStateDao.deleteBuilder();
		// Restricts the delete to the given uid; without the where clause, prepare() would delete
		// every BizState row.
		deleteBuilder.where().eq("uid", uid);
		PreparedDelete<BizState> bizStatePrepared = deleteBuilder.prepare();
		return bizStateDao.delete(bizStatePrepared);
	}
	
	/** 获取业务状态表中最大的id值，不大于0时返回1 */
	protected int queryBizStateMaxId(String uid){
		// Starts at 1 so that a query failure or an empty cursor still yields 1.
		int bizStateId = 1;
		String sql = "SELECT max(id) FROM bizstate";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				bizStateId = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		// Clamps zero or negative results to 1, so callers always get a positive id.
		if (bizStateId <= 0) {
			bizStateId = 1;
		}
		
		return bizStateId;
	}
}
