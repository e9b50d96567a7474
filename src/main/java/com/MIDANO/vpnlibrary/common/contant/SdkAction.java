package com.MIDANO.vpnlibrary.common.contant;

/**
 * Operations an SDK broadcast reports on, sent under BroadcastDataKey.SDK_ACTION.
 */
public enum SdkAction {
    //连接
    CONNECT("connect", "连接"),
    //断开
    DISCONNECT("disconnect", "断开");

    SdkAction(String name, String desc) {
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
