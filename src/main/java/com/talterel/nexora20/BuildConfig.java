package com.talterel.nexora20;

/** What the Android build would generate for this app: a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talterel.nexora20";
}
