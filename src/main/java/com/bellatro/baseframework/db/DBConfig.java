/*
 * Constants for the SQLite database: the file name, the schema version and the single t_test table
 * with its column names, plus the CREATE statement assembled from them.
 */
package com.bellatro.baseframework.db;

public class DBConfig {
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "test.db";
    
    public static final String T_TEST = "t_test";
    public static final String TEST_TID = "tid";
    public static final String TEST_TITLE = "title";
    public static final String TEST_COUNT = "count";
    
    /**
     * IF NOT EXISTS makes the statement do nothing when the table is already present. All three
     * data columns are varchar, so count is stored as text.
     */
    public static final String CREATE_T_TEST = "create table IF NOT EXISTS "
                                            + T_TEST 
                                            + "(id integer primary key autoincrement, " 
                                            + TEST_TID + " varchar(10), "
                                            + " " + TEST_TITLE + " varchar(100), "
                                            + " " + TEST_COUNT + " varchar(100)"
                                            + ");";
}
