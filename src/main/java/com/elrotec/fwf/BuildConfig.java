package com.elrotec.fwf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
