/*
 * Stand-in for the phone OS's VpnService.protect(DatagramSocket), which throws NoSuchMethodError
 * under Robolectric. Nothing routes through the stand-in interface, so every socket is outside
 * it already. Robolectric's own VpnService shadow (prepare) stays.
 */
package stubs.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
