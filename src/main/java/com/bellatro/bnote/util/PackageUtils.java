/*
 * Looks up the component at the top of the most recent running task through ActivityManager.
 * getRunningPackageName takes its package name from that component by calling
 * getRunningActivityName.
 */
package com.bellatro.bnote.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * activity管理类
 */
public class PackageUtils {
    private final static String TAG = PackageUtils.class.getSimpleName();

    /**
     * 获取正在运行的Activity名称
     */
    public static ComponentName getRunningActivityName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) asks for at most one task, and get(0) throws if the returned list is
        // empty.
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        ComponentName activityName = runningTaskInfo.topActivity;
        return activityName;
    }

    /**
     * 获取正在运行的package名字
     */
    public static String getRunningPackageName(Context context) {
        ComponentName cn = getRunningActivityName(context);
        String packageName = cn.getPackageName();
        return packageName;
    }
}
