package com.MIDANO.vpnlibrary.common.contant;

/**
 * SDK services. getName() is the broadcast action a service's results are sent under; getDesc()
 * is a readable label, COMMON's being the SDK's log tag.
 */
public enum ServiceAction {
    //vpn服务的广播
    DTSERVICE("com.MIDANO.vpnlibrary.DTSERVICE", "vpn服务"),
    //公共
    COMMON("com.MIDANO.vpnlibrary.COMMON", "vpn_sdk");

    ServiceAction(String name, String desc) {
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
