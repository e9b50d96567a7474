/*
 * The start command (README): Robolectric, standing in for the phone, launches what the
 * manifest declares (ByodApplication, then the launcher AppWebViewActivity) and prints what
 * came up. With -Dvpns=<config JSON> it then connects from the page's bridge, as the page's
 * Connect button does, and prints the page's callbacks until it disconnects.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        Object bridge = shadowOf(host.activity.appWebView).getJavascriptInterface("Android");
        System.out.println("application: " + host.app.getClass().getName());
        System.out.println("activity:    " + host.activity.getClass().getName());
        System.out.println("page:        " + shadowOf(host.activity.appWebView).getLastLoadedUrl());
        System.out.println("bridge:      Android = " + Arrays.stream(bridge.getClass().getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(JavascriptInterface.class)).map(Method::getName).sorted()
                .collect(Collectors.joining(", ")));
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("dialog:      " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        String vpns = System.getProperty("vpns");
        if (vpns != null) {
            host.bridge("conn", vpns, "");
            System.out.println("page call:   " + host.waitForPage("onConnect", 15000));
            host.bridge("getVpnStatus");
            System.out.println("page call:   " + host.waitForPage("vpnStatus", 5000));
            host.bridge("disconn");
            System.out.println("page call:   " + host.waitForPage("onDisconnected", 10000));
        }
    }
}
