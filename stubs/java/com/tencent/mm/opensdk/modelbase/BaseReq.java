package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt): a request from WeChat.
 */
public abstract class BaseReq {
    public String openId;
    public String transaction;
}
