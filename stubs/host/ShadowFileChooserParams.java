/*
 * Stand-in for the WebView provider's reading of a file chooser's result
 * (WebChromeClient.FileChooserParams.parseResult), which Robolectric does not provide: the
 * chosen file's URI when the chooser answered OK, else null.
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
    }
}
