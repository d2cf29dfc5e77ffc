/*
 * Copies rows from the older schema's *_temp tables into the tables managed through
 * DatabaseHelper's DAOs. Each migrated record gets a fresh UUID string id and the Add sync state.
 * The constructor inserts a user row that holds only a new id. doInBackground then runs the copy
 * steps in a fixed order, and three SparseArrays map old integer ids to new ids so that later
 * steps can resolve references. onPostExecute drops the temp tables. Each step catches
 * SQLException, prints it, ends its own loop, and lets the next step run.
 */
package com.bellatro.bnote.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.bellatro.bnote.consts.SyncState;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.StringUtils;

import java.sql.SQLException;

public class DataMigrateTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "DataMigrateTask";

    private DatabaseHelper databaseHelper;
    private SQLiteDatabase mDatabase;
    private int oldVersion;
    /**
     * Old customer id to new UUID. migrateCustomerData fills it and migrateCustomerBizData reads
     * it; SparseArray.get returns null for an old id that was never put.
     */
    private SparseArray<String> customerIdMap = new SparseArray<String>();
    /**
     * Old biz id to new UUID. migrateBizData fills it; the customer-biz and check-in steps read
     * it.
     */
    private SparseArray<String> bizIdMap = new SparseArray<String>();
    /**
     * Old name card id to new UUID. migrateBizcardData fills it and migrateCustomerData reads it.
     */
    private SparseArray<String> bizcardIdMap = new SparseArray<String>();

    /**
     * The insert runs at once on the constructing thread and on the given database, before execute
     * is ever called.
     */
    public DataMigrateTask(SQLiteDatabase db, DatabaseHelper databaseHelper, int oldVersion) {
        this.oldVersion = oldVersion;
        this.databaseHelper = databaseHelper;
        this.mDatabase = db;

        // 插入一条新数据
        String uid = StringUtils.getUUID();
        // The row carries only an id, so its phone and token columns get no value from this
        // statement.
        String sql = "INSERT INTO user(id) VALUES('" + uid + "')";
        LogUtil.d(TAG, sql);
        db.execSQL(sql);
    }

    /**
     * Cards must come before customers, and customers and bizs before the customer-biz links,
     * because each later step reads the id maps filled by the earlier ones. State data depends on
     * no map.
     */
    private void migrateData2NewTable() {
        // Name Card
        migrateBizcardData();

        // customer
        migrateCustomerData();

        // BizState
        migrateBizStateData();

        // biz
        migrateBizData();

        // customerbiz
        migrateCustomerBizData();

        // For any other old version, checkininfo_temp is not read, though onPostExecute still
        // drops it if it exists.
        if (oldVersion == 2) {
            // checkininfo
            migrateCheckinData();
        }
    }

    /**
     * 迁移bizstate数据
     */
    private void migrateBizStateData() {
        String[] columns = new String[] { "id", "text", "enable", "number", "editable" };
        Cursor dbCursor = null;
        try {
            // Rows are sorted by old id, so the new sequential ids follow the old order.
            dbCursor = mDatabase.query("bizstate_temp", columns, null, null, null, null, "id");
            // New keys count from 1, while the old id is kept as stateId. For example, old ids 5
            // and 9 become ids 1 and 2, with stateId 5 and 9.
            int id = 1;
            while (dbCursor.moveToNext()) {
                int stateId = dbCursor.getInt(0);
                String text = dbCursor.getString(1);
                short enable = dbCursor.getShort(2);
                int number = dbCursor.getInt(3);
                short editable = dbCursor.getShort(4);

                BizState state = new BizState();
                state.id = id++;
                state.stateId = stateId;
                state.text = text;
                // Only a stored 1 becomes true; any other value becomes false.
                state.enable = (enable == 1);
                state.number = number;
                state.editable = (editable == 1);

                // ORMLite's createIfNotExists leaves an existing row with the same id unchanged
                // and does not overwrite it.
                databaseHelper.getBizStateDao().createIfNotExists(state);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    /**
     * 迁移名片数据
     */
    private void migrateBizcardData() {
        // The cursor reads below go by position, so this array's order must match the getX indexes
        // that follow.
        String[] columns = new String[] { "id", "cardPic", "chineseName", "englishName", "department", "job", "isCustomer", "localState",
                "mobilePhone", "homePhone", "officePhone", "faxPhone", "otherPhone1st", "otherPhone2nd", "otherPhone3rd",
                "emailAddress", "email2nd", "email3rd", "homePage", "company", "companyAddress", "birthYear", "birthMonth", "birthDay",
                "createTime", "modifyTime" };

        Cursor dbCursor = null;
        try {
            dbCursor = mDatabase.query("namecard_temp", columns, null, null, null, null, "id");

            while (dbCursor.moveToNext()) {
                int id = dbCursor.getInt(0);
                String cardpic = dbCursor.getString(1);
                String chinesename = dbCursor.getString(2);
                String englishname = dbCursor.getString(3);
                String department = dbCursor.getString(4);
                String job = dbCursor.getString(5);
                short iscustomer = dbCursor.getShort(6);
                int localstate = dbCursor.getInt(7);
                String mobilephone = dbCursor.getString(8);
                String homephone = dbCursor.getString(9);
                String officephone = dbCursor.getString(10);
                String faxphone = dbCursor.getString(11);
                String otherphone1st = dbCursor.getString(12);
                String otherphone2nd = dbCursor.getString(13);
                String otherphone3rd = dbCursor.getString(14);
                String emailaddress = dbCursor.getString(15);
                String email2nd = dbCursor.getString(16);
                String email3rd = dbCursor.getString(17);
                String homepage = dbCursor.getString(18);
                String company = dbCursor.getString(19);
                String companyaddress = dbCursor.getString(20);
                int birthYear = dbCursor.getInt(21);
                int birthMonth = dbCursor.getInt(22);
                int birthDay = dbCursor.getInt(23);
                long createtime = dbCursor.getLong(24);
                long updatetime = dbCursor.getLong(25);

                NameCard card = new NameCard();
                // The old integer id is replaced; bizcardIdMap keeps the link for the customer
                // step.
                String newId = StringUtils.getUUID();
                card.id = newId;
                // Built only when all three parts are in range, without zero padding: 1990, 3, 7
                // gives "1990-3-7". Day 31 is accepted for any month.
                if (birthYear > 0 && birthMonth > 0 && birthMonth <= 12 && birthDay > 0 && birthDay <= 31) {
                    card.birthday = birthYear + "-" + birthMonth + "-" + birthDay;
                }
                card.cardPic = cardpic;
                card.chineseName = chinesename;
                card.englishName = englishname;
                card.department = department;
                card.job = job;
                card.mobilePhone = mobilephone;
                card.homePhone = homephone;
                card.officePhone = officephone;
                card.faxPhone = faxphone;
                card.otherPhone1st = otherphone1st;
                card.otherPhone2nd = otherphone2nd;
                card.otherPhone3rd = otherphone3rd;
                card.emailAddress = emailaddress;
                card.email2nd = email2nd;
                card.email3rd = email3rd;
                card.company = company;
                card.homePage = homepage;
                card.companyAddress = companyaddress;
                card.isCustomer = (iscustomer == 1);
                card.createTime = createtime;
                card.updateTime = updatetime;
                card.localState = localstate;
                // Every migrated card is marked as added, so that sync treats it as a new record.
                card.syncState = SyncState.Add.getRemark();

                databaseHelper.getNameCardDao().createIfNotExists(card);

                bizcardIdMap.put(id, newId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    /**
     * 迁移商机数据
     */
    private void migrateBizData() {
        // state_id is copied as is into biz.bizState, so it matches BizState.stateId rather than
        // the new sequential BizState id.
        String[] columns = new String[] { "id", "state_id", "name", "memo", "updateTime", "remindTime", "important" };

        Cursor dbCursor = null;
        try {
            dbCursor = mDatabase.query("biz_temp", columns, null, null, null, null, "id");
            while (dbCursor.moveToNext()) {
                int id = dbCursor.getInt(0);
                int stateId = dbCursor.getInt(1);
                String name = dbCursor.getString(2);
                String remark = dbCursor.getString(3);
                long updateTime = dbCursor.getLong(4);
                long remindTime = dbCursor.getLong(5);
                short important = dbCursor.getShort(6);

                String newBizId = StringUtils.getUUID();
                Biz biz = new Biz();
                biz.id = newBizId;
                biz.name = name;
                biz.remark = remark;
                biz.updateTime = updateTime;
                biz.remindTime = remindTime;
                biz.important = (important == 1);
                biz.syncState = SyncState.Add.getRemark();
                biz.bizState = stateId;
                // No create-time column is read from biz_temp, so the migration time is used; it
                // also replaces an update time of zero or less.
                long currentTime = System.currentTimeMillis();
                biz.createTime = currentTime;
                if (biz.updateTime <= 0) {
                    biz.updateTime = currentTime;
                }

                // Recorded before the insert, so the mapping exists even if createIfNotExists then
                // throws.
                bizIdMap.put(id, newBizId);
                databaseHelper.getBizDao().createIfNotExists(biz);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    /**
     * 迁移客户关联的商机数据
     */
    private void migrateCustomerBizData() {

        // Only the two foreign keys are read; each link gets a new UUID of its own.
        String[] columns = new String[] { "biz_id", "customer_id" };

        Cursor dbCursor = null;
        try {
            dbCursor = mDatabase.query("customerbiz_temp", columns, null, null, null, null, "id");
            while (dbCursor.moveToNext()) {
                int bizId = dbCursor.getInt(0);
                int customerId = dbCursor.getInt(1);

                // Stub objects with only the id set serve as foreign references. An old id that is
                // missing from a map gives a null id.
                Biz biz = new Biz();
                biz.id = bizIdMap.get(bizId);
                Customer customer = new Customer();
                customer.id = customerIdMap.get(customerId);

                CustomerBiz cb = new CustomerBiz(customer, biz);
                cb.id = StringUtils.getUUID();

                databaseHelper.getCustomerBizDao().createIfNotExists(cb);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    /**
     * 签到信息迁移
     */
    private void migrateCheckinData() {
        // The old row's own id is not read, because each check-in gets a new UUID.
        String[] columns = new String[] { "bizId", "bizName", "latitude", "longitude", "address", "checkinTime", "detail" };

        Cursor dbCursor = null;
        try {
            dbCursor = mDatabase.query("checkininfo_temp", columns, null, null, null, null, "id");
            while (dbCursor.moveToNext()) {
                int bizId = dbCursor.getInt(0);
                String bizName = dbCursor.getString(1);
                double latitude = dbCursor.getDouble(2);
                double longitude = dbCursor.getDouble(3);
                String address = dbCursor.getString(4);
                String checkinTime = dbCursor.getString(5);
                String detail = dbCursor.getString(6);

                CheckinInfo cinfo = new CheckinInfo();
                cinfo.id = StringUtils.getUUID();
                cinfo.bizName = bizName;
                cinfo.latitude = latitude;
                cinfo.longitude = longitude;
                cinfo.address = address;
                cinfo.checkinTime = checkinTime;
                cinfo.detail = detail;
                cinfo.syncState = SyncState.Add.getRemark();
                
                // The check-in points to the biz through a stub holding the mapped id; an unmapped
                // old bizId gives null.
                Biz biz = new Biz();
                biz.id = bizIdMap.get(bizId);
                cinfo.biz = biz;
                
                // The create and update times both get the migration time, while the old
                // checkinTime string is kept as read.
                long currentTime = System.currentTimeMillis();
                cinfo.createTime = currentTime;
                cinfo.updateTime = currentTime;

                databaseHelper.getCheckinDao().createIfNotExists(cinfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    /**
     * 客户数据迁移
     */
    private void migrateCustomerData() {
        // Read by position as well, so the order of this array and the indexes below must stay in
        // step.
        String[] columns = new String[] { "id", "nameCardId", "birthday", "avatar", "cardPic", "chineseName", "englishName", "department",
                "job", "mobilePhone", "homePhone", "officePhone", "faxPhone", "otherPhone1st", "otherPhone2nd", "otherPhone3rd",
                "emailAddress", "email2nd", "email3rd", "company", "companyAddress", "companyWebsite", "createTime", "modifyTime",
                "contactId" };

        Cursor dbCursor = null;
        try {
            dbCursor = mDatabase.query("customer_temp", columns, null, null, null, null, "id");
            while (dbCursor.moveToNext()) {
                int id = dbCursor.getInt(0);
                int namecardid = dbCursor.getInt(1);
                String birthday = dbCursor.getString(2);
                String avatar = dbCursor.getString(3);
                String cardpic = dbCursor.getString(4);
                String chinesename = dbCursor.getString(5);
                String englishname = dbCursor.getString(6);
                String department = dbCursor.getString(7);
                String job = dbCursor.getString(8);
                String mobilephone = dbCursor.getString(9);
                String homephone = dbCursor.getString(10);
                String officephone = dbCursor.getString(11);
                String faxphone = dbCursor.getString(12);
                String otherphone1st = dbCursor.getString(13);
                String otherphone2nd = dbCursor.getString(14);
                String otherphone3rd = dbCursor.getString(15);
                String emailaddress = dbCursor.getString(16);
                String email2nd = dbCursor.getString(17);
                String email3rd = dbCursor.getString(18);
                String company = dbCursor.getString(19);
                String companyaddress = dbCursor.getString(20);
                String companywebsite = dbCursor.getString(21);
                long createtime = dbCursor.getLong(22);
                long updatetime = dbCursor.getLong(23);
                String contactid = dbCursor.getString(24);

                Customer customer = new Customer();
                String newId = StringUtils.getUUID();
                customer.id = newId;
                // If the old card id has no mapping, the customer is left without a name card.
                customer.nameCardId = bizcardIdMap.get(namecardid);
                customer.birthday = birthday;
                customer.avatar = avatar;
                customer.cardPic = cardpic;
                customer.chineseName = chinesename;
                customer.englishName = englishname;
                customer.department = department;
                customer.job = job;
                customer.mobilePhone = mobilephone;
                customer.homePhone = homephone;
                customer.officePhone = officephone;
                customer.faxPhone = faxphone;
                customer.otherPhone1st = otherphone1st;
                customer.otherPhone2nd = otherphone2nd;
                customer.otherPhone3rd = otherphone3rd;
                customer.emailAddress = emailaddress;
                customer.email2nd = email2nd;
                customer.email3rd = email3rd;
                customer.company = company;
                customer.companyAddress = companyaddress;
                customer.companyWebsite = companywebsite;
                customer.createTime = createtime;
                customer.updateTime = updatetime;
                customer.contactId = contactid;
                customer.syncState = SyncState.Add.getRemark();

                // Filled in before the insert, matching the biz step; migrateCustomerBizData reads
                // this map later.
                customerIdMap.put(id, newId);
                databaseHelper.getCustomerDao().createIfNotExists(customer);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread and only logs.
        LogUtil.d(TAG, "数据升级开始...");
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        LogUtil.d(TAG, "数据升级结束...");
        // 删除临时表
        dropTable(mDatabase, "biz");
        dropTable(mDatabase, "customer");
        dropTable(mDatabase, "bizstate");
        dropTable(mDatabase, "namecard");
        dropTable(mDatabase, "customerbiz");
        dropTable(mDatabase, "checkininfo");
    }

    /**
     * Appends _temp to the name, so "biz" gives "DROP TABLE IF EXISTS biz_temp"; IF EXISTS makes a
     * missing table harmless.
     */
    private void dropTable(SQLiteDatabase db, String tableName) {
        String upgradeSql = "DROP TABLE IF EXISTS " + tableName + "_temp";
        db.execSQL(upgradeSql);
    }

    /**
     * These overrides only delegate, since nothing here calls publishProgress or cancel.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Every copy step runs on the background thread through the helper's DAOs and mDatabase.
        migrateData2NewTable();

        return null;
    }

}
