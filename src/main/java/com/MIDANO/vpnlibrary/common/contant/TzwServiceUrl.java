/*
 * Names each control-service endpoint by its path and builds the full address from one of two base
 * URLs. The static sandBox flag is shared by every constant, so changing it switches the address
 * all of them return from then on.
 */
package com.MIDANO.vpnlibrary.common.contant;

public enum TzwServiceUrl {
    APP_GET_TOKEN("/ctrl/api/v1/auth/app/gettoken", "App获取token"),
    APP_GET_TOKEN_V2("/ctrl/api/v2/auth/app/gettoken", "App获取token-v2"),

    USER_GET_TOKEN("/ctrl/api/v1/auth/user/gettoken", "用户获取token"),
    VPNS_GET_CONNECTION_INFO_4_APP("/ctrl/api/v1/soft/getvpnsconfig4app", "获取vpns连接信息（应用）"),
    VPNS_GET_CONNECTION_INFO_4_USER("/ctrl/api/v1/soft/getvpnsconfig4user", "获取vpns连接信息（用户）"),

    VPNS_GET_CONNECTION_INFO_4_APP_V2("/ctrl/api/v2/soft/getvpnsconfig4app", "获取vpns连接信息（应用）-v2"),
    VPNS_GET_CONNECTION_INFO_4_USER_V2("/ctrl/api/v2/soft/getvpnsconfig4user", "获取vpns连接信息（用户）-v2"),

    VPNS_GET_CONNECTION_INFO("/ctrl/api/v1/soft/getvpns", "获取vpns连接信息"),
    GET_VPNS_IP_LIST("/ctrl/api/v1/vpns/listvpnsips4app", "获取vpns ip地址列表"),
    PUSH_CLIENT_VPNS_RTT("/ctrl/api/v1/soft/pushclient2vpnsrtt", "推送客户端到vpns网络延迟"),

    ;

    private static final String BASE_URL = "https://api.service-one.example";
    private static final String SAND_BOX_BASE_URL = "https://api-sandbox.service-one.example";

    /**
     * Public and mutable; it is read on every getUrl call, so the base is never cached.
     */
    public static boolean sandBox = false;

    TzwServiceUrl(String url, String desc) {
        this.url = url;
        this.desc = desc;
    }

    private String url;
    private String desc;

    public String getUrl() {
        // With the flag set, APP_GET_TOKEN's path is appended to SAND_BOX_BASE_URL; otherwise it
        // is appended to BASE_URL.
        if (sandBox) {
            return SAND_BOX_BASE_URL + url;
        }
        return BASE_URL + url;
    }

    public String getDesc() {
        return this.desc;
    }

}
