/*
 * JUnit base for tests that need the launched app and the loopback servers. setUp starts the
 * servers, lets them accept the token tok, points http.proxyPort at their HTTP port and launches
 * the host. tearDown disconnects, waits until no session is left, closes host and servers, and
 * resets the proxy port. Subclasses build config JSON with config and connect through the page
 * bridge with connect.
 */
package com.torreren.tzw.torreren.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;

import stubs.host.Host;
import stubs.host.ShadowVpnBuilder;
import stubs.server.StubServers;

/** The app launched, with the VPN server and token endpoint on loopback accepting the token "tok". */
public abstract class ServerTestBase {
    protected StubServers server;
    protected Host host;

    @Before
    public void setUp() throws Exception {
        server = new StubServers(0, 0);
        server.tokens.add("tok");
        // http.proxyPort is a JVM-wide system property shared by every test, which is why tearDown
        // sets it back.
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        host = Host.launch();
    }

    @After
    public void tearDown() throws Exception {
        host.bridge("disconn").get();
        // Waiting for zero sessions keeps one test's session from reaching the next.
        host.runUntil(5000, "session freed", () -> server.sessionCount() == 0 ? true : null);
        host.close();
        server.close();
        System.setProperty("http.proxyPort", "18601");
    }

    /**
     * extra is placed just before the closing brace, so it must be empty or start with a comma, as
     * in ,"workMode":"global".
     */
    protected String config(String token, String extra) {
        return "{\"vpnServerIp\":\"127.0.0.1\",\"vpnServerPort\":" + server.udpPort() + ",\"token\":\"" + token
                + "\",\"vpnServerPk\":\"" + server.publicKeyHex + "\",\"dns\":\"10.8.0.1\"" + extra + "}";
    }

    protected ShadowVpnBuilder connect(String extra) {
        // The second bridge argument is a package name, and the returned builder lets tests
        // inspect the interface just established.
        host.bridge("conn", config("tok", extra), "com.example.other");
        host.waitForPage("onConnected", 10000);
        return ShadowVpnBuilder.lastEstablished();
    }

    /** Installs an app with a launcher activity. */
    protected void installLaunchable(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        shadowOf(host.app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
