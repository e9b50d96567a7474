/*
 * Enumerates the string keys under which VPN start parameters are passed, each with a Chinese
 * description; getName returns the key string, so PROXY_MODE gives proxyMode and COUNTRY gives
 * targetCountry.
 */
package com.MIDANO.vpnlibrary.common.contant;

/**
 * vpn启动需要传递的字段
 */
public enum VpnStartKey {
    //用户名
    USERNAME("username", "用户名"),
    //密码
    PASSWORD("password", "密码"),
    TOKEN("token", "token"),

    //版本号
    CURRENTVERSION("currentVersion", "版本号"),

    //vpns信息
    VPNSINFO("vpnsInfo", "vpns信息"),

    //目标国家
    COUNTRY("targetCountry", "目标国家"),
    //代理模式
    PROXY_MODE("proxyMode", "代理模式"),
    //过期时间
    EXPIRE_TIME("expireTime", "过期时间"),

    //禁用应用列表
    DISABLE_APP("disableApp","禁用应用列表"),
    //启用应用列表
    ABLE_APP("ableApp","加速应用列表"),

    /**
     * Per their descriptions, routesNum describes how many local network segments are listed under
     * routesList.
     */
    ROUTESNUM("routesNum","本地网段条数"),
    ROUTESLIST("routesList","本地网段列表"),

    ;


    VpnStartKey(String name, String desc) {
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
