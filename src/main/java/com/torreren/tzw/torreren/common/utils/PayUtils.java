/*
 * Wrappers that run AppPermissionUtil's check with one payment permission list each; false means a
 * permission dialog was just opened and the caller should wait for its result.
 */
package com.torreren.tzw.torreren.common.utils;

import android.app.Activity;

import com.torreren.tzw.torreren.common.constant.PermissionsRequired;

@Deprecated
public class PayUtils {
    public static boolean checkWeChatPayPermission(Activity activity) {
        return AppPermissionUtil.getInstance().checkPermissionsGetted(activity, PermissionsRequired.WE_CHAT_PAY_PERMISSIONS);
    }
    public static boolean checkAliPayPermission(Activity activity) {
        return AppPermissionUtil.getInstance().checkPermissionsGetted(activity, PermissionsRequired.ALI_PAY_PERMISSIONS);
    }
}
