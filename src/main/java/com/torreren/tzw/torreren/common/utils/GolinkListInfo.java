package com.torreren.tzw.torreren.common.utils;

/**
 * A server of the getLinkStatus list with its ping round trip in ms, -1 when it did not answer.
 */
public class GolinkListInfo extends LinkListInfo {
    private int rtt;

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }
}
