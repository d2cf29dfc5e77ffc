/*
 * Runs on a background thread to assign locally stored records and photo files to the user id
 * passed in as the first parameter. The constructor builds a progress dialog, which onPreExecute
 * shows and onPostExecute dismisses; doInBackground hands the id to correct. correct does work
 * only when the task was built with the first-login flag set. It looks for a user row that has an
 * id but no phone and no token; if none exists it only initializes business-state data, otherwise
 * it stamps the id on every row of six tables, moves card and avatar photos into per-user folders,
 * and deletes that user row.
 */
package com.bellatro.bnote.db;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellatro.bnote.consts.Constants;
import com.bellatro.bnote.pojo.Biz;
import com.bellatro.bnote.pojo.BizState;
import com.bellatro.bnote.pojo.CheckinInfo;
import com.bellatro.bnote.pojo.Customer;
import com.bellatro.bnote.pojo.CustomerBiz;
import com.bellatro.bnote.pojo.NameCard;
import com.bellatro.bnote.pojo.User;
import com.bellatro.bnote.sign.bl.SignBL;
import com.bellatro.bnote.util.LogUtil;
import com.bellatro.bnote.util.PhotoPathUtil;
import com.bellatro.bnote.util.SharedPreferencesUtil;
import com.bellatro.bnote.widget.SimpleProgressDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class DataCorrectTask extends AsyncTask<String, Integer, Void> {

    private static final String TAG = DataCorrectTask.class.getSimpleName();
    private Activity mActivity;
    private SimpleProgressDialog mDialog;
    private SharedPreferencesUtil preference;
    /**
     * Gate for correct: when false the task only shows and dismisses the dialog.
     */
    private boolean firstLogin = false;

    /**
     * Builds the dialog from the given activity here, so the dialog's message is fixed before
     * execute is called.
     */
    public DataCorrectTask(Activity activity, boolean isfirst) {
        mActivity = activity;
        firstLogin = isfirst;
        mDialog = SimpleProgressDialog.createDialog(activity);
        mDialog.setMessage("正在更正数据，请稍候...");
        preference = SharedPreferencesUtil.getInstance();
    }

    /**
     * Works through name cards, then customers, then the remaining tables. The order matters
     * because the customer step can reuse card files that the name-card loop has already moved.
     */
    private void correct(String uid) {
        if (firstLogin) {
            DatabaseHelper dbHelper = new DatabaseHelper(mActivity);
            // Written before any database work, so it stays false even if a later query throws and
            // the correction stops partway.
            preference.put(mActivity, "is_first_login", false);
            try {
                Dao<User, String> userDao = dbHelper.getUserDao();
                QueryBuilder<User, String> userQueryBuilder = userDao.queryBuilder();
                // A user with an id but neither phone nor token is taken as the locally created,
                // not-logged-in user.
                userQueryBuilder.where().isNotNull("id").and().isNull("phone").and().isNull("token");
                List<User> unLoginUsers = userQueryBuilder.query();
                SignBL signBl = new SignBL();
                // An empty result means there is no local data to reassign, so only the state data
                // is set up for the new user.
                if (unLoginUsers.size() <= 0) {
                    // 没有未登录用户的本地数据，只初始化商机状态
                    signBl.initBizStateData(mActivity, uid);
                } else {
                    // Only the first match is reassigned and deleted; any further matching rows
                    // are left as they are.
                    User unLoginUser = unLoginUsers.get(0);
                    if (unLoginUser != null) {
                        // Set before the updates begin, so it is true even if one of them fails.
                        preference.put(mActivity, "correct_data", true);

                        // 更正名片数据，添加用户id
                        String bizcardPath = Constants.BIZ_CARD_PATH + File.separator + uid;
                        File bizcardPathFile = new File(bizcardPath);
                        if (!bizcardPathFile.exists()) {
                            bizcardPathFile.mkdirs();
                        }

                        String avatrPath = Constants.AVATAR_PHOTO_PATH + File.separator + uid;
                        File avatrPathFile = new File(avatrPath);
                        if (!avatrPathFile.exists()) {
                            avatrPathFile.mkdirs();
                        }

                        Dao<NameCard, String> nameCardDao = dbHelper.getNameCardDao();
                        List<NameCard> bizCardList = nameCardDao.queryForAll();
                        // Every card in the table gets the uid, including cards that already carry
                        // another one.
                        for (NameCard nameCard : bizCardList) {
                            nameCard.uid = uid;
                            // 名片重命名
                            if (!TextUtils.isEmpty(nameCard.cardPic)) {
                                File bizCard = new File(nameCard.cardPic);
                                if (bizCard.exists()) {
                                    // Card id "42" gives bizcardPath/42.jpg; the database stores
                                    // this string, while the file itself goes to the path that
                                    // PhotoPathUtil resolves from it.
                                    String bizcard = bizcardPath + File.separator + nameCard.id + ".jpg";
                                    File path = PhotoPathUtil.getPhotoFullName(bizcard);
                                    // File.renameTo fails when the target folder is missing, so
                                    // the resolved path's parent is created first.
                                    File parent = path.getParentFile();
                                    if (!parent.exists()) {
                                        parent.mkdirs();
                                    }
                                    // cardPic is rewritten only when the file was moved.
                                    if (bizCard.renameTo(path)) {
                                        nameCard.cardPic = bizcard;
                                    }
                                }
                            }
                            // The row is saved even when the photo was not moved, so the uid
                            // change is never lost.
                            int updateCount = nameCardDao.update(nameCard);
                            LogUtil.d(TAG, "nameCard " + nameCard.id + " | updateCount:" + updateCount + "," + bizcardPath);
                        }

                        // 更正客户数据，添加用户id
                        Dao<Customer, String> customerDao = dbHelper.getCustomerDao();
                        List<Customer> customers = customerDao.queryForAll();
                        for (Customer customer : customers) {
                            customer.uid = uid;

                            // Avatars are renamed after the customer id, so each customer gets its
                            // own file under the avatar folder.
                            String photoName = customer.id;
                            // 客户头像移动到用户的头像目录下
                            if (!TextUtils.isEmpty(customer.avatar)) {
                                File avatarPhoto = new File(customer.avatar);
                                if (avatarPhoto.exists()) {
                                    String customerAvatar = avatrPath + File.separator + photoName + ".jpg";
                                    File path = PhotoPathUtil.getPhotoFullName(customerAvatar);
                                    File parent = path.getParentFile();
                                    if (!parent.exists()) {
                                        parent.mkdirs();
                                    }
                                    if (avatarPhoto.renameTo(path)) {
                                        customer.avatar = customerAvatar;
                                    }
                                }
                            }
                            // The target file is named after nameCardId. If the name-card loop
                            // above has already moved a card with that id, the file is found there
                            // and reused.
                            if (!TextUtils.isEmpty(customer.cardPic)) {
                                String newBizcardPath = bizcardPath + File.separator + customer.nameCardId + ".jpg";
                                File path = PhotoPathUtil.getPhotoFullName(newBizcardPath);
                                File parent = path.getParentFile();
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }

                                // 新名片文件已存在则直接使用，否则移动旧文件
                                if (path.exists()) {
                                    customer.cardPic = newBizcardPath;
                                } else {
                                    File oldBizCard = new File(customer.cardPic);
                                    if (oldBizCard.exists() && oldBizCard.renameTo(path)) {
                                        customer.cardPic = newBizcardPath;
                                    }
                                }
                            }
                            int update = customerDao.update(customer);
                            LogUtil.d(TAG, "customer " + customer.id + " | updateCount:" + update);
                        }

                        // 纠正商机数据，添加用户id
                        Dao<Biz, String> bizDao = dbHelper.getBizDao();
                        List<Biz> bizList = bizDao.queryForAll();
                        // Bizs, states, links and check-ins only need the uid. They have no files
                        // to move.
                        for (Biz biz : bizList) {
                            biz.uid = uid;
                            bizDao.update(biz);
                        }

                        // 纠正商机状态数据，添加用户id
                        Dao<BizState, Integer> bizStateDao = dbHelper.getBizStateDao();
                        List<BizState> bizStateList = bizStateDao.queryForAll();
                        for (BizState bstate : bizStateList) {
                            bstate.uid = uid;
                            bizStateDao.update(bstate);
                        }
                        // In this branch it runs only after the existing states carry the uid.
                        signBl.initBizStateData(mActivity, uid);

                        // 纠正客户关联的商机数据，添加用户id
                        Dao<CustomerBiz, String> customerBizDao = dbHelper.getCustomerBizDao();
                        List<CustomerBiz> customerBizList = customerBizDao.queryForAll();
                        for (CustomerBiz customerBiz : customerBizList) {
                            customerBiz.uid = uid;
                            customerBizDao.update(customerBiz);
                        }

                        // 纠正签到信息，添加用户id
                        Dao<CheckinInfo, String> checkinDao = dbHelper.getCheckinDao();
                        List<CheckinInfo> checkinList = checkinDao.queryForAll();
                        for (CheckinInfo checkinInfo : checkinList) {
                            checkinInfo.uid = uid;
                            checkinDao.update(checkinInfo);
                        }

                        // Deleted last, so a SQLException in any earlier step leaves this user row
                        // in place.
                        userDao.deleteById(unLoginUser.id);
                    }
                }
            } catch (SQLException e) {
                // The exception is only printed; onPostExecute still runs and dismisses the
                // dialog.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // At least one parameter is required; calling execute with none throws
        // ArrayIndexOutOfBoundsException here.
        String uid = params[0];
        correct(uid);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        mDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The check skips dismiss when the dialog is already gone.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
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

}
