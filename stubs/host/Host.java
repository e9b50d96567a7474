/*
 * Stand-in for what Android does around the app and Robolectric does not: it creates the
 * services the app starts (delivering each start to onStartCommand and each stop to onDestroy),
 * hands the service's onBind binder to those who bind it, lists running services where the app
 * asks, grants the manifest's install-time permissions, gives the phone a network with internet
 * access, allows the VPN (VpnService.prepare), runs the main looper, and calls the page's bridge
 * on a thread of its own as the WebView does. Nothing more.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.MIDANO.vpnlibrary.DTService;
import com.torreren.tzw.torreren.activity.AppWebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public AppWebViewActivity activity;
    private ActivityController<AppWebViewActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> running = new LinkedHashSet<>();
    private final List<Intent> stops = new ArrayList<>();
    static Host current;
    private final ExecutorService javaBridge = Executors.newSingleThreadExecutor(r -> new Thread(r, "JavaBridge"));
    private int pageMark;

    /** Starts the app as its launcher icon does, with the VPN allowed. */
    public static Host launch() {
        Host host = new Host();
        current = host;
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.QUERY_ALL_PACKAGES);
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        host.createBound(DTService.class);
        host.controller = Robolectric.buildActivity(AppWebViewActivity.class).setup();
        host.activity = host.controller.get();
        return host;
    }

    /** Closes the app's screen, as leaving it does (its timers stop with it). */
    public void close() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceCalls();
    }

    /** The service now running under that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    /** A bound service is created before it is started; binding it hands out its binder. */
    private void createBound(Class<? extends Service> type) {
        ServiceController<? extends Service> c = Robolectric.buildService(type).create();
        Intent bind = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), c.get().onBind(bind));
        services.put(type.getName(), c);
    }

    /** Delivers the service stops and starts the app has asked for since the last call. */
    public synchronized void deliverServiceCalls() {
        takeStops();
        for (Intent intent : stops) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) {
                c.destroy();
                if (c.get() instanceof DTService) {
                    createBound(DTService.class);
                }
            }
        }
        if (!stops.isEmpty()) {
            // As with Android's service manager, a start that follows a stop comes on a later
            // turn of the main loop than the stopped service's onDestroy.
            stops.clear();
            return;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c != null && intent.getExtras() == null && c.get() instanceof DTService) {
                // Robolectric records bindService among started services; the app binds
                // DTService with a bare intent and starts it with its extras.
                continue;
            }
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            }
            c.get().onStartCommand(intent, 0, 1);
            running.add(name);
        }
    }

    /** A stopped service leaves the running list at once; it is destroyed on the main thread. */
    private void takeStops() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            running.remove(intent.getComponent().getClassName());
            stops.add(intent);
        }
    }

    synchronized List<ActivityManager.RunningServiceInfo> runningServices() {
        takeStops();
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        return infos;
    }

    /** Calls Android.method(args...) as the page does: on the bridge thread, strings converted to the parameter types. */
    public Future<?> bridge(String method, Object... args) {
        Object bridge = shadowOf(activity.appWebView).getJavascriptInterface("Android");
        pageMark = pageCalls().size();
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return javaBridge.submit(() -> {
                    m.invoke(bridge, args);
                    return null;
                });
            }
        }
        throw new IllegalArgumentException("no bridge method " + method);
    }

    public List<String> pageCalls() {
        return ((ShadowPageWebView) Shadow.extract(activity.appWebView)).pageCalls();
    }

    /** Runs the main looper, delivering service calls, until the page gets a call starting with prefix after the last bridge call. */
    public String waitForPage(String prefix, long timeoutMs) {
        return runUntil(timeoutMs, "page call " + prefix, () -> {
            List<String> calls = pageCalls();
            for (int i = pageMark; i < calls.size(); i++) {
                if (calls.get(i).startsWith(prefix)) {
                    pageMark = i + 1;
                    return calls.get(i);
                }
            }
            return null;
        });
    }

    public interface Probe<T> {
        T get() throws Exception;
    }

    /** Runs the main looper, delivering service calls, until probe gives a non-null value. */
    public <T> T runUntil(long timeoutMs, String what, Probe<T> probe) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliverServiceCalls();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = probe.get();
                if (value != null) {
                    return value;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "; page calls: " + pageCalls());
                }
                Thread.sleep(20);
            } catch (AssertionError | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
