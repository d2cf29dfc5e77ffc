/*
 * Wraps Android SharedPreferences, with one cached instance per preference-file name that reads
 * and writes string, long, boolean and int values in that file. getInstance(name) makes the name
 * the default and caches the instance in a static map, and getInstance() reuses whichever name was
 * passed last. Each put and clear commits synchronously and returns commit's success flag, and
 * mode defaults to MODE_PRIVATE.
 */
package com.bellatro.bnote.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * SharedPreferences工具类，支持读写整形、字符串和布尔型
 */
public class SharedPreferencesUtil {

    /**
     * Instances keyed by file name, so repeated calls with the same name return the same object.
     */
    private static Map<String, SharedPreferencesUtil> mSharedPreferencesUtils = new HashMap<String, SharedPreferencesUtil>();

    /**
     * The instance handed out most recently, which getInstance(null) returns unchanged; it is null
     * if no name has been passed yet.
     */
    private static SharedPreferencesUtil instance;

    // 默认的的参数文件
    private static String SHARE_PREF_FILE_NAME = "9tong_SharePres";

    // 本实例的参数文件
    private final String mFileName;

    private SharedPreferencesUtil(String fileName) {
        mFileName = fileName;
    }

    public static SharedPreferencesUtil getInstance(String sharePrefName) {
        // A null name skips both lookup and creation and changes no state.
        if (sharePrefName != null) {
            // Each instance reads and writes its own file; only getInstance() without a name
            // follows the file most recently passed here.
            SHARE_PREF_FILE_NAME = sharePrefName;
            if (mSharedPreferencesUtils.containsKey(sharePrefName)) {
                instance = mSharedPreferencesUtils.get(sharePrefName);
            } else {
                instance = new SharedPreferencesUtil(sharePrefName);
                mSharedPreferencesUtils.put(sharePrefName, instance);
            }
        }
        return instance;
    }

    public static SharedPreferencesUtil getInstance() {
        return getInstance(SHARE_PREF_FILE_NAME);
    }

    private SharedPreferences get(Context context) {
        return get(context, Context.MODE_PRIVATE);
    }

    private SharedPreferences get(Context context, int mode) {
        // The mode goes straight to Context.getSharedPreferences, and each read or write fetches
        // the preferences again.
        return context.getSharedPreferences(mFileName, mode);
    }

    public boolean put(Context context, String key, String value) {
        return put(context, key, value, Context.MODE_PRIVATE);
    }

    public boolean put(Context context, String key, String value, int mode) {
        SharedPreferences.Editor editor = get(context, mode).edit();
        editor.putString(key, value);
        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }

    public String getString(Context context, String key) {
        // A missing key reads as "" rather than null.
        return getString(context, key, "");
    }

    public String getString(Context context, String key, String defValue) {
        return getString(context, key, Context.MODE_PRIVATE, defValue);
    }

    public String getString(Context context, String key, int mode, String defValue) {
        return get(context, mode).getString(key, defValue);
    }

    public boolean put(Context context, String key, long value) {
        return put(context, key, value, Context.MODE_PRIVATE);
    }

    public boolean put(Context context, String key, long value, int mode) {
        SharedPreferences.Editor editor = get(context, mode).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public long getLong(Context context, String key) {
        // A missing key reads as 0.
        return getLong(context, key, Context.MODE_PRIVATE, 0);
    }

    public long getLong(Context context, String key, long defValue) {
        return getLong(context, key, Context.MODE_PRIVATE, defValue);
    }

    public long getLong(Context context, String key, int mode, long defValue) {
        return get(context, mode).getLong(key, defValue);
    }

    public boolean put(Context context, String key, boolean value) {
        return put(context, key, value, Context.MODE_PRIVATE);
    }

    public boolean put(Context context, String key, boolean value, int mode) {
        SharedPreferences.Editor editor = get(context, mode).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean getBool(Context context, String key) {
        // A missing key reads as false.
        return getBool(context, key, false);
    }

    public boolean getBool(Context context, String key, boolean defValue) {
        // getBool and getInt take mode before key, while getString and getLong take key before
        // mode.
        return getBool(context, Context.MODE_PRIVATE, key, defValue);
    }

    /**
     * 从SharedPreferences中获取boolean类型数据
     */
    public boolean getBool(Context context, int mode, String key, boolean defValue) {
        return get(context, mode).getBoolean(key, defValue);
    }

    public boolean put(Context context, String key, int value) {
        return put(context, key, value, Context.MODE_PRIVATE);
    }

    public boolean put(Context context, String key, int value, int mode) {
        SharedPreferences.Editor editor = get(context, mode).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public int getInt(Context context, String key, int defValue) {
        return getInt(context, Context.MODE_PRIVATE, key, defValue);
    }

    /**
     * 从SharedPreferences中获取int类型数据
     */
    public int getInt(Context context, int mode, String key, int defValue) {
        return get(context, mode).getInt(key, defValue);
    }

    public void remove(Context context, String key) {
        remove(context, Context.MODE_PRIVATE, key);
    }

    /**
     * The result of commit is discarded here, unlike the put and clear methods.
     */
    public void remove(Context context, int mode, String key) {
        get(context, mode).edit().remove(key).commit();
    }

    public boolean clear(Context context) {
        // Always uses MODE_PRIVATE and empties only this instance's file.
        SharedPreferences.Editor editor = get(context).edit();
        editor.clear();
        return editor.commit();
    }
}
