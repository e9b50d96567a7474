package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

/**
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt).
 */
public interface IWXAPI {
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
