/*
 * Robolectric tests of the VPN tunnel end to end against the loopback servers. They cover the
 * interface built from the config, SDK starts by intent, failed and refused connects, MSS
 * clamping, rate limits, rekeying, keepalive loss, disconnect, reconnect, ping and link status.
 * Packets are hand-built IPv4 TCP SYNs from PHONE to REMOTE, written into the other end of the TUN
 * and read back as replies with source and destination swapped. Checksums use the ones' complement
 * sum, so a packet whose checksum is right checks to 0.
 */
package com.torreren.tzw.torreren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.MIDANO.vpnlibrary.DTService;
import com.MIDANO.vpnlibrary.common.contant.VpnStartKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import stubs.host.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest extends ServerTestBase {
    private static final byte[] PHONE = {10, 8, 0, 2};
    private static final byte[] REMOTE = {(byte) 192, 0, 2, 10};
    @Test
    public void connectSetsUpTheInterfaceFromTheServer() {
        ShadowVpnBuilder tun = connect(",\"workMode\":\"global\"");
        // Global mode routes everything, and the app itself is kept outside the tunnel.
        assertEquals(List.of("10.8.0.2/16"), tun.addresses);
        assertEquals(List.of("10.8.0.1"), tun.dnsServers);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertTrue(tun.disallowedApps.contains("com.torreren.tzw.torreren"));
        assertEquals(1, server.sessionCount());
        host.bridge("getVpnStatus");
        assertEquals("vpnStatus(true)", host.waitForPage("vpnStatus", 3000));
    }

    @Test
    public void lanModeRoutesOnlyTheRemoteSegmentsAndAStaticAddressIsKept() {
        // In lan_conn mode only the valid remote route is added, the malformed "bad" entry is
        // dropped, the static address replaces the assigned one, and no app is disallowed.
        ShadowVpnBuilder tun = connect(",\"workMode\":\"lan_conn\",\"staticIp\":\"10.8.0.9\",\"remoteRoutes\":[\"192.168.10.0/24\",\"bad\"]");
        assertEquals(List.of("10.8.0.9/16"), tun.addresses);
        assertEquals(List.of("192.168.10.0/24"), tun.routes);
        assertTrue(tun.disallowedApps.isEmpty());
    }

    @Test
    public void anSdkStartWithoutDisallowedAppsOrWithAllowedAppsConnects() {
        Intent start = sdkStart(config("tok", ""));
        host.app.startService(start);
        // Waiting on the prefix onConnect matches both onConnected and onConnectFailed, so
        // assertEquals tells which one came.
        assertEquals("onConnected('')", host.waitForPage("onConnect", 10000));
        host.app.stopService(start);
        host.waitForPage("onDisconnected", 10000);
        installLaunchable("com.example.allowed");
        installLaunchable("com.example.blocked");
        // With both lists given, only the allowed list reaches the builder.
        host.app.startService(start.putExtra(VpnStartKey.ABLE_APP.getName(), new String[]{"com.example.allowed"})
                .putExtra(VpnStartKey.DISABLE_APP.getName(), new String[]{"com.example.blocked"}));
        assertEquals("onConnected('')", host.waitForPage("onConnect", 10000));
        assertEquals(List.of("com.example.allowed"), ShadowVpnBuilder.lastEstablished().allowedApps);
        host.app.stopService(start);
        host.waitForPage("onDisconnected", 10000);
    }

    @Test
    public void aHandshakeThatFailsAfterAGoodOneIsReportedAsFailed() {
        connect("");
        // Closing the server after a good connect makes this second handshake fail.
        Intent again = sdkStart(config("tok", "")).putExtra(VpnStartKey.DISABLE_APP.getName(), new String[0]);
        server.close();
        host.app.startService(again);
        assertEquals("onConnectFailed('')", host.waitForPage("onConnect", 15000));
    }

    private Intent sdkStart(String vpns) {
        return new Intent(host.app, DTService.class).putExtra(VpnStartKey.TOKEN.getName(), "tok")
                .putExtra(VpnStartKey.VPNSINFO.getName(), vpns);
    }

    @Test
    public void refusedUnreachableTokenlessOrImpersonatedConnectsFail() throws Exception {
        host.bridge("conn", config("wrong", ""), "");
        host.waitForPage("onConnectFailed", 15000);
        host.bridge("conn", config("", ""), "");
        host.waitForPage("onConnectFailed", 5000);
        // "ab" repeated 32 times is 64 hex digits, a well-formed key that isn't the server's, so
        // the handshake must fail.
        host.bridge("conn", config("tok", ",\"vpnServerPk\":\"" + "ab".repeat(32) + "\""), "");
        host.waitForPage("onConnectFailed", 15000);
        // None of the failed attempts may leave a session on the server.
        assertEquals(0, server.sessionCount());
        server.close();
        host.bridge("conn", config("tok", ""), "");
        host.waitForPage("onConnectFailed", 15000);
    }

    @Test
    public void synCrossesTheTunnelBothWaysWithItsMssClamped() throws Exception {
        connect("");
        // MSS 1460 must come back as 1377 at byte 42 (20-byte IP header, 20 fixed TCP bytes, then
        // option kind and length), with a checksum that still checks out; 1200 is already below
        // and must pass unchanged.
        byte[] reply = roundTrip(tcpSyn(1460), 3000);
        // Source at byte 12 and destination at byte 16 must be swapped in the reply.
        assertArrayRange(REMOTE, reply, 12);
        assertArrayRange(PHONE, reply, 16);
        assertEquals(1377, ByteBuffer.wrap(reply, 42, 2).getShort());
        assertEquals(0, tcpChecksum(reply));
        assertEquals(1200, ByteBuffer.wrap(roundTrip(tcpSyn(1200), 3000), 42, 2).getShort());
    }

    @Test
    public void packetsOverTheLimitsAreDroppedUntilTheyAreRaised() throws Exception {
        connect(",\"uploadLimitRate\":1");
        // An upload limit of 1 drops even one 44-byte packet.
        assertNull(roundTrip(tcpSyn(1000), 1000));
        host.bridge("updateLimitRate", 1 << 30, 1);
        // runUntil waits until the running service has taken the new limits; the download limit
        // stays 1, so the reply is still dropped.
        host.runUntil(2000, "limits", () -> host.service(DTService.class).vpnsConfig.getDownloadLimitRate() == 1 ? true : null);
        assertNull(roundTrip(tcpSyn(1000), 1000));
        host.bridge("updateLimitRate", 1 << 30, 1 << 30);
        host.runUntil(2000, "limits", () -> host.service(DTService.class).vpnsConfig.getDownloadLimitRate() > 1 ? true : null);
        assertTrue(roundTrip(tcpSyn(1000), 3000) != null);
    }

    @Test
    public void trafficGoesOnAcrossARekey() throws Exception {
        connect("");
        // 80 round trips must cross at least one rekey without losing a packet.
        for (int i = 0; i < 80; i++) {
            assertTrue("packet " + i, roundTrip(tcpSyn(1000), 6000) != null);
        }
        assertTrue(server.rekeys > 0);
    }

    @Test
    public void threeUnansweredKeepalivesReportTheNetworkLost() {
        connect("");
        server.close();
        // Closing the server leaves keepalives unanswered, and up to 40 s is allowed for the loss
        // to reach the page.
        host.waitForPage("onNetworkFailed", 40000);
    }

    @Test
    public void disconnectEndsTheSession() {
        connect("");
        host.bridge("disconn");
        host.waitForPage("onDisconnected", 10000);
        host.runUntil(5000, "session freed", () -> server.sessionCount() == 0 ? true : null);
        host.bridge("getVpnStatus");
        assertEquals("vpnStatus(false)", host.waitForPage("vpnStatus", 3000));
    }

    @Test
    public void reconnectAndConnectWhileConnected() {
        connect("");
        // reconn must disconnect and then connect again, while conn on a live tunnel must
        // disconnect.
        host.bridge("reconn", config("tok", ""), "");
        host.waitForPage("onDisconnected", 10000);
        host.waitForPage("onConnected", 10000);
        host.bridge("conn", config("tok", ""), "");
        host.waitForPage("onDisconnected", 10000);
    }

    @Test
    public void pingAndLinkStatusMeasureEachServer() throws Exception {
        int closedPort;
        // Binding then closing a socket gives a port with nothing listening, so pings there report
        // -1.
        try (DatagramSocket s = new DatagramSocket()) {
            closedPort = s.getLocalPort();
        }
        host.bridge("ping", "127.0.0.1", server.udpPort());
        // The regex keeps the first, possibly negative, number in the call.
        assertTrue(Integer.parseInt(host.waitForPage("onPing", 3000).replaceAll("\\D*(-?\\d+).*", "$1")) >= 0);
        host.bridge("ping", "127.0.0.1", closedPort);
        assertEquals("onPing(-1)", host.waitForPage("onPing", 3000));
        host.bridge("getLinkStatus", "[{\"id\":\"a\",\"ip\":\"127.0.0.1\",\"port\":" + server.udpPort()
                + "},{\"id\":\"b\",\"ip\":\"127.0.0.1\",\"port\":" + closedPort + "}]");
        String links = host.waitForPage("onGetLinkStatus", 3000);
        assertTrue(links, links.matches(".*\"id\":\"a\".*\"rtt\":\\d+.*\"id\":\"b\".*\"rtt\":-1.*"));
        // Descriptor counts before and after 40 more calls must grow by less than 20, so the
        // sockets each call opens do not pile up.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            host.bridge("ping", "127.0.0.1", server.udpPort());
            host.waitForPage("onPing", 3000);
            host.bridge("getLinkStatus", "[{\"id\":\"a\",\"ip\":\"127.0.0.1\",\"port\":" + server.udpPort() + "}]");
            host.waitForPage("onGetLinkStatus", 3000);
        }
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 20);
    }

    /** Writes the packet into the TUN as the phone's network stack; what comes back, or null. */
    private static byte[] roundTrip(byte[] packet, int timeoutMs) throws Exception {
        // The TUN's other end is a datagram socket, so each send is one whole packet and each
        // receive one reply; a timeout gives null.
        DatagramSocket stack = ShadowVpnBuilder.tunOtherEnd().socket();
        stack.send(new DatagramPacket(packet, packet.length));
        stack.setSoTimeout(timeoutMs);
        DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
        try {
            stack.receive(in);
            return Arrays.copyOf(in.getData(), in.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /** An IPv4 TCP SYN from the phone's address with one option, MSS. */
    private static byte[] tcpSyn(int mss) {
        // 44 bytes: a 20-byte IPv4 header (0x45), then a 24-byte TCP header whose data offset 0x60
        // is 6 words, with the SYN flag 0x02 and the MSS option (kind 2, length 4) last.
        ByteBuffer b = ByteBuffer.allocate(44);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 44).putShort((short) 1).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(PHONE).put(REMOTE);
        b.putShort((short) 40000).putShort((short) 443).putInt(1).putInt(0).put((byte) 0x60).put((byte) 0x02)
                .putShort((short) 65535).putShort((short) 0).putShort((short) 0)
                .put((byte) 2).put((byte) 4).putShort((short) mss);
        byte[] p = b.array();
        // The IP checksum covers only the 20 header bytes while its field is still 0 and is stored
        // big-endian at bytes 10 and 11; the TCP one follows and is stored at 36 and 37, offset 16
        // of the TCP header.
        int ipSum = ~sum(p, 0, 20, 0) & 0xffff;
        p[10] = (byte) (ipSum >> 8);
        p[11] = (byte) ipSum;
        int tcpSum = tcpChecksum(p);
        p[36] = (byte) (tcpSum >> 8);
        p[37] = (byte) tcpSum;
        return p;
    }

    /** The TCP checksum over the pseudo header and segment: 0 when the packet's is right. */
    private static int tcpChecksum(byte[] p) {
        int len = p.length - 20;
        // The pseudo header sums source and destination (8 bytes from offset 12), protocol 6 and
        // the TCP length, here 44 - 20 = 24; with a right checksum the whole sum is 0xffff, whose
        // complement is 0.
        int pseudo = sum(p, 12, 8, 6 + len);
        return ~sum(p, 20, len, pseudo) & 0xffff;
    }

    /**
     * Adds big-endian 16-bit words to start, padding an odd last byte with zero, then folds
     * carries back into the low 16 bits; e.g. 0x1fffe folds to 0xfffe + 1 = 0xffff.
     */
    private static int sum(byte[] p, int off, int len, int start) {
        int s = start;
        for (int i = 0; i < len; i += 2) {
            s += ((p[off + i] & 0xff) << 8) | (i + 1 < len ? p[off + i + 1] & 0xff : 0);
        }
        while ((s >> 16) != 0) {
            s = (s & 0xffff) + (s >> 16);
        }
        return s;
    }

    private static void assertArrayRange(byte[] expected, byte[] actual, int off) {
        // Comparing the toString forms makes a failure show both byte ranges.
        assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOfRange(actual, off, off + expected.length)));
    }
}
