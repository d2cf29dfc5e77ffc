/*
 * Maps one row of the ORMLite table "user" to an object with three string columns; the column-name
 * constants let queries name these columns without repeating the literals.
 */
package com.bellatro.bnote.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class User {
    public final static String COLUMN_ID = "id";
    public final static String COLUMN_PHONE = "phone";
    public final static String COLUMN_TOKEN = "token";

    /**
     * The id column is the primary key, so ORMLite finds, updates and deletes a user by this
     * string value.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true, dataType = DataType.STRING)
    public String id;

    @DatabaseField(columnName = COLUMN_PHONE, dataType = DataType.STRING)
    public String phone;

    @DatabaseField(columnName = COLUMN_TOKEN, dataType = DataType.STRING)
    public String token;
}
