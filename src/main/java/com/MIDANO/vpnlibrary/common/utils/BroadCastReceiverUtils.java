/*
 * Builds, sends and receives the SDK's result broadcasts. Both send methods start from
 * createIntent, which sets the ServiceAction's name as the action, limits delivery to the sender's
 * own package, and adds the SDK action and a "true" or "false" success string. A success broadcast
 * then copies the map's entries, and a failure adds the error code and its message.
 * registerBroadcastReceiver wraps a listener in a new receiver, and unRegisterBroadcastReceiver
 * must be given the instance it returned.
 */
package com.MIDANO.vpnlibrary.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.MIDANO.vpnlibrary.common.contant.BroadcastDataKey;
import com.MIDANO.vpnlibrary.common.contant.ErrorCode;
import com.MIDANO.vpnlibrary.common.contant.ServiceAction;

import java.util.Map;

/**
 * Sends the SDK's result broadcasts, every extra a string under its BroadcastDataKey name, and
 * registers their receivers on the application context, so that either context unregisters them.
 */
public class BroadCastReceiverUtils {

    public interface OnReceiveListener {
        void onReceive(Context context, Intent intent);
    }

    /**
     * A null map sends only the action, SDK action and success extras.
     */
    public static void sendSuccessBroadcast(Context context, ServiceAction serviceAction, String sdkAction, Map<BroadcastDataKey, String> data) {
        Intent intent = createIntent(context, serviceAction, sdkAction, true);
        if (data != null) {
            for (Map.Entry<BroadcastDataKey, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey().getName(), entry.getValue());
            }
        }
        context.sendBroadcast(intent);
    }

    public static void sendFailBroadcast(Context context, ServiceAction serviceAction, String sdkAction, ErrorCode errorCode) {
        Intent intent = createIntent(context, serviceAction, sdkAction, false);
        // The code goes out as decimal text, e.g. NETWORK_ERROR arrives as "160000003", so readers
        // must compare or parse strings, not read an int extra.
        intent.putExtra(BroadcastDataKey.ERROR_CODE.getName(), String.valueOf(errorCode.getCode()));
        intent.putExtra(BroadcastDataKey.ERROR_MESSAGE.getName(), errorCode.getMessage());
        context.sendBroadcast(intent);
    }

    private static Intent createIntent(Context context, ServiceAction serviceAction, String sdkAction, boolean success) {
        Intent intent = new Intent(serviceAction.getName());
        // setPackage keeps the broadcast to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(BroadcastDataKey.SDK_ACTION.getName(), sdkAction);
        intent.putExtra(BroadcastDataKey.SUCCESS.getName(), String.valueOf(success));
        return intent;
    }

    public static BroadcastReceiver registerBroadcastReceiver(Context context, String[] actions, OnReceiveListener listener) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onReceive(context, intent);
            }
        };
        // From API 33 a runtime receiver for non-system broadcasts must say whether it is
        // exported; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        return receiver;
    }

    public static void unRegisterBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        // A null receiver is skipped; the platform throws IllegalArgumentException for one that is
        // not registered, e.g. on a second unregister.
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }
}
