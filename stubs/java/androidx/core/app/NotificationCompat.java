package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for androidx.core's NotificationCompat (served only as an AAR): its Builder is the
 * platform Notification.Builder.
 */
public class NotificationCompat {
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
