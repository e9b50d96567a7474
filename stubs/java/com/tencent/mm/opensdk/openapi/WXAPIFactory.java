package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt). No payment can be made here:
 * every intent is answered with an unpaid pay response (errCode -2, cancelled), unless a test
 * has called setPayErrCodeForTest.
 */
public class WXAPIFactory {
    private static int payErrCode = -2;

    public static void setPayErrCodeForTest(int errCode) {
        payErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return (intent, handler) -> {
            PayResp resp = new PayResp();
            resp.errCode = payErrCode;
            handler.onResp(resp);
            return true;
        };
    }
}
