/*
 * Reports whether a service with the given fully qualified class name appears among the at most
 * 100 running services that ActivityManager returns.
 */
package com.torreren.tzw.torreren.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class CommonUtils {
    public static boolean isServiceRunning(String serviceName, Context context) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        // From API 26 this call returns only the caller's own services, so only this app's
        // services can be found.
        List<ActivityManager.RunningServiceInfo> runningService =
                myManager.getRunningServices(100);

        for (int i = 0; i < runningService.size(); i++) {
            System.out.println(runningService.get(i).service.getClassName());
            // Match is on the exact class name, e.g. the full package path of
            // NetworkMonitorService, not its simple name.
            if (serviceName.equals(runningService.get(i).service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
