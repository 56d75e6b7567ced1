package com.zenradex.niko;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
