package com.valleno.equip;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
