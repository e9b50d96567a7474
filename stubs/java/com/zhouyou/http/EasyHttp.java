package com.zhouyou.http;

import android.app.Application;

/**
 * Stand-in for EasyHttp (not served): keeps the Application, debug setting and connect timeout
 * it is given; the app makes no request through it.
 */
public class EasyHttp {
    private static final EasyHttp INSTANCE = new EasyHttp();
    private static Application context;
    private String tag;
    private boolean debug;
    private long connectTimeout;

    public static void init(Application app) {
        context = app;
    }

    public static EasyHttp getInstance() {
        return INSTANCE;
    }

    public EasyHttp debug(String tag, boolean debug) {
        this.tag = tag;
        this.debug = debug;
        return this;
    }

    public EasyHttp setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }
}
