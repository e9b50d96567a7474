/*
 * Lists the keys for data carried in SDK broadcasts, each with a string name and a Chinese
 * description; getName gives the string to use as the key, and desc is only descriptive.
 */
package com.MIDANO.vpnlibrary.common.contant;

public enum BroadcastDataKey {
    //vpn开始时间
    VPN_START_TIME("vpn_start_time", "vpn开始时间"),
    //vpn停止时间
    VPN_STOP_TIME("vpn_stop_time", "vpn停止时间"),

    //是否成功
    SUCCESS("success", "成功标志"),
    //sdk内部广播的操作类型
    SDK_ACTION("sdk_action", "sdk动作"),
    //错误码
    ERROR_CODE("error_code", "错误码"),
    //错误码对应的错误信息
    ERROR_MESSAGE("error_message", "错误信息");

    BroadcastDataKey(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    private String name;
    private String desc;

    public String getName() {
        return this.name;
    }

    public String getDesc() {
        return this.desc;
    }

}
