/*
 * Single-method callback that receives a boolean canceled flag.
 */
package com.bellatro.bnote.util;

public interface ShowDialogCallback {
    public void callback(boolean isCanceled);
}
