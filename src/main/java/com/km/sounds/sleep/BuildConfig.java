package com.km.sounds.sleep;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
