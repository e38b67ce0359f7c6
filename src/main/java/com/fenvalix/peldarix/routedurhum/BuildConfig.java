package com.fenvalix.peldarix.routedurhum;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
