/*
 * Keeps the Application passed to init in a static field and uses it to set up EasyHttp with debug
 * logging off and a 3000 ms connect timeout; init must run first.
 */
package com.MIDANO.vpnlibrary;

import android.app.Application;
import android.util.Log;

import com.zhouyou.http.EasyHttp;

public class TzwVpn {
    private static Application app;
    private static void testInitialize() {
        if (app == null) throw new ExceptionInInitializerError("请现在全局Applization中调用TzwVpn.init()初始化！");
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private TzwVpn(){

    }

    public static void init(Application application) {
        app = application;
        Log.e("vpn_susu", "TzwVpn.init()初始化");
        initEasyHttp();
    }

    private static void initEasyHttp(){
        testInitialize();
        EasyHttp.init(app);//默认初始化,使用前必须调用
        EasyHttp.getInstance().debug("EasyHttp", false)
                .setConnectTimeout(3000);
    }

}
