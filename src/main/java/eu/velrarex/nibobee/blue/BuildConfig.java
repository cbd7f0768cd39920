package eu.velrarex.nibobee.blue;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
