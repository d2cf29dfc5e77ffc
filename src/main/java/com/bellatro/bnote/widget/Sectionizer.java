/*
 * Maps an item to the section title it is grouped under.
 */
package com.bellatro.bnote.widget;

/**
 * 分组的接口
 */
public interface Sectionizer<T> {
	String getSectionTitleForItem(T item);
}
