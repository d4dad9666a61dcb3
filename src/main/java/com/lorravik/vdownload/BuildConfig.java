package com.lorravik.vdownload;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
