/*
 * Holds one VPN server connection's settings as plain fields with getters and setters: address and
 * port, primary and backup DNS, three route lists, token, static IP, upload and download rates,
 * work mode and server key. The twelve-argument constructor fills every field except proxyRoutes,
 * which stays null until setProxyRoutes is called. Lists are stored and returned by reference, so
 * later changes by a caller are visible here.
 */
package com.MIDANO.vpnlibrary;

import java.util.List;

public class VpnsConfig {
    private String vpnServerIp;
    /**
     * Boxed, so it can be null when unset; unboxing a null value into an int throws
     * NullPointerException.
     */
    private Integer vpnServerPort;
    private String dns;
    private String backupDns;
    private List<String> localRoutes;
    private List<String> remoteRoutes;

    private List<String> proxyRoutes;

    private String token;
    private String staticIp;
    private int uploadLimitRate;
    private int downloadLimitRate;
    private String workMode;
    private String vpnServerPk;

    public List<String> getProxyRoutes() {
        return proxyRoutes;
    }

    public void setProxyRoutes(List<String> proxyRoutes) {
        this.proxyRoutes = proxyRoutes;
    }

    /**
     * Leaves every reference field null and both rates at 0.
     */
    public VpnsConfig() {
    }

    /**
     * Stores staticIp as given, including null, unlike setStaticIp.
     */
    public VpnsConfig(String vpnServerIp, Integer vpnServerPort, String dns, String backupDns, List<String> localRoutes, List<String> remoteRoutes, String token, String staticIp, int uploadLimitRate, int downloadLimitRate, String workMode, String vpnServerPk) {
        this.vpnServerIp = vpnServerIp;
        this.vpnServerPort = vpnServerPort;
        this.dns = dns;
        this.backupDns = backupDns;
        this.localRoutes = localRoutes;
        this.remoteRoutes = remoteRoutes;
        this.token = token;
        this.staticIp = staticIp;
        this.uploadLimitRate = uploadLimitRate;
        this.downloadLimitRate = downloadLimitRate;
        this.workMode = workMode;
        this.vpnServerPk = vpnServerPk;
    }

    public String getVpnServerIp() {
        return vpnServerIp;
    }

    public void setVpnServerIp(String vpnServerIp) {
        this.vpnServerIp = vpnServerIp;
    }

    public Integer getVpnServerPort() {
        return vpnServerPort;
    }

    public void setVpnServerPort(Integer vpnServerPort) {
        this.vpnServerPort = vpnServerPort;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getBackupDns() {
        return backupDns;
    }

    public void setBackupDns(String backupDns) {
        this.backupDns = backupDns;
    }

    public List<String> getLocalRoutes() {
        return localRoutes;
    }

    public void setLocalRoutes(List<String> localRoutes) {
        this.localRoutes = localRoutes;
    }

    public List<String> getRemoteRoutes() {
        return remoteRoutes;
    }

    public void setRemoteRoutes(List<String> remoteRoutes) {
        this.remoteRoutes = remoteRoutes;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getStaticIp() {
        // A null stored by the constructor or the no-arg constructor is read back as an empty
        // string, so this getter never returns null.
        if (this.staticIp == null) return "";
        return this.staticIp;
    }

    public void setStaticIp(String staticIp) {
        // Normalizes null to an empty string on the way in as well.
        this.staticIp = (staticIp == null ? "" : staticIp);
    }

    public int getUploadLimitRate() {
        return uploadLimitRate;
    }

    public void setUploadLimitRate(int uploadLimitRate) {
        // The int goes through Math.round's float overload and the result is stored; a rate of 512
        // comes back as 512.
        this.uploadLimitRate = Math.round(uploadLimitRate);
    }

    public int getDownloadLimitRate() {
        return downloadLimitRate;
    }

    public void setDownloadLimitRate(int downloadLimitRate) {
        // Same Math.round path as the upload rate.
        this.downloadLimitRate = Math.round(downloadLimitRate);
    }

    public String getWorkMode() {
        return workMode;
    }

    public void setWorkMode(String workMode) {
        this.workMode = workMode;
    }

    public String getVpnServerPk() {
        return vpnServerPk;
    }

    public void setVpnServerPk(String vpnServerPk) {
        this.vpnServerPk = vpnServerPk;
    }
}
