package com.MIDANO.vpnlibrary.common.contant;

import java.util.Objects;

/**
 * Two proxy modes, each tied to an integer route-role code, 0 for GLOBAL and 1 for INTELLIGENT,
 * plus Chinese descriptions.
 */
public enum ProxyMode {
    GLOBAL(0, "不启用分流功能", "全局代理"),
    INTELLIGENT(1, "启用虚拟网卡分流功能", "智能代理");

    ProxyMode(Integer routeRoleCode, String routeRoleDesc,String desc) {
        this.routeRoleCode = routeRoleCode;
        this.routeRoleDesc = routeRoleDesc;
        this.desc = desc;
    }

    private Integer routeRoleCode;
    private String routeRoleDesc;
    private String desc;

    /**
     * Scans the modes in declaration order and returns the first whose code matches.
     */
    public static ProxyMode getEnum(Integer routeRoleCode){
        // A null code returns null rather than throwing.
        if(routeRoleCode==null){
            return null;
        }
        ProxyMode[] values = ProxyMode.values();
        for(ProxyMode value : values){
            // Objects.equals compares the boxed Integers by value; comparing them with == would
            // only be reliable for small cached values.
            if(Objects.equals(value.getRouteRoleCode(),routeRoleCode)){
                return value;
            }

        }
        // Any unmatched code, such as 2, also gives null, so callers must check the result.
        return null;
    }
    public Integer getRouteRoleCode() {
        return routeRoleCode;
    }

    public String getRouteRoleDesc() {
        return routeRoleDesc;
    }

    public String getDesc(){
        return this.desc;
    }
}
