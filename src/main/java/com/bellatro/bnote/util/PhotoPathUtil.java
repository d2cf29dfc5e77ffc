/*
 * Builds photo file paths under the cache root from base, middle and name pieces, adjusting
 * separators so each joined part starts with one. getPhotoName adds a default .jpg extension and a
 * leading separator, and the helper-based getPhotoFullName uses it to finish the path.
 */
package com.bellatro.bnote.util;

import com.bellatro.bnote.consts.Constants;

import java.io.File;

/**
 * 图片路径转化类
 */
public class PhotoPathUtil {

    /**
     * 获取photo的真实路径
     */
    public static File getPhotoFullName(String photoMiddlePath, String photoName, ActivityHelper helper) {
        File simplePath = helper.getImageCacheDir(Constants.BNOTE_CACHE_PATH + photoMiddlePath);
        // The directory's string form is joined straight to the name, which already starts with a
        // separator, so none is added here.
        return new File(simplePath + getPhotoName(photoName));
    }

    /**
     * 获取photo的真实路径
     */
    public static File getPhotoFullName(String simpleName) {
        String temp = "" + File.separator;
        // A name starting with '/' or '\\' keeps its own separator, so "a.jpg" and "/a.jpg" both
        // end up as "/a.jpg" after the cache root.
        if (simpleName.startsWith("/") || simpleName.startsWith("\\")) {
            temp = "";
        }
        simpleName = temp + simpleName;
        return new File(Constants.BNOTE_CACHE_PATH + simpleName);
    }

    /**
     * 获取photo的简称
     *
     * @param photoName 缓存名称，如: "testingname"
     * @return 以路径分隔符开头的名称，如: "/testingname.jpg"
     */
    public static String getPhotoName(String photoName) {
        // Only .png, .jpg and .jpeg count as extensions, matched case-sensitively: "pic.gif"
        // becomes "pic.gif.jpg" and "A.JPG" becomes "A.JPG.jpg".
        if (!photoName.endsWith(".png") && !photoName.endsWith(".jpg") && !photoName.endsWith(".jpeg")) {
            photoName = photoName + ".jpg";
        }
        if (!photoName.startsWith(File.separator)) {
            photoName = File.separator + photoName;
        }
        return photoName;
    }

    /**
     * 获取photo简单全路径
     *
     * @param basePath 文件路径
     * @param middlePath 中间路径
     */
    public static String getPhotoSimplePath(String basePath, String middlePath) {
        // For example, basePath "notes/" and middlePath "img" give "/notes" plus "/img", which is
        // "/notes/img". Only one trailing separator is cut from each part.
        if (!basePath.startsWith(File.separator)) {
            basePath = File.separator + basePath;
        }
        if (basePath.endsWith(File.separator)) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        if (!middlePath.startsWith(File.separator)) {
            middlePath = File.separator + middlePath;
        }
        if (middlePath.endsWith(File.separator)) {
            middlePath = middlePath.substring(0, middlePath.length() - 1);
        }
        return basePath + middlePath;
    }
}
