/*
 * Opens or creates the SQLite database described by DBConfig and builds the t_test table when the
 * file is first created; the upgrade hook changes nothing.
 */
package com.bellatro.baseframework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellatro.baseframework.util.Logger;

public class JTDBHelper extends SQLiteOpenHelper {
    public JTDBHelper(Context context) {
        super(context, DBConfig.DB_NAME, null, DBConfig.DB_VERSION);
        Logger.d("JTDBHelper", "DatabaseHelper Constructor");
    }
    
    /**
     * SQLiteOpenHelper calls this only once, when the database file does not exist yet, before the
     * first open returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 注意一次只能执行一条
        db.execSQL(DBConfig.CREATE_T_TEST);
    }

    /**
     * Called when DB_VERSION is higher than the version stored in the existing file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    
    }
    
}
