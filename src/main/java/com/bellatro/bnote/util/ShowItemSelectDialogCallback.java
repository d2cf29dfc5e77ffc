/*
 * Single-method callback that receives a selected item position as an int.
 */
package com.bellatro.bnote.util;

public interface ShowItemSelectDialogCallback {
    public void callback(int itemSelectedPosition);
}
