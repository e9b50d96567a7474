/*
 * Stand-in for the phone OS's list of running services: as on Android, a service is listed from
 * its start until the moment it is stopped (Host keeps the list). Robolectric's own
 * ActivityManager shadow does the rest.
 */
package stubs.host;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.List;

@Implements(ActivityManager.class)
public class ShadowRunningServices extends ShadowActivityManager {
    @Implementation
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        return Host.current.runningServices();
    }
}
