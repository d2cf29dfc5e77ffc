/*
 * Local record sync states, each mapped to a one-letter code that getRemark returns for storing in
 * a char syncState field.
 */
package com.bellatro.bnote.consts;

/**
 * 数据同步状态
 *
 */
public enum SyncState {
	
	/**
	 * 已经同步状态
	 */
	Synced('S'),
	/**
	 * 添加状态
	 */
	Add('A'),
	/**
	 * 更新状态
	 */
	Update('U'),
	/**
	 * 删除状态
	 */
	Delete('D');
	
	private char c;
	
	private SyncState(char c) {
		this.c = c;
	}
	
	public char getRemark() {
		return c;
	}
}
