package net.ralrenex.material120411164437_4d6a083e;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
