/*
 * Checks runtime permissions for an activity and, if any is missing, opens the system request
 * dialog and returns false at once; the user's answer arrives later in the activity's
 * onRequestPermissionsResult with request code 100, not from this call. The lazily created
 * singleton holds no state beyond that constant.
 */
package com.torreren.tzw.torreren.common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请工具类
 */
public class AppPermissionUtil {

    private final int mRequestCode = 100;//权限请求码
    /**
     * Created on first getInstance with no locking; the instance carries no mutable state.
     */
    private static AppPermissionUtil permissionUtil;

    private AppPermissionUtil() {
    }

    public static AppPermissionUtil getInstance() {
        if (permissionUtil == null) {
            permissionUtil = new AppPermissionUtil();
        }
        return permissionUtil;
    }

    public boolean checkPermissionsGetted(Activity context, String[] permissions) {
        Log.e("vpn_susu", "权限申请检查");
        //版本判断 6.0以后需要获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //检查该权限有没有已经授权
            List<String> mPermissionList = new ArrayList<>();// 存放未授权的权限
            // Only whether any entry was denied matters; the request below sends the full input
            // array, granted entries included.
            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(context, p);
                if (result != PackageManager.PERMISSION_GRANTED) {//权限没有通过，就放进数组
                    mPermissionList.add(p);//将未通过的权限放入未授权权限集合中
                }
            }

            //未授权的权限>0表示有未通过的权限
            if (mPermissionList.size() > 0) {
                //开始提交请求权限
                ActivityCompat.requestPermissions(context, permissions, mRequestCode);

                Log.e("vpn_susu", "权限申请未获得");
                // False means a request is pending, not that it was refused, so callers must retry
                // their action after the user answers.
                return false;
            } else {
                //说明权限都已经通过
                Log.e("vpn_susu", "权限申请已获得");
                return true;
            }
        } else {//权限已通过
            // Below API 23 permissions are granted at install time, so nothing is checked or
            // requested.
            return true;
        }
    }

}
