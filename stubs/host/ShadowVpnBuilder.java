/*
 * Stand-in for the phone OS's part of VpnService.Builder, which Robolectric does not provide
 * (its String forms throw NoSuchMethodError, the app checks throw, establish() returns null).
 * It keeps what it is given, and establish() returns a real descriptor that carries one IP
 * packet per read and write: one end of a connected pair of loopback datagram sockets. The
 * other end, tunOtherEnd(), is the phone's network stack. As on Android, one builder takes
 * allowed or disallowed applications, not both.
 */
package stubs.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static final List<DatagramChannel> interfaceEnds = new ArrayList<>();
    private static volatile DatagramChannel otherEnd;
    private static volatile ShadowVpnBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public int mtu;
    public String session;

    /** The builder of the interface established last, or null. */
    public static ShadowVpnBuilder lastEstablished() {
        return lastEstablished;
    }

    /** The phone's side of the interface established last: what it writes the app reads. */
    public static DatagramChannel tunOtherEnd() {
        return otherEnd;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!disallowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        if (!allowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        DatagramChannel stack = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        tun.connect(stack.getLocalAddress());
        stack.connect(tun.getLocalAddress());
        // The descriptor goes to the app, which closes it; the channel is kept so that it never
        // closes the same number again.
        interfaceEnds.add(tun);
        Field fdField = tun.getClass().getDeclaredField("fd");
        fdField.setAccessible(true);
        Field intField = FileDescriptor.class.getDeclaredField("fd");
        intField.setAccessible(true);
        int fd = intField.getInt(fdField.get(tun));
        otherEnd = stack;
        lastEstablished = this;
        return ParcelFileDescriptor.adoptFd(fd);
    }
}
