package androidx.core.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for androidx.core's ContextCompat (served only as an AAR): hands on to the platform.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
