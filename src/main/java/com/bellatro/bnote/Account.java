package com.bellatro.bnote;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.db.DatabaseHelper;
import com.bellatro.bnote.pojo.User;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.SharedPreferencesUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Process-wide holder of the signed-in user. It mirrors one User row keyed by uid and the
 * "id"/"last_id" keys in the "profile" preferences.
 */
public class Account {
	private static final String UID = "id";
	private static final String LAST_UID = "last_id";
	private static Account instance;
	private String uid;
	private String phone;
	private String token;
	private Dao<User,String> userDao;
	private Context mContext;
	private SharedPreferencesUtil sharedPreferences;
	
	/**
	 * Lazily created and not synchronized. The Context from the first call is kept for the life of
	 * the process.
	 */
	public static Account getAccount(Context context) {
		if (instance == null) instance = new Account(context);
		return instance;
	}
	
	private Account(Context context) {
		mContext = context;
		try {
			sharedPreferences = SharedPreferencesUtil.getInstance("profile");
			uid = sharedPreferences.getString(context, UID);
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			userDao = dbHelper.getUserDao();
			// Runs after uid is read from preferences, so it loads phone and token from the row
			// matching the stored uid. If no row matches, the fields stay as they are.
			query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every count and query filters on the current uid field. Changing uid therefore changes which
	 * row save() creates or updates.
	 */
	private QueryBuilder<User,String> getQueryBuilder() throws SQLException {
		QueryBuilder<User,String> queryBuilder = userDao.queryBuilder();
		queryBuilder.setWhere(queryBuilder.where().eq(UID, uid));
		return queryBuilder;
	}
	
	public void setAndSaveAccount(String uid,String phone,String token) {
		setUid(uid);
		setPhone(phone);
		setToken(token);
		try {
			save();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getUid() {
		return uid;
	}
	
	/**
	 * When no user is signed in, such as after logout(), this falls back to the last uid ever
	 * saved.
	 */
	public String getLastUid() {
		String lastUid;
		if (TextUtils.isEmpty(uid)) {
			lastUid = sharedPreferences.getString(mContext, LAST_UID);
		} else {
			lastUid = uid;
		}
		return lastUid;
	}
	
	/**
	 * Null or empty input is ignored, so the setAndSave* methods never clear a field. Only
	 * deleteUser() resets them.
	 */
	private boolean setUid(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			this.uid = uid;
			return true;
		}
		return false;
	}
	
	public void setAndSaveUid(String uid) throws SQLException {
		if (setUid(uid)) save(); 
	}
	
	public String getPhone() {
		return phone;
	}
	
	private boolean setPhone(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			this.phone = phone;
			return true;
		}
		return false;
	}
	
	public void setAndSavePhone(String phone) throws SQLException {
		if (setPhone(phone)) save();
	}
	
	public String getToken() {
		return token;
	}
	
	private boolean setToken(String token) {
		if (!TextUtils.isEmpty(token)) {
			this.token = token;
			return true;
		}
		return false;
	}
	
	public void setAndSaveToken(String token) throws SQLException {
		if (setToken(token)) save();
	}
	
	public void logout() {
		try {
			deleteUser();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void query() throws SQLException {
		QueryBuilder<User,String> queryBuilder = getQueryBuilder();
		PreparedQuery<User> query = queryBuilder.prepare();
		LogUtil.d("Account",queryBuilder.prepareStatementString());
		List<User> users = userDao.query(query);
		if (users.size() > 0) {
			User user = users.get(0);
			this.uid = user.id;
			this.phone = user.phone;
			this.token = user.token;
		}
	}
	
	
	/**
	 * Preferences are written before the row. Creates the row when none with this uid exists,
	 * otherwise updates it.
	 */
	private void save() throws SQLException {
		cacheUid();
		User user = new User();
		user.id = uid;
		user.phone = phone;
		user.token = token;
		if (getUserCount() <= 0) {
			userDao.create(user);
		} else {
			userDao.update(user);
		}
	}
	
	private void deleteUser() throws SQLException {
		if (getUserCount() > 0) {
			User user = new User();
			user.id = uid;
			user.phone = phone;
			user.token = token;
			userDao.delete(user);
			// Runs only when a row was found. LAST_UID is left in place so getLastUid() still
			// answers after logout.
			uid = phone = token = null;
			sharedPreferences.remove(mContext, UID);
		}
	}
	
	private long getUserCount() throws SQLException {
		QueryBuilder<User,String> queryBuilder = getQueryBuilder();
		LogUtil.d("Account", queryBuilder.prepareStatementString());
		long count = queryBuilder.countOf();
		return count;
	}
	
	private void cacheUid() {
		String cuid = sharedPreferences.getString(mContext, UID);
		// Both keys are rewritten only when the uid differs from the cached one.
		if (!cuid.equals(uid)) {
			sharedPreferences.put(mContext, UID, uid);
			sharedPreferences.put(mContext, LAST_UID, uid);
		}
	}
}
