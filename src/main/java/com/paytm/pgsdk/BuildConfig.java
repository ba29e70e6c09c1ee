package com.paytm.pgsdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
