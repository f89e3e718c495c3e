package nl.ixvovel.toonti.me;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
