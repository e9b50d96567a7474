/*
 * Runs as a foreground service that checks connectivity every second on a Timer thread and
 * broadcasts the result as an intent with action NETWORK_STATE_CHANGED and a boolean extra named
 * connected. onStartCommand first builds the ongoing notification so startForeground can be
 * called, then starts the polling timer again; onDestroy cancels it. The timer field is the only
 * state these methods share.
 */
package com.torreren.tzw.torreren.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.torreren.tzw.torreren.R;
import com.torreren.tzw.torreren.common.utils.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkMonitorService extends Service {
    private int isReceiverRegistered = 1;

    private Timer networkStateTimer;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Notification notification = createNotification();
        // Notification id 1 is reused on every start, so repeated starts update one notification
        // instead of adding more.
        startForeground(1, notification);

        startIntervalTask();
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent; that is harmless here because the intent is never read.
        return START_STICKY;
    }

    private void startIntervalTask()
    {
        // onStartCommand can run several times on one instance, so the old timer is cancelled
        // first; without this each start would add another one-second broadcaster.
        if (networkStateTimer != null) {
            networkStateTimer.cancel();
        }
        networkStateTimer = new Timer();
        TimerTask  timerTask =new TimerTask() {
            @Override
            public void run() {
                boolean connected = NetworkUtils.isNetworkAvailable(getApplicationContext());
                Intent intent = new Intent("NETWORK_STATE_CHANGED");
                intent.putExtra("connected", connected);
                sendBroadcast(intent);
            }
        };
        // Delay 0 makes the first check immediate, then one runs every 1000 ms, broadcasting each
        // time whether or not the state changed.
        networkStateTimer.schedule(timerTask, 0, 1000);
    }

    private Notification createNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the id here must match the one given to the builder
        // below or the notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "vpn_running_channel";
            String channelName = "VPN 保持运行";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // 构建通知
        return new NotificationCompat.Builder(this, "vpn_running_channel")
                .setContentTitle("天域")
                .setContentText("VPN正在运行，请保持网络畅通")
                .setSmallIcon(R.drawable.tubiao)
                .setOngoing(true) // 常驻通知
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the service is destroyed before any start command arrived.
        if (networkStateTimer != null) {
            networkStateTimer.cancel();
        }
    }
}
