package com.bellatro.bnote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
