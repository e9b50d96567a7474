package com.tencent.mm.opensdk.constants;

/**
 * Stand-in for the WeChat open SDK (a billing service, not rebuilt): the response type the app
 * tests for.
 */
public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
