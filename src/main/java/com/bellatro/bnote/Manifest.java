package com.bellatro.bnote;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name for JPush messages, built on the app's package name.
         */
        public static final String JPUSH_MESSAGE="com.bellatro.bnote.permission.JPUSH_MESSAGE";
    }
}
