/*
 * Robolectric tests of SDK pieces that need no running server: init with and without an
 * application, the sandbox switch of service URLs, ProxyMode lookup by code, fastjson parsing of
 * the page's VPN config, and token storage in Preference.
 */
package com.MIDANO.vpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.MIDANO.vpnlibrary.common.contant.ProxyMode;
import com.MIDANO.vpnlibrary.common.contant.TzwServiceUrl;
import com.alibaba.fastjson.JSON;
import com.torreren.tzw.torreren.common.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @Test
    public void initNeedsAnApplication() {
        Application app = RuntimeEnvironment.getApplication();
        // The null call comes first, and the real init afterwards must still succeed.
        assertThrows(ExceptionInInitializerError.class, () -> TzwVpn.init(null));
        TzwVpn.init(app);
    }

    @Test
    public void serviceUrlsFollowTheSandboxSwitch() {
        assertEquals("https://api.service-one.example/ctrl/api/v2/auth/app/gettoken", TzwServiceUrl.APP_GET_TOKEN_V2.getUrl());
        // sandBox is static and shared by every test, so finally resets it even when the assertion
        // fails.
        TzwServiceUrl.sandBox = true;
        try {
            assertEquals("https://api-sandbox.service-one.example/ctrl/api/v2/auth/app/gettoken", TzwServiceUrl.APP_GET_TOKEN_V2.getUrl());
        } finally {
            TzwServiceUrl.sandBox = false;
        }
    }

    @Test
    public void proxyModeByCode() {
        assertEquals(ProxyMode.INTELLIGENT, ProxyMode.getEnum(1));
        assertEquals(ProxyMode.GLOBAL, ProxyMode.getEnum(0));
        // Null and unknown codes give null rather than throwing.
        assertNull(ProxyMode.getEnum(null));
        assertNull(ProxyMode.getEnum(7));
    }

    @Test
    public void configFromThePagesJson() {
        VpnsConfig config = JSON.parseObject("{\"vpnServerIp\":\"127.0.0.1\",\"vpnServerPort\":18600,\"token\":\"t\","
                + "\"remoteRoutes\":[\"10.1.0.0/16\"],\"uploadLimitRate\":5,\"workMode\":\"lan_conn\"}", VpnsConfig.class);
        assertEquals(Integer.valueOf(18600), config.getVpnServerPort());
        assertEquals(List.of("10.1.0.0/16"), config.getRemoteRoutes());
        assertEquals(5, config.getUploadLimitRate());
        // A staticIp absent from the JSON reads back as the empty string, not null.
        assertEquals("", config.getStaticIp());
    }

    @Test
    public void tokenIsEmptyUntilStored() {
        Preference preference = new Preference();
        // Before anything is stored the token is the empty string, not null.
        assertEquals("", preference.getToken());
        preference.setToken("abc");
        // A fresh Preference sees the token, so it is kept beyond the instance that set it.
        assertEquals("abc", new Preference().getToken());
    }
}
