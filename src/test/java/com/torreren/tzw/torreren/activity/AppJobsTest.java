/*
 * Robolectric tests of page-bridge jobs besides the tunnel, run against the launched app and the
 * loopback servers ServerTestBase sets up. Each test calls a bridge method by name through
 * host.bridge, then waits for the JavaScript call the app makes on the page or inspects
 * Robolectric shadows. The jobs covered are token refresh, the token-check interval, stopping
 * after failed checks, the batched app list, version and device info, navigation, file choosing
 * and VPN consent, pay results, the network monitor service, and pay permissions.
 */
package com.torreren.tzw.torreren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import com.MIDANO.vpnlibrary.DTService;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torreren.tzw.torreren.common.utils.PayUtils;
import com.torreren.tzw.torreren.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.regex.Pattern;


@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends ServerTestBase {
    @Test
    public void refreshTokenIsGoodOnceAndItsAccessTokenReachesTheService() {
        // r1 is the refresh token the server takes, and connecting first lets the new access token
        // be seen in the running DTService.
        server.refreshTokens.add("r1");
        connect("");
        String url = "http://127.0.0.1:" + server.httpPort() + "/ctrl/api/v1/auth/app/gettoken";
        host.bridge("requestToken", url, "r1", 2);
        // The page must get the new access token, the new refresh token, 'true' and a quoted 2
        // matching the 2 passed in.
        Matcher m = Pattern.compile("returnToken\\(\"(\\w+)\",\"(\\w+)\",'true','2'\\)").matcher(host.waitForPage("returnToken", 5000));
        assertTrue(m.matches());
        // Both tokens must be ones the server issued.
        assertTrue(server.tokens.contains(m.group(1)) && server.refreshTokens.contains(m.group(2)));
        assertEquals(m.group(1), host.service(DTService.class).token);
        // Reusing r1 must fail, giving the page nulls and 'false'.
        host.bridge("requestToken", url, "r1", 2);
        assertEquals("returnToken('null','null','false')", host.waitForPage("returnToken", 5000));
        // After the failed refresh the VPN must end up disconnected.
        host.waitForPage("onDisconnected", 10000);
    }

    @Test
    public void intervalChecksTheTokenWhileReachableAndRestartsOnConnectivityChange() throws Exception {
        host.bridge("startInterval");
        host.waitForPage("checkToken", 5000);
        // get() waits until stopInterval has run, so the next checkToken comes only after the
        // connectivity broadcast.
        host.bridge("stopInterval").get();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitForPage("checkToken", 5000);
    }

    @Test
    public void fourFailedChecksStopTheVpnAndNotify() throws Exception {
        // Granted so that the app may post the notification checked at the end.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        connect("");
        // Closing a socket bound to port 0 leaves a free port with nothing listening, so HTTP
        // calls sent through that proxy port fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        host.bridge("startInterval");
        // Up to 60 s is allowed because failures pile up over several interval ticks before the
        // page hears of them.
        host.waitForPage("onNetworkFailed", 60000);
        host.waitForPage("onDisconnected", 10000);
        // Notification id 1001 must have been posted.
        assertNotNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1001));
    }

    @Test
    public void appListComesInBatchesOfFiftyWithoutThisAppAndTaobao() {
        host.bridge("getAppList");
        // Before the app-list dialog is accepted, the page gets an empty list.
        assertEquals("appList('')", host.waitForPage("appList", 3000));
        // 51 apps make one full batch of 50 and one batch of 1.
        for (int i = 0; i < 51; i++) {
            installLaunchable("com.example.app" + i);
        }
        // This package must not appear in either batch, and neither must the app's own.
        installLaunchable("com.taobao.taobao");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.bridge("getAppList");
        // Two appList calls arrive in order, then appListDone marks the end.
        String first = host.waitForPage("appList(", 5000), second = host.waitForPage("appList(", 5000);
        host.waitForPage("appListDone", 5000);
        // Splitting on the packageName key gives one more piece than there are entries, because
        // text follows the last one; so 51 pieces mean 50 entries.
        assertEquals(50, first.split("\"packageName\"").length - 1);
        assertEquals(1, second.split("\"packageName\"").length - 1);
        assertTrue(first.matches(".*\"base64Icon\":\"iVBOR.*"));
        assertFalse((first + second).contains("com.taobao.taobao") || (first + second).contains("com.torreren"));
    }

    @Test
    public void versionAndDeviceReachThePage() {
        host.bridge("getVersionAndUuid");
        String call = host.waitForPage("onGetVersionAndUuid", 3000);
        // Expected values: a 36-character UUID, version 3.1.8, code 24, and a last field of two
        // parts joined by a dash.
        assertTrue(call, call.matches("onGetVersionAndUuid\\('[0-9a-f-]{36}','3\\.1\\.8','24','[^']+-[^']+'\\)"));
    }

    @Test
    public void navigation() throws Exception {
        // Cleared so that getNextStartedActivity sees only what is started below.
        shadowOf(host.activity).clearNextStartedActivities();
        // get() waits for the bridge call, and idling the main looper runs what it posted.
        host.bridge("handleFrontendUrl", "https://example.com/").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://example.com/"), shadowOf(host.activity).getNextStartedActivity().getData());
        // A blank url shows a toast instead of starting an activity.
        host.bridge("handleFrontendUrl", " ").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网址不能为空", ShadowToast.getTextOfLatestToast());
        // A url that isn't http starts nothing, while an http one opens a chooser.
        host.bridge("showUpdateDialog", "ftp://example.com/app.apk").get();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.bridge("showUpdateDialog", "http://example.com/app.apk").get();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity).getNextStartedActivity().getAction());
        host.bridge("backHome").get();
        assertTrue(shadowOf(host.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The back key makes the page run goBack().
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("goBack()", host.pageCalls().get(host.pageCalls().size() - 1));
        host.bridge("firstLogin").get();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void chosenFileReachesThePageAndTheVpnStartsOnlyWhenAllowed() {
        // A one-slot array lets the lambda store the result, since captured locals must be
        // effectively final.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;
        // The WebChromeClient is driven as a page file input would drive it; the app starts a
        // chooser for result, whose returned uri must reach the page's callback.
        shadowOf(host.activity.appWebView).getWebChromeClient().onShowFileChooser(host.activity.appWebView, page, null);
        Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/report.pdf");
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(List.of(file), List.of(chosen[0]));

        // A non-null prepare intent means the user has not yet allowed the VPN, so conn must start
        // that consent activity for result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        host.bridge("conn", config("tok", ""), "");
        host.waitForPage("loadingClear", 3000);
        Intent prepare = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // Cancelling consent must leave the VPN down.
        shadowOf(host.activity).receiveResult(prepare, Activity.RESULT_CANCELED, null);
        host.bridge("getVpnStatus");
        assertEquals("vpnStatus(false)", host.waitForPage("vpnStatus", 3000));
        host.bridge("conn", config("tok", ""), "");
        host.waitForPage("loadingClear", 3000);
        prepare = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // Allowing it must let the same config connect.
        shadowOf(host.activity).receiveResult(prepare, Activity.RESULT_OK, null);
        host.waitForPage("onConnected", 10000);
    }

    @Test
    public void weChatPayResultIsBroadcastToTheApp() {
        // A receiver for VIP_BROADCAST_ACTION must be registered on the application.
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(AppWebViewActivity.VIP_BROADCAST_ACTION)));
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
        // The pay code 0 applies only to the next launch, and finally puts -2 back for later
        // tests.
        WXAPIFactory.setPayErrCodeForTest(0);
        try {
            Robolectric.buildActivity(WXPayEntryActivity.class).setup();
        } finally {
            WXAPIFactory.setPayErrCodeForTest(-2);
        }
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> AppWebViewActivity.VIP_BROADCAST_ACTION.equals(i.getAction())).collect(Collectors.toList());
        // Exactly two pay broadcasts are expected, the earlier with 0 and the later with -1; the
        // default 1 would mean the extra is missing.
        assertEquals(2, sent.size());
        assertEquals(0, sent.get(sent.size() - 2).getIntExtra("wechatPayResult", 1));
        assertEquals(-1, sent.get(sent.size() - 1).getIntExtra("wechatPayResult", 1));
    }

    @Test
    public void networkMonitorRunsInTheForegroundAndBroadcastsTheNetworkState() throws Exception {
        // The service is started twice, with start ids 1 and 2.
        NetworkMonitorService service = Robolectric.buildService(NetworkMonitorService.class).create()
                .startCommand(0, 1).startCommand(0, 2).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // runUntil polls until the supplier gives non-null or the timeout passes.
        host.runUntil(3000, "connected", () -> lastNetworkState(true));
        // Removing every network must turn the broadcast state to not connected.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        host.runUntil(3000, "not connected", () -> lastNetworkState(false));
        service.onDestroy();
        // After onDestroy, a short wait lets broadcasts already under way land; the count taken
        // then must not grow over the next 1.5 s.
        Thread.sleep(200);
        long sent = networkStates().size();
        Thread.sleep(1500);
        assertEquals(sent, networkStates().size());
    }

    private List<Intent> networkStates() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "NETWORK_STATE_CHANGED".equals(i.getAction())).collect(Collectors.toList());
    }

    private Boolean lastNetworkState(boolean expected) {
        List<Intent> sent = networkStates();
        // Gives true or null, never false, because runUntil keeps polling on null; a missing extra
        // defaults to the opposite of expected, so it never counts as a match.
        return !sent.isEmpty() && sent.get(sent.size() - 1).getBooleanExtra("connected", !expected) == expected ? true : null;
    }

    @Test
    public void payPermissionsAreTrueOnlyWhenAllAreHeld() {
        // With nothing granted the checkAliPayPermission check passes but checkWeChatPayPermission
        // fails and requests permissions, the second being WRITE_EXTERNAL_STORAGE; granting that
        // one makes it pass.
        assertTrue(PayUtils.checkAliPayPermission(host.activity));
        assertFalse(PayUtils.checkWeChatPayPermission(host.activity));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PayUtils.checkWeChatPayPermission(host.activity));
    }
}
