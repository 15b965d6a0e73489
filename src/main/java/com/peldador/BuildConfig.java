package com.peldador;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
