/*
 * The factory is built with the context before its static getUuid is read; the instance itself is
 * discarded.
 */
package com.torreren.tzw.torreren.common.utils;

import android.content.Context;

import com.MIDANO.vpnlibrary.common.utils.DeviceUuidFactory;

public class SystemInfo {
    public static String getUniqueId(Context context) {
        new DeviceUuidFactory(context);
        return DeviceUuidFactory.getUuid().toString();
    }
}
