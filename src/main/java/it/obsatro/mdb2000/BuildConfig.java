package it.obsatro.mdb2000;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
