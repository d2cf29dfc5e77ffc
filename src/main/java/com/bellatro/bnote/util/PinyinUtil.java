/*
 * Converts Chinese characters to lowercase pinyin without tones using pinyin4j, and leaves other
 * characters as they are. Both getPinyin overloads test a char against a CJK range pattern. For a
 * match they take the first reading pinyin4j returns, so a character with several readings always
 * gets its first one.
 */
package com.bellatro.bnote.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音工具类
 *
 */
public final class PinyinUtil {
    /**
     * 拼音编码格式
     */
    final static HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();

    static {
        // Set once per class load: lowercase output, no tone marks, and ü written as "v".
        PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 汉字的正则表达式
     */
    final static Pattern CHINESE_WORD_PATTERN = Pattern.compile( "["
            + "\\u" + Integer.toString((int) '\u4E00', 16) // 19968-40869
            + "-" + "\\u" + Integer.toString((int) '\u9FA5', 16) + "]");

    /**
     * 获取字符串的拼音
     */
    public static String getPinyin(String text) {
        if (text == null) {
            return null;
        }
        // Trimming drops leading and trailing whitespace, but spaces inside the text are copied
        // through.
        char[] srtArr = text.trim().toCharArray();
        StringBuilder pinyin = new StringBuilder();
        try {
            for (char ch : srtArr) {
                String word = Character.toString(ch);
                Matcher match = CHINESE_WORD_PATTERN.matcher(word);
                if (match.find()) {
                    String[] tempArr = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FORMAT);
                    // A matching char with no reading is left out of the result, whereas
                    // getPinyin(char) returns such a char itself.
                    if (tempArr != null && tempArr.length > 0) {
                        pinyin.append(tempArr[0]);
                    }
                } else {
                    pinyin.append(ch);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The try wraps the whole loop, so a format exception ends the conversion and the
            // pinyin built so far is returned.
            e.printStackTrace();
        }
        return pinyin.toString();
    }

    /**
     * 获取一个字符的拼音
     */
    public static String getPinyin(char ch) {
        // Starts as the char itself, which is returned unchanged for non-Chinese chars or when
        // pinyin4j gives no reading.
        String pinyin = Character.toString(ch);
        try {
            Matcher match = CHINESE_WORD_PATTERN.matcher(Character.toString(ch));
            if (match.find()) {
                String[] tempArr = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FORMAT);
                if (tempArr != null && tempArr.length > 0) {
                    pinyin = tempArr[0];
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return pinyin;
    }
}
