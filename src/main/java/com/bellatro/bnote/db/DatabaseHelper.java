package com.bellatro.bnote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.pojo.PushNotificationInfo;
import com.bellatro.bnote.pojo.User;

import java.sql.SQLException;

/**
 * Caches one DAO per entity after its first request; close() drops them so the next getter call
 * fetches them again.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getName();

    // name of the database file for your application
    private static final String DATABASE_NAME = "bnote.db";

    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 4;

    /**
     * Appended by renameTable, so "customer" becomes "customer_temp" and the original name is free
     * for onCreate to create a fresh table.
     */
    protected static final String TEMP_SUFFIX = "_temp";

    // database dao objects
    private AndroidDatabaseConnection adbc;
    private Dao<Customer, String> customerDao = null;
    private Dao<BizState, Integer> bizStateDao = null;
    private Dao<Biz, String> bizDao = null;
    private Dao<CustomerBiz, String> customerBizDao = null;
    private Dao<NameCard, String> nameCardDao = null;
    private Dao<CheckinInfo, String> checkinDao = null;
    private Dao<User, String> userDao = null;
    private Dao<PushNotificationInfo, Integer> pushDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.i(TAG, "onCreate");
        try {
            TableUtils.createTable(connectionSource, Customer.class);
            TableUtils.createTable(connectionSource, BizState.class);
            TableUtils.createTable(connectionSource, Biz.class);
            TableUtils.createTable(connectionSource, CustomerBiz.class);
            TableUtils.createTable(connectionSource, NameCard.class);
            TableUtils.createTable(connectionSource, CheckinInfo.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, PushNotificationInfo.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher
     * version number. This allows you to adjust the various data to match the
     * new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");

        // Upgrades run only when they land exactly on DATABASE_VERSION; a downgrade or any other
        // target does nothing here.
        if (newVersion > oldVersion && newVersion == DATABASE_VERSION) {
            updateDBToVersion4(db, oldVersion);
        }
    }

    /**
     * Built on the writable database and reused on later calls until close().
     */
    public AndroidDatabaseConnection getAdbc() {
        if (adbc == null) {
            adbc = new AndroidDatabaseConnection(getWritableDatabase(), true);
        }
        return adbc;
    }

    /**
     * Returns the Database Access Object (DAO) for our Customer class. It will
     * create it or just give the cached value.
     */
    public Dao<Customer, String> getCustomerDao() throws SQLException {
        if (customerDao == null) {
            customerDao = getDao(Customer.class);
        }
        return customerDao;
    }

    public Dao<BizState, Integer> getBizStateDao() throws SQLException {
        if (bizStateDao == null) {
            bizStateDao = getDao(BizState.class);
        }
        return bizStateDao;
    }

    public Dao<Biz, String> getBizDao() throws SQLException {
        if (bizDao == null) {
            bizDao = getDao(Biz.class);
        }
        return bizDao;
    }

    public Dao<CustomerBiz, String> getCustomerBizDao() throws SQLException {
        if (customerBizDao == null) {
            customerBizDao = getDao(CustomerBiz.class);
        }
        return customerBizDao;
    }

    public Dao<NameCard, String> getNameCardDao() throws SQLException {
        if (nameCardDao == null) {
            nameCardDao = getDao(NameCard.class);
        }
        return nameCardDao;
    }

    public Dao<CheckinInfo, String> getCheckinDao() throws SQLException {
        if (checkinDao == null) {
            checkinDao = getDao(CheckinInfo.class);
        }
        return checkinDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<PushNotificationInfo, Integer> getPushDao() throws SQLException {
        if (pushDao == null) {
            pushDao = getDao(PushNotificationInfo.class);
        }
        return pushDao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        super.close();
        adbc = null;
        customerDao = null;
        bizStateDao = null;
        bizDao = null;
        customerBizDao = null;
        nameCardDao = null;
        checkinDao = null;
        userDao = null;
        pushDao = null;
    }


    /**
     * Update db to new version
     */
    private void updateDBToVersion2(SQLiteDatabase db) throws SQLException {
        // add the remark column to customer table
        db.execSQL("ALTER TABLE Customer ADD remark datatype");
    }

    /**
     * Order matters. A version 1 database first gets the remark column. A version 2 database also
     * renames checkininfo. The five shared tables are then renamed before onCreate recreates every
     * table under its original name.
     */
    private void updateDBToVersion3(SQLiteDatabase db, int oldVersion) {
        try {
            // version 2 support
            if (oldVersion < 2) {
                updateDBToVersion2(db);
            } else if(oldVersion == 2) {
                renameTable(db, "checkininfo");
            }
            // Renaming must come before onCreate; otherwise creating a table whose name still
            // exists would fail.
            renameTable(db, "biz");
            renameTable(db, "customer");
            renameTable(db, "bizstate");
            renameTable(db, "namecard");
            renameTable(db, "customerbiz");            
            //recall the onCreate method
            onCreate(db,connectionSource);
            //Execute data migration
            new DataMigrateTask(db, this, oldVersion).execute();            
        } catch (SQLException e) {
            // A failure here is only logged, and onUpgrade still returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Chains the older steps: versions below 3 run the version 3 step first, then every older
     * version gets the push notification table.
     */
    private void updateDBToVersion4(SQLiteDatabase db, int oldVersion) {
        // version3 support
        if (oldVersion < 3) {
            updateDBToVersion3(db, oldVersion);
        }
        try {
            TableUtils.createTable(connectionSource, PushNotificationInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void renameTable(SQLiteDatabase db, String tableName) {
        // rename table
        String upgradeSql = "ALTER TABLE " + tableName + " RENAME TO "
                + tableName + DatabaseHelper.TEMP_SUFFIX;
        db.execSQL(upgradeSql);
    }
}
