/*
 * Robolectric tests of the launched web activity through Host: what the WebView loads and exposes,
 * the dialog about reading the app list, SDK broadcasts turned into page calls, and the device id.
 * Each test launches its own host. clickDialog clicks a button of the latest dialog and idles the
 * main looper so the click's queued work runs before the asserts.
 */
package com.torreren.tzw.torreren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.MIDANO.vpnlibrary.common.contant.ErrorCode;
import com.MIDANO.vpnlibrary.common.contant.SdkAction;
import com.MIDANO.vpnlibrary.common.contant.ServiceAction;
import com.MIDANO.vpnlibrary.common.utils.BroadCastReceiverUtils;
import com.torreren.tzw.torreren.ByodApplication;
import com.torreren.tzw.torreren.R;
import com.torreren.tzw.torreren.common.utils.SystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewActivityTest {

    @Test
    public void launchLoadsThePageWithTheBridgeAndHidesTheSplashWhenLoaded() throws Exception {
        Host host = Host.launch();
        WebView webView = host.activity.appWebView;
        assertTrue(host.app instanceof ByodApplication);
        // The page loads from the bundled assets, and the bridge object is exposed to it under the
        // name Android.
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        // The notification permission is the first one requested at launch.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        String page = new String(host.app.getAssets().open("web/index.html").readAllBytes(), StandardCharsets.UTF_8);
        // Each method marked @JavascriptInterface must be called in the page as Android.name(, so
        // a bridge method the page never uses fails the test.
        for (Method m : shadowOf(webView).getJavascriptInterface("Android").getClass().getDeclaredMethods()) {
            assertTrue(m.getName(), !m.isAnnotationPresent(JavascriptInterface.class) || page.contains("Android." + m.getName() + "("));
        }
        // Each function the app calls on the page must be defined in the page.
        for (String callback : new String[]{"goBack", "onBlur", "checkToken", "onConnected", "onDisconnected", "onConnectFailed",
                "onNetworkFailed", "loadingClear", "vpnStatus", "returnToken", "onGetVersionAndUuid", "toast",
                "onGetLinkStatus", "onPing", "appList", "appListDone"}) {
            assertTrue(callback, page.contains("function " + callback + "("));
        }
        View splash = host.activity.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Progress 100 must hide the splash image.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void agreeingToTheAppListDialogIsRemembered() {
        Host host = Host.launch();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Accepting stores permission_granted in app_prefs.
        assertTrue(host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("permission_granted", false));
        Host.launch();
        // The second launch must show no new dialog, so only the first launch's dialog is counted.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void refusingTheAppListDialogToastsAndFinishes() {
        Host host = Host.launch();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // Refusing shows a toast and finishes the activity.
        assertEquals("用户拒绝了权限请求", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void serviceBroadcastsReachThePage() {
        Host host = Host.launch();
        // A NETWORK_ERROR failure maps to onNetworkFailed and a USER_AUTH_FAILED one to
        // onConnectFailed, so the page tells them apart by code; success for connect or disconnect
        // maps to onConnected or onDisconnected.
        BroadCastReceiverUtils.sendFailBroadcast(host.app, ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), ErrorCode.NETWORK_ERROR);
        host.waitForPage("onNetworkFailed", 2000);
        BroadCastReceiverUtils.sendFailBroadcast(host.app, ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), ErrorCode.USER_AUTH_FAILED);
        host.waitForPage("onConnectFailed", 2000);
        BroadCastReceiverUtils.sendSuccessBroadcast(host.app, ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), null);
        host.waitForPage("onConnected", 2000);
        BroadCastReceiverUtils.sendSuccessBroadcast(host.app, ServiceAction.DTSERVICE, SdkAction.DISCONNECT.getName(), null);
        host.waitForPage("onDisconnected", 2000);
    }

    @Test
    public void deviceIdStaysTheSame() {
        Host host = Host.launch();
        String id = SystemInfo.getUniqueId(host.activity);
        // Activity and application contexts must give the same id, and it must equal the value
        // stored under device_id in the device_id preferences.
        assertEquals(id, SystemInfo.getUniqueId(host.app));
        assertEquals(id, host.app.getSharedPreferences("device_id", Context.MODE_PRIVATE).getString("device_id", null));
    }

    private static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
