package com.qualeto.android.SITE.app_aC9ER2Nl;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
