/*
 * Stand-in for vpn_proto, the maker's native protocol library, which cannot be had: the JNI
 * methods of com.MIDANO.vpn_proto.VpnProto, doing the real work with OpenSSL's libcrypto.
 * stubs/server/StubServers.java is the server end of the same protocol.
 *
 * Every message starts with its type byte. Key exchange: the client sends a fresh X25519 key,
 * the server answers with its own fresh X25519 key signed by its Ed25519 key (vpnServerPk); the
 * session key is SHA-256 over a label, the X25519 secret and both public keys. Sealed messages
 * are [type][8-byte counter][ChaCha20-Poly1305 ciphertext and tag], the nonce being a
 * direction label and the counter. One session per process, as DTService holds one.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define T_KX 1
#define T_AUTH 2
#define T_DATA 3
#define T_REKEY 4
#define T_KEEPALIVE 5
#define T_DISCONN 6
#define T_PING 7
#define T_PING_REPLY 8

#define KEY_LEN 32
#define SIG_LEN 64
#define TAG_LEN 16
#define HDR_LEN 9
#define REKEY_AFTER 100
#define MAX_MSG 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    EVP_PKEY *eph;                 /* our X25519 key of the exchange under way */
    unsigned char eph_pub[KEY_LEN];
    unsigned char key[KEY_LEN];
    unsigned char prev_key[KEY_LEN];
    int has_key, has_prev;
    uint64_t send_ctr;
    int protected_pkts;
} ctx;

static void ctx_clear(void) {
    if (ctx.eph) EVP_PKEY_free(ctx.eph);
    memset(&ctx, 0, sizeof ctx);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    return out;
}

/* Copies a Java byte array into buf (at most max bytes); returns its length or -1. */
static int from_java(JNIEnv *env, jbyteArray arr, unsigned char *buf, int max) {
    if (!arr) return -1;
    int len = (*env)->GetArrayLength(env, arr);
    if (len > max) return -1;
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) buf);
    return len;
}

static int put_str(JNIEnv *env, jstring s, unsigned char *buf, int off, int max) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    int n = c ? (int) strlen(c) : 0;
    if (off + 2 + n > max) n = max - off - 2;
    buf[off] = (unsigned char) (n >> 8);
    buf[off + 1] = (unsigned char) n;
    if (n > 0) memcpy(buf + off + 2, c, n);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return off + 2 + n;
}

static int put_int(int v, unsigned char *buf, int off) {
    for (int i = 0; i < 4; i++) buf[off + i] = (unsigned char) (v >> (24 - 8 * i));
    return off + 4;
}

static int aead(int enc, const unsigned char *key, const char *dir, uint64_t ctr,
                const unsigned char *in, int len, unsigned char *out, unsigned char *tag) {
    unsigned char nonce[12];
    memcpy(nonce, dir, 4);
    for (int i = 0; i < 8; i++) nonce[4 + i] = (unsigned char) (ctr >> (56 - 8 * i));
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = 0, ok = c && EVP_CipherInit_ex(c, EVP_chacha20_poly1305(), NULL, key, nonce, enc) == 1;
    if (ok && !enc) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, TAG_LEN, tag) == 1;
    ok = ok && EVP_CipherUpdate(c, out, &n, in, len) == 1;
    int f = 0;
    ok = ok && EVP_CipherFinal_ex(c, out + n, &f) == 1;
    if (ok && enc) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, TAG_LEN, tag) == 1;
    EVP_CIPHER_CTX_free(c);
    return ok ? n + f : -1;
}

/* [type][counter][sealed plain] under the session key, client to server; NULL without a key. */
static jbyteArray seal(JNIEnv *env, int type, const unsigned char *plain, int len) {
    unsigned char *out = malloc(HDR_LEN + len + TAG_LEN);
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    if (out && ctx.has_key) {
        uint64_t ctr = ctx.send_ctr++;
        out[0] = (unsigned char) type;
        for (int i = 0; i < 8; i++) out[1 + i] = (unsigned char) (ctr >> (56 - 8 * i));
        int n = aead(1, ctx.key, "CLNT", ctr, plain, len, out + HDR_LEN, out + HDR_LEN + len);
        if (n == len) {
            ctx.protected_pkts++;
            result = to_java(env, out, HDR_LEN + len + TAG_LEN);
        }
    }
    pthread_mutex_unlock(&lock);
    free(out);
    return result;
}

/* Opens a sealed server message of the given type into plain (MAX_MSG bytes); its length, or -1. */
static int unseal(JNIEnv *env, jbyteArray msg, int type, unsigned char *plain) {
    unsigned char in[HDR_LEN + MAX_MSG + TAG_LEN];
    int len = from_java(env, msg, in, sizeof in), n = -1;
    if (len < HDR_LEN + TAG_LEN || in[0] != type) return -1;
    uint64_t ctr = 0;
    for (int i = 0; i < 8; i++) ctr = (ctr << 8) | in[1 + i];
    int clen = len - HDR_LEN - TAG_LEN;
    pthread_mutex_lock(&lock);
    if (ctx.has_key)
        n = aead(0, ctx.key, "SRVR", ctr, in + HDR_LEN, clen, plain, in + HDR_LEN + clen);
    /* a packet sealed before the last rekey may still be on its way */
    if (n < 0 && ctx.has_prev)
        n = aead(0, ctx.prev_key, "SRVR", ctr, in + HDR_LEN, clen, plain, in + HDR_LEN + clen);
    if (n >= 0) ctx.protected_pkts++;
    pthread_mutex_unlock(&lock);
    return n;
}

/* A fresh X25519 key for the exchange; 0 on failure. */
static int kx_start(void) {
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
    EVP_PKEY *k = NULL;
    size_t n = KEY_LEN;
    int ok = pc && EVP_PKEY_keygen_init(pc) == 1 && EVP_PKEY_keygen(pc, &k) == 1
             && EVP_PKEY_get_raw_public_key(k, ctx.eph_pub, &n) == 1;
    EVP_PKEY_CTX_free(pc);
    if (ctx.eph) EVP_PKEY_free(ctx.eph);
    ctx.eph = ok ? k : NULL;
    if (!ok && k) EVP_PKEY_free(k);
    return ok;
}

static int hex_to_bytes(const char *hex, unsigned char *out, int len) {
    if (!hex || (int) strlen(hex) != 2 * len) return 0;
    for (int i = 0; i < 2 * len; i++) {
        char c = hex[i];
        int v = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10
                : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
        if (v < 0) return 0;
        if (i % 2 == 0) out[i / 2] = (unsigned char) (v << 4); else out[i / 2] |= (unsigned char) v;
    }
    return 1;
}

/* Checks [type][server X25519 key][signature over it and our key] and derives the new key. */
static jboolean kx_finish(JNIEnv *env, jbyteArray reply, int type, jstring pk_hex) {
    unsigned char msg[1 + KEY_LEN + SIG_LEN], signed_part[2 * KEY_LEN], pk[KEY_LEN];
    unsigned char shared[KEY_LEN], key[KEY_LEN];
    const char *hex = pk_hex ? (*env)->GetStringUTFChars(env, pk_hex, NULL) : NULL;
    int hex_ok = hex_to_bytes(hex, pk, KEY_LEN);
    if (hex) (*env)->ReleaseStringUTFChars(env, pk_hex, hex);
    if (!hex_ok || from_java(env, reply, msg, sizeof msg) != (int) sizeof msg || msg[0] != type)
        return JNI_FALSE;

    pthread_mutex_lock(&lock);
    int ok = ctx.eph != NULL;
    memcpy(signed_part, msg + 1, KEY_LEN);
    memcpy(signed_part + KEY_LEN, ctx.eph_pub, KEY_LEN);
    EVP_PKEY *vk = ok ? EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, pk, KEY_LEN) : NULL;
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    ok = vk && md && EVP_DigestVerifyInit(md, NULL, NULL, NULL, vk) == 1
         && EVP_DigestVerify(md, msg + 1 + KEY_LEN, SIG_LEN, signed_part, sizeof signed_part) == 1;
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(vk);

    EVP_PKEY *peer = ok ? EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, msg + 1, KEY_LEN) : NULL;
    EVP_PKEY_CTX *dc = peer ? EVP_PKEY_CTX_new(ctx.eph, NULL) : NULL;
    size_t slen = KEY_LEN;
    ok = dc && EVP_PKEY_derive_init(dc) == 1 && EVP_PKEY_derive_set_peer(dc, peer) == 1
         && EVP_PKEY_derive(dc, shared, &slen) == 1;
    EVP_PKEY_CTX_free(dc);
    EVP_PKEY_free(peer);

    unsigned int klen = 0;
    md = ok ? EVP_MD_CTX_new() : NULL;
    ok = md && EVP_DigestInit_ex(md, EVP_sha256(), NULL) == 1
         && EVP_DigestUpdate(md, "vpn_proto session", 17) == 1
         && EVP_DigestUpdate(md, shared, KEY_LEN) == 1
         && EVP_DigestUpdate(md, ctx.eph_pub, KEY_LEN) == 1
         && EVP_DigestUpdate(md, msg + 1, KEY_LEN) == 1
         && EVP_DigestFinal_ex(md, key, &klen) == 1;
    EVP_MD_CTX_free(md);
    if (ok) {
        memcpy(ctx.prev_key, ctx.key, KEY_LEN);
        ctx.has_prev = ctx.has_key;
        memcpy(ctx.key, key, KEY_LEN);
        ctx.has_key = 1;
        ctx.send_ctr = 0;
        ctx.protected_pkts = 0;
        EVP_PKEY_free(ctx.eph);
        ctx.eph = NULL;
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_MIDANO_vpn_1proto_VpnProto_##name

FN(void, Proto_1ctx_1init)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    ctx_clear();
    pthread_mutex_unlock(&lock);
}

FN(void, Proto_1ctx_1free)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    ctx_clear();
    pthread_mutex_unlock(&lock);
}

/* [1][client X25519 key][static address asked for, may be empty] */
FN(jbyteArray, Create_1kx_1req)(JNIEnv *env, jobject self, jstring static_ip) {
    unsigned char out[1 + KEY_LEN + 64];
    pthread_mutex_lock(&lock);
    int ok = kx_start();
    memcpy(out + 1, ctx.eph_pub, KEY_LEN);
    pthread_mutex_unlock(&lock);
    if (!ok) return NULL;
    out[0] = T_KX;
    int n = 1 + KEY_LEN;
    const char *ip = static_ip ? (*env)->GetStringUTFChars(env, static_ip, NULL) : NULL;
    if (ip) {
        int l = (int) strlen(ip);
        if (l > 63) l = 63;
        memcpy(out + n, ip, l);
        n += l;
        (*env)->ReleaseStringUTFChars(env, static_ip, ip);
    }
    return to_java(env, out, n);
}

FN(jboolean, Check_1kx_1reply)(JNIEnv *env, jobject self, jbyteArray reply, jstring pk_hex) {
    return kx_finish(env, reply, T_KX, pk_hex);
}

FN(jbyteArray, Create_1user_1auth_1req)(JNIEnv *env, jobject self, jstring username, jstring password,
                                        jstring access_key, jstring device_id, jint client_type,
                                        jint version, jstring extra) {
    unsigned char buf[8192];
    int n = put_str(env, username, buf, 0, sizeof buf - 8);
    n = put_str(env, password, buf, n, sizeof buf - 8);
    n = put_str(env, access_key, buf, n, sizeof buf - 8);
    n = put_str(env, device_id, buf, n, sizeof buf - 8);
    n = put_int(client_type, buf, n);
    n = put_int(version, buf, n);
    n = put_str(env, extra, buf, n, sizeof buf);
    return seal(env, T_AUTH, buf, n);
}

/* Sealed [accepted][16-byte session id][client address]: the address goes NUL-terminated into
 * the first buffer, the session id into the second. */
FN(jboolean, Check_1user_1auth_1reply)(JNIEnv *env, jobject self, jbyteArray reply, jbyteArray vip,
                                       jbyteArray session_id) {
    unsigned char plain[MAX_MSG + 1];
    int n = unseal(env, reply, T_AUTH, plain);
    if (n < 1 + 16 || plain[0] != 1 || !vip || !session_id) return JNI_FALSE;
    int vlen = n - 17, vcap = (*env)->GetArrayLength(env, vip);
    if (vlen >= vcap) return JNI_FALSE;
    plain[n] = 0;
    (*env)->SetByteArrayRegion(env, vip, 0, vlen + 1, (const jbyte *) plain + 17);
    int scap = (*env)->GetArrayLength(env, session_id);
    (*env)->SetByteArrayRegion(env, session_id, 0, scap < 16 ? scap : 16, (const jbyte *) plain + 1);
    return JNI_TRUE;
}

FN(jboolean, Check_1need_1rekey)(JNIEnv *env, jobject self, jboolean force) {
    pthread_mutex_lock(&lock);
    int need = ctx.has_key && ctx.protected_pkts >= REKEY_AFTER;
    pthread_mutex_unlock(&lock);
    return need ? JNI_TRUE : JNI_FALSE;
}

/* The exchange again, its fresh X25519 key sealed under the current key. */
FN(jbyteArray, Create_1rekey_1req)(JNIEnv *env, jobject self) {
    unsigned char pub[KEY_LEN];
    pthread_mutex_lock(&lock);
    int ok = ctx.has_key && kx_start();
    memcpy(pub, ctx.eph_pub, KEY_LEN);
    pthread_mutex_unlock(&lock);
    return ok ? seal(env, T_REKEY, pub, KEY_LEN) : NULL;
}

FN(jboolean, Check_1rekey_1reply)(JNIEnv *env, jobject self, jbyteArray reply, jstring pk_hex) {
    return kx_finish(env, reply, T_REKEY, pk_hex);
}

FN(jbyteArray, Create_1keepalive_1req)(JNIEnv *env, jobject self, jstring session_id, jstring check_code,
                                       jint recv_pkts, jint stun_port) {
    unsigned char buf[4096];
    int n = put_str(env, session_id, buf, 0, sizeof buf - 8);
    n = put_str(env, check_code, buf, n, sizeof buf - 8);
    n = put_int(recv_pkts, buf, n);
    n = put_int(stun_port, buf, n);
    return seal(env, T_KEEPALIVE, buf, n);
}

FN(jboolean, Check_1keepalive_1reply)(JNIEnv *env, jobject self, jbyteArray reply) {
    unsigned char plain[MAX_MSG];
    return unseal(env, reply, T_KEEPALIVE, plain) >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* The elapsed ms since the ping this answers was made, -1 for anything else. */
FN(jint, Check_1udp_1ping_1reply)(JNIEnv *env, jobject self, jbyteArray reply) {
    unsigned char msg[9];
    if (from_java(env, reply, msg, sizeof msg) != 9 || msg[0] != T_PING_REPLY) return -1;
    long long sent = 0;
    for (int i = 0; i < 8; i++) sent = (sent << 8) | msg[1 + i];
    long long rtt = now_ms() - sent;
    return rtt < 0 ? -1 : (jint) rtt;
}

/* [7][send time, 8 bytes]; needs no session. */
FN(jbyteArray, Create_1udp_1ping_1req)(JNIEnv *env, jobject self) {
    unsigned char msg[9];
    long long t = now_ms();
    msg[0] = T_PING;
    for (int i = 0; i < 8; i++) msg[1 + i] = (unsigned char) (t >> (56 - 8 * i));
    return to_java(env, msg, sizeof msg);
}

FN(jbyteArray, Create_1disconn_1req)(JNIEnv *env, jobject self, jstring session_id) {
    unsigned char buf[1024];
    int n = put_str(env, session_id, buf, 0, sizeof buf);
    return seal(env, T_DISCONN, buf, n);
}

FN(jbyteArray, Data_1trans_1encrypt)(JNIEnv *env, jobject self, jbyteArray data) {
    unsigned char plain[MAX_MSG];
    int len = from_java(env, data, plain, sizeof plain);
    return len < 0 ? NULL : seal(env, T_DATA, plain, len);
}

/* The packet, or NULL for one that fails authentication. */
FN(jbyteArray, Data_1trans_1decrypt)(JNIEnv *env, jobject self, jbyteArray enc) {
    unsigned char plain[MAX_MSG];
    int n = unseal(env, enc, T_DATA, plain);
    return n < 0 ? NULL : to_java(env, plain, n);
}

/* An IPv4 TCP SYN whose MSS option is above max gets max, its TCP checksum adjusted. */
FN(void, Ipv4_1mss_1fixup)(JNIEnv *env, jobject self, jbyteArray packet, jint max_mss) {
    if (!packet) return;
    int len = (*env)->GetArrayLength(env, packet);
    jbyte *p = (*env)->GetByteArrayElements(env, packet, NULL);
    unsigned char *ip = (unsigned char *) p;
    int changed = 0;
    int ihl = len >= 20 ? (ip[0] & 0x0f) * 4 : 0;
    if (len >= 20 && (ip[0] >> 4) == 4 && ip[9] == 6 && ihl >= 20 && len >= ihl + 20
        && ((ip[6] & 0x1f) | ip[7]) == 0) {
        unsigned char *tcp = ip + ihl;
        int thl = (tcp[12] >> 4) * 4;
        if ((tcp[13] & 0x02) && thl > 20 && ihl + thl <= len) {
            for (int i = 20; i + 1 < thl;) {
                int kind = tcp[i];
                if (kind == 0) break;
                if (kind == 1) { i++; continue; }
                int olen = tcp[i + 1];
                if (olen < 2 || i + olen > thl) break;
                if (kind == 2 && olen == 4) {
                    int mss = (tcp[i + 2] << 8) | tcp[i + 3];
                    if (mss > max_mss) {
                        /* RFC 1624: HC' = ~(~HC + ~m + m') */
                        uint32_t sum = (uint16_t) ~((tcp[16] << 8) | tcp[17]);
                        sum += (uint16_t) ~mss;
                        sum += (uint16_t) max_mss;
                        while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
                        sum = (uint16_t) ~sum;
                        tcp[i + 2] = (unsigned char) (max_mss >> 8);
                        tcp[i + 3] = (unsigned char) max_mss;
                        tcp[16] = (unsigned char) (sum >> 8);
                        tcp[17] = (unsigned char) sum;
                        changed = 1;
                    }
                    break;
                }
                i += olen;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, packet, p, changed ? 0 : JNI_ABORT);
}
