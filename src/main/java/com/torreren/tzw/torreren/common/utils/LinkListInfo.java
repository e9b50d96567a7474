/*
 * A mutable holder for a server's id, address and port, set and read only through its accessors;
 * an unset port stays 0.
 */
package com.torreren.tzw.torreren.common.utils;

/**
 * One VPN server of the page's getLinkStatus list.
 */
public class LinkListInfo {
    private String id;
    private String ip;
    private int port;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
