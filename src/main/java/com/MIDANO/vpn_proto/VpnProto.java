/*
 * Declares native methods, implemented in the vpn_proto library, that build request byte arrays
 * from strings and ints, check reply arrays to give boolean or int results, and map data arrays
 * between plain and encrypted form. The Java side keeps no fields, so any state lives in the
 * native code.
 */
package com.MIDANO.vpn_proto;

public class VpnProto {

    static {
        // Runs once when the class is first initialized, before any instance exists; if the
        // library cannot be found it throws UnsatisfiedLinkError and none of the native methods
        // can be used.
        System.loadLibrary("vpn_proto");
    }

    public native void Proto_ctx_init();

    public native void Proto_ctx_free();

    public native byte[] Create_user_auth_req(String username, String password,String access_key, String device_id, int clientType, int version, String extra);

    public native boolean Check_user_auth_reply(byte[] reply, byte[] pubkey, byte[] nonce);

    public native byte[] Create_kx_req(String pubkey);

    public native boolean Check_kx_reply(byte[] auth_reply, String sess_key);

    public native boolean Check_need_rekey(boolean force);

    public native byte[] Create_rekey_req();

    public native boolean
    Check_rekey_reply(byte[] rekey_reply, String sess_key);

    public native byte[] Create_keepalive_req(String session_id, String check_code, int recv_pkts, int stun_port);

    public native boolean Check_keepalive_reply(byte[] reply);

    public native int Check_udp_ping_reply(byte[] reply);

    public native byte[] Create_udp_ping_req();

    public native byte[] Create_disconn_req(String sessioinId);

    public native byte[] Data_trans_encrypt(byte[] data);

    public native byte[] Data_trans_decrypt(byte[] enc_data);

    public native void
    Ipv4_mss_fixup(byte[] ip_pkt, int max_tcp_mss);


}
