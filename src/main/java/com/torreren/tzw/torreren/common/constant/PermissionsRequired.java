/*
 * Permission lists, one per payment path, handed by PayUtils to AppPermissionUtil; the whole list
 * is requested whenever any entry is missing.
 */
package com.torreren.tzw.torreren.common.constant;

import android.Manifest;

public class PermissionsRequired {
    public static final String[] WE_CHAT_PAY_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] ALI_PAY_PERMISSIONS = {
            Manifest.permission.INTERNET,

            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE

    };
}
