/*
 * Stand-in for the WebView's JavaScript engine, which Robolectric does not run: it keeps every
 * call the app makes on the page (javascript: URLs and evaluateJavascript), in order, as the
 * page would receive them. Robolectric's own WebView shadow does the rest.
 */
package stubs.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private final List<String> pageCalls = new CopyOnWriteArrayList<>();

    /** What the page has been asked to run, each without its "javascript:" prefix. */
    public List<String> pageCalls() {
        return pageCalls;
    }

    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            pageCalls.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        pageCalls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
