package com.renvaza.hydrasysteme_sav;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
