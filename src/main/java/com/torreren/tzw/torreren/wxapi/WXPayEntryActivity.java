/*
 * Receives WeChat SDK callbacks for this app: the activity passes its launching intent, and any
 * later one, to the SDK, which calls back onReq or onResp. For a pay response, it broadcasts the
 * outcome under the wechatPayResult extra, addressed to this app's package, then closes itself.
 */
package com.torreren.tzw.torreren.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调界面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String LOG_TAG = "WX_PAY_ENTRY";

    /**
     * Created in onCreate; onNewIntent relies on it already being set.
     */
    private IWXAPI wxapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent);
        wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("vpn_susu","req:"+baseReq.openId+":::"+baseReq.transaction);
    }

    @Override
    public void onResp(BaseResp baseResp) {

        Log.e("vpn_susu","resp:"+baseResp);
        // Responses of any other type are only logged and leave the activity open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // An errCode of 0 sends -1 as the result; any other code sends 0.
            if (baseResp.errCode == 0) {
               Intent  pay_result = new Intent("com.torreren.tzw.torreren.activity.AppWebViewActivity");
                pay_result.putExtra("wechatPayResult", -1);
                // Limiting the broadcast to this package means only receivers in this app get it.
                pay_result.setPackage(getPackageName());
               sendBroadcast(pay_result);
               WXPayEntryActivity.this.finish();

            } else {
                Intent  pay_result = new Intent("com.torreren.tzw.torreren.activity.AppWebViewActivity");
                pay_result.putExtra("wechatPayResult", 0);
                pay_result.setPackage(getPackageName());
                sendBroadcast(pay_result);
                WXPayEntryActivity.this.finish();
            }
        }

    }
}
