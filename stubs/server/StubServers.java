/*
 * Stand-in for the VPN server and the control server's token endpoint, which cannot be had:
 * both on loopback, in one process so that the access tokens the endpoint issues are the ones
 * the VPN server accepts. It speaks the protocol of stubs/vpn_proto/vpn_proto.c.
 *
 * VPN server (UDP): an Ed25519 key (its public half in hex is the config's vpnServerPk), the
 * access tokens it accepts and a pool of client addresses. It answers key exchange, auth,
 * rekey, keepalive (live sessions only), ping and disconnect. With no internet to route to, it
 * answers as the far end: each IPv4 packet goes back to its client with source and destination
 * swapped.
 * Token endpoint (HTTP): a POST {refreshToken, type} with a refresh token it issued or was
 * started with gets code 0 and a fresh axxToken and refreshToken (each refresh token is good
 * once), anything else code 1 and "Invalid". Any other request (GET or HEAD, also as a proxy)
 * gets 200, so it can stand in for the hosts the app's reachability checks ask.
 *
 * Run: java stubs/server/StubServers.java [--udp PORT] [--http PORT] [--token T]... [--refresh R]...
 */
package stubs.server;

import java.io.Closeable;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServers implements Closeable {
    static final int T_KX = 1, T_AUTH = 2, T_DATA = 3, T_REKEY = 4, T_KEEPALIVE = 5, T_DISCONN = 6,
            T_PING = 7, T_PING_REPLY = 8;
    private static final byte[] X25519_PREFIX = HexFormat.of().parseHex("302a300506032b656e032100");
    private static final int HDR_LEN = 9, TAG_LEN = 16;
    // The JDK's own providers, whatever else a host (such as Robolectric) has installed.
    private static final String EC = "SunEC";

    /** Access tokens the VPN server accepts, and refresh tokens the endpoint takes. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    public final String publicKeyHex;
    /** Rekeys done, for all clients. */
    public volatile int rekeys;
    private final KeyPair signKey;
    private final DatagramSocket udp;
    private final ServerSocket http;
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class Session {
        KeyPair eph;
        byte[] key, prevKey;
        long sendCtr;
        String staticIp, vip;
    }

    public StubServers(int udpPort, int httpPort) throws Exception {
        signKey = KeyPairGenerator.getInstance("Ed25519", EC).generateKeyPair();
        publicKeyHex = HexFormat.of().formatHex(raw(signKey.getPublic()));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        http = new ServerSocket(httpPort, 50, loopback);
        Thread web = new Thread(this::serveHttp, "stub-token-endpoint");
        web.setDaemon(true);
        web.start();
        Thread loop = new Thread(this::serve, "stub-vpn-server");
        loop.setDaemon(true);
        loop.start();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    /** Clients signed in. */
    public int sessionCount() {
        return (int) sessions.values().stream().filter(x -> x.vip != null).count();
    }

    @Override
    public void close() {
        udp.close();
        sessions.clear();
        try {
            http.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private String refresh(String body) {
        Matcher m = Pattern.compile("\"refreshToken\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!m.find() || !refreshTokens.remove(m.group(1))) {
            return "{\"code\":1,\"msg\":\"Invalid refresh token\"}";
        }
        String access = newToken(), next = newToken();
        tokens.add(access);
        refreshTokens.add(next);
        return "{\"code\":0,\"msg\":\"success\",\"data\":{\"axxToken\":\"" + access + "\",\"refreshToken\":\"" + next + "\"}}";
    }

    /** One request a connection: a POST is a token refresh, anything else gets an empty 200. */
    private void serveHttp() {
        while (!http.isClosed()) {
            try (Socket socket = http.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                int length = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                for (int n = 0; n < length; ) {
                    n += Math.max(0, in.read(body, n, length - n));
                }
                byte[] reply = requestLine != null && requestLine.startsWith("POST ")
                        ? refresh(new String(body)).getBytes(StandardCharsets.UTF_8) : new byte[0];
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json;charset=utf-8\r\nContent-Length: "
                        + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                if (!http.isClosed()) {
                    System.err.println("stub token endpoint: " + e);
                }
            }
        }
    }

    private void serve() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                byte[] reply = handle(p.getSocketAddress(), Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    System.err.println("stub vpn server: " + e);
                }
            }
        }
    }

    private byte[] handle(SocketAddress from, byte[] msg) throws Exception {
        if (msg.length == 0) {
            return null;
        }
        if (msg[0] == T_PING && msg.length == 9) {
            msg[0] = T_PING_REPLY;
            return msg;
        }
        if (msg[0] == T_KX && msg.length >= 33) {
            Session s = new Session();
            s.staticIp = new String(msg, 33, msg.length - 33, StandardCharsets.UTF_8);
            sessions.put(from, s);
            return exchange(s, Arrays.copyOfRange(msg, 1, 33), T_KX);
        }
        Session s = sessions.get(from);
        byte[] plain = s == null ? null : open(s, msg);
        if (plain == null) {
            return null;
        }
        switch (msg[0]) {
            case T_AUTH:
                return auth(s, ByteBuffer.wrap(plain));
            case T_REKEY:
                rekeys++;
                return exchange(s, plain, T_REKEY);
            case T_KEEPALIVE:
                return s.vip == null ? null : seal(s, T_KEEPALIVE, new byte[0]);
            case T_DATA:
                if (s.vip == null || plain.length < 20 || (plain[0] >> 4) != 4) {
                    return null;
                }
                byte[] src = Arrays.copyOfRange(plain, 12, 16);
                System.arraycopy(plain, 16, plain, 12, 4);
                System.arraycopy(src, 0, plain, 16, 4);
                return seal(s, T_DATA, plain);
            case T_DISCONN:
                sessions.remove(from);
                return null;
            default:
                return null;
        }
    }

    /** Answers a key exchange: [type][fresh X25519 key][Ed25519 signature over it and the client's]. */
    private byte[] exchange(Session s, byte[] clientPub, int type) throws Exception {
        s.eph = KeyPairGenerator.getInstance("X25519", EC).generateKeyPair();
        byte[] serverPub = raw(s.eph.getPublic());
        Signature sig = Signature.getInstance("Ed25519", EC);
        sig.initSign(signKey.getPrivate());
        sig.update(serverPub);
        sig.update(clientPub);
        byte[] signature = sig.sign();

        KeyAgreement ka = KeyAgreement.getInstance("X25519", EC);
        ka.init(s.eph.getPrivate());
        PublicKey peer = KeyFactory.getInstance("X25519", EC).generatePublic(
                new X509EncodedKeySpec(ByteBuffer.allocate(44).put(X25519_PREFIX).put(clientPub).array()));
        ka.doPhase(peer, true);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update("vpn_proto session".getBytes(StandardCharsets.US_ASCII));
        md.update(ka.generateSecret());
        md.update(clientPub);
        md.update(serverPub);
        s.prevKey = s.key;
        s.key = md.digest();
        s.sendCtr = 0;
        return ByteBuffer.allocate(1 + 32 + 64).put((byte) type).put(serverPub).put(signature).array();
    }

    /** Sealed [accepted][session id][address]; an unknown token gets [0]. */
    private byte[] auth(Session s, ByteBuffer in) throws Exception {
        String token = string(in);
        if (!tokens.contains(token)) {
            return seal(s, T_AUTH, new byte[]{0});
        }
        if (s.vip == null) {
            s.vip = assignAddress(s.staticIp);
        }
        byte[] sid = new byte[16];
        random.nextBytes(sid);
        byte[] vip = s.vip.getBytes(StandardCharsets.US_ASCII);
        return seal(s, T_AUTH, ByteBuffer.allocate(17 + vip.length).put((byte) 1).put(sid).put(vip).array());
    }

    private String assignAddress(String asked) {
        Set<String> used = sessions.values().stream().map(x -> x.vip).filter(Objects::nonNull).collect(Collectors.toSet());
        if (asked.matches("10\\.8\\.0\\.(\\d{1,3})") && !used.contains(asked)) {
            return asked;
        }
        for (int i = 2; i < 255; i++) {
            if (!used.contains("10.8.0." + i)) {
                return "10.8.0." + i;
            }
        }
        throw new IllegalStateException("address pool used up");
    }

    private static String string(ByteBuffer in) {
        byte[] b = new byte[in.getShort() & 0xffff];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private byte[] seal(Session s, int type, byte[] plain) throws Exception {
        long ctr = s.sendCtr++;
        byte[] body = cipher(Cipher.ENCRYPT_MODE, s.key, "SRVR", ctr, plain, 0, plain.length);
        return ByteBuffer.allocate(HDR_LEN + body.length).put((byte) type).putLong(ctr).put(body).array();
    }

    /** The client's sealed message under the session key, or the one before the last rekey; null if neither opens it. */
    private byte[] open(Session s, byte[] msg) {
        if (msg.length < HDR_LEN + TAG_LEN) {
            return null;
        }
        long ctr = ByteBuffer.wrap(msg, 1, 8).getLong();
        for (byte[] key : new byte[][]{s.key, s.prevKey}) {
            try {
                if (key != null) {
                    return cipher(Cipher.DECRYPT_MODE, key, "CLNT", ctr, msg, HDR_LEN, msg.length - HDR_LEN);
                }
            } catch (Exception ignored) {
                // not sealed under this key
            }
        }
        return null;
    }

    private static byte[] cipher(int mode, byte[] key, String dir, long ctr, byte[] in, int off, int len) throws Exception {
        byte[] nonce = ByteBuffer.allocate(12).put(dir.getBytes(StandardCharsets.US_ASCII)).putLong(ctr).array();
        Cipher c = Cipher.getInstance("ChaCha20-Poly1305", "SunJCE");
        c.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        return c.doFinal(in, off, len);
    }

    private static byte[] raw(PublicKey key) {
        byte[] enc = key.getEncoded();
        return Arrays.copyOfRange(enc, enc.length - 32, enc.length);
    }

    public static void main(String[] args) throws Exception {
        int udpPort = 18600, httpPort = 18601;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--udp")) udpPort = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--http")) httpPort = Integer.parseInt(args[i + 1]);
        }
        StubServers servers = new StubServers(udpPort, httpPort);
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--token")) servers.tokens.add(args[i + 1]);
            if (args[i].equals("--refresh")) servers.refreshTokens.add(args[i + 1]);
        }
        System.out.println("vpn server: 127.0.0.1:" + servers.udpPort());
        System.out.println("vpnServerPk: " + servers.publicKeyHex);
        System.out.println("token endpoint: http://127.0.0.1:" + servers.httpPort() + "/");
        System.out.println("access tokens: " + servers.tokens + ", refresh tokens: " + servers.refreshTokens);
        Thread.currentThread().join();
    }
}
