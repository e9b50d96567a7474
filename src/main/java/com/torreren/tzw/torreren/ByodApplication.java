/*
 * Keeps the running application in a static field for getApplication() and initializes the VPN SDK
 * once at process start.
 */
package com.torreren.tzw.torreren;

import android.app.Application;

import com.MIDANO.vpnlibrary.TzwVpn;

public class ByodApplication extends Application {

    private static ByodApplication application;

    public static ByodApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        TzwVpn.init(this);
    }
}
