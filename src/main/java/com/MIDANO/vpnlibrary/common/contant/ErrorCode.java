package com.MIDANO.vpnlibrary.common.contant;

/**
 * Failures an SDK broadcast reports, sent as strings under BroadcastDataKey.ERROR_CODE and
 * ERROR_MESSAGE. Readers compare the code, so a code must not change.
 */
public enum ErrorCode {
    //缺少token或vpns信息
    USER_AUTH_FAILED(160000001, "用户认证失败"),
    //vpn服务器连接或握手失败
    VPN_CONNECT_FAILED(160000002, "vpn连接失败"),
    //心跳超时
    NETWORK_ERROR(160000003, "网络异常");

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private int code;
    private String message;

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

}
