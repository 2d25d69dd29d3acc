package com.bralatix.internation;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
