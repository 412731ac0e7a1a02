package com.miratra.batterysaver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
