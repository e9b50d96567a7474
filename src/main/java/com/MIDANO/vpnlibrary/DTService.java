package com.MIDANO.vpnlibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import com.MIDANO.vpn_proto.VpnProto;
import com.MIDANO.vpnlibrary.common.contant.BroadcastDataKey;
import com.MIDANO.vpnlibrary.common.contant.ErrorCode;
import com.MIDANO.vpnlibrary.common.contant.SdkAction;
import com.MIDANO.vpnlibrary.common.contant.ServiceAction;
import com.MIDANO.vpnlibrary.common.contant.VpnStartKey;
import com.MIDANO.vpnlibrary.common.utils.BroadCastReceiverUtils;
import com.MIDANO.vpnlibrary.common.utils.DeviceUuidFactory;
import com.alibaba.fastjson.JSON;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class DTService extends VpnService implements Runnable {

    private final String LOG_TAG = ServiceAction.COMMON.getDesc();
    public String currentVersion = "";
    private final String sysType = "ANDR_API";

    public VpnsConfig vpnsConfig;

    private String routesString = "";

    public String token;
    public String vpnsInfo;
    public String[] disableApps;
    public String[] ableApps;


    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("vpn_channel", "vpn_channel", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Channel for VPN notifications");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    public class Binder extends android.os.Binder {
        public void refreshMessage(String token, int uploadLimitRate, int downloadLimitRate) {
            if (token != null) {
                DTService.this.token = token;
            }
            if (uploadLimitRate != 0 && vpnsConfig != null) {
                vpnsConfig.setUploadLimitRate(uploadLimitRate);
            }
            if (downloadLimitRate != 0 && vpnsConfig != null) {
                vpnsConfig.setDownloadLimitRate(downloadLimitRate);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vpnProto = new VpnProto();
        vpnProto.Proto_ctx_free();
        vpnProto.Proto_ctx_init();
        vpnStartTime = new Date();
        if (!initInfo(intent)) {
            vpnProto.Proto_ctx_free();

            BroadCastReceiverUtils.sendFailBroadcast(getApplicationContext(), ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), ErrorCode.USER_AUTH_FAILED);
            return START_NOT_STICKY;
        }
        startVpnConnection();
        return START_STICKY;
    }

    private boolean initInfo(Intent intent) {
        if (intent == null) {
            return false;
        }
        token = intent.getStringExtra(VpnStartKey.TOKEN.getName());
        currentVersion = intent.getStringExtra(VpnStartKey.CURRENTVERSION.getName());
        vpnsInfo = intent.getStringExtra(VpnStartKey.VPNSINFO.getName());
        Log.e(LOG_TAG, "vpnsInfo:" + vpnsInfo);
        Log.e(LOG_TAG, "currentVersion:" + currentVersion);
        if (!StringUtils.isEmpty(vpnsInfo) && !StringUtils.isEmpty(token)) {
            disableApps = intent.getStringArrayExtra(VpnStartKey.DISABLE_APP.getName());
            Log.e(LOG_TAG, "disableApps:" + Arrays.toString(disableApps));
            ableApps = intent.getStringArrayExtra(VpnStartKey.ABLE_APP.getName());
            Log.e(LOG_TAG, "ableApps:" + Arrays.toString(ableApps));

        } else {
            return false;
        }
        new DeviceUuidFactory(getApplicationContext());
        uuid = DeviceUuidFactory.getUuid().toString();
        Log.e(LOG_TAG, "uuid:" + uuid);
        return !StringUtils.isEmpty(uuid);
    }

    private Thread mThread;

    private void startVpnConnection() {
        if (mThread != null) {
            mThread.interrupt();
        }
        mThread = new Thread(this, "DTThread");
        mThread.start();
    }

    private static VpnProto vpnProto;

    public static String uuid = "UUID";
    private static volatile int heartBeatCount = 0;
    private static Date vpnStartTime;
    private static Date vpnStopTime;

    @Override
    public synchronized void run() {
        vpnsConfig = JSON.parseObject(vpnsInfo, VpnsConfig.class);
        if (vpnsConfig == null || StringUtils.isEmpty(vpnsConfig.getVpnServerIp()) || vpnsConfig.getVpnServerPort() == null) {
            vpnProto.Proto_ctx_free();
            BroadCastReceiverUtils.sendFailBroadcast(getApplicationContext(), ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), ErrorCode.VPN_CONNECT_FAILED);
            return;
        }
        if (vpnsConfig.getLocalRoutes() != null && !vpnsConfig.getLocalRoutes().isEmpty())
            routesString = jointLocalSegments(vpnsConfig.getLocalRoutes());
        if (!doConnectVpn()) {
            vpnProto.Proto_ctx_free();
            BroadCastReceiverUtils.sendFailBroadcast(getApplicationContext(), ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), ErrorCode.VPN_CONNECT_FAILED);
            return;
        }
        BroadCastReceiverUtils.sendSuccessBroadcast(getApplicationContext(), ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), null);
    }

    /**
     * 连接VPN服务器
     */
    private boolean doConnectVpn() {
        if (!initClientSocket()) {
            Log.e(LOG_TAG, "建立socket连接失败");
            return false;
        }
        if (!handshake2Server()) {
            Log.e(LOG_TAG, "与服务器握手失败");
            return false;
        }
        this.protect(mTunnel.socket());
        if (!setupBYODInterface()) {
            Log.e(LOG_TAG, "开启网卡失败");
            return false;
        }
        if (!startSelectorThread()) {
            Log.e(LOG_TAG, "开启选择器线程失败");
            return false;
        }
        if (!startSendThread()) {
            Log.e(LOG_TAG, "开启数据发送线程失败");
            return false;
        }
        startKeepAliveTimer();
        return true;
    }

    private Timer keepAliveTimer;

    private void startKeepAliveTimer() {
        keepAliveTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (DTService.mInterface == null) {
                    keepAliveTimer.cancel();
                    return;
                }
                if (sendThread == null || !sendThread.isAlive()) {
                    long now = System.currentTimeMillis();
                    if (now - lastRestartTime > 10 * 1000) {
                        Log.e(LOG_TAG, "发送线程已死亡，触发重启");
                        boolean success = startSendThread();
                        lastRestartTime = now;
                        if (success) {
                            System.out.println("发送线程重启成功");
                        }
                    }
                } else {
                    System.out.println("线程没问题");
                }
                if (rekey_state)
                    return;
                try {
                    System.out.println("进入心跳");
                    if (heartBeatCount >= 3) {
                        System.out.println("超时3次进行断线重连");

                        BroadCastReceiverUtils.sendFailBroadcast(getApplicationContext(), ServiceAction.DTSERVICE, SdkAction.CONNECT.getName(), ErrorCode.NETWORK_ERROR);
                        disConnect();
                        heartBeatCount = 0;
                    } else {
                        System.out.println("心跳正常操作");
                        byte[] keepAliveMsg = vpnProto.Create_keepalive_req(token, uuid, vpnsConfig.getUploadLimitRate(), vpnsConfig.getDownloadLimitRate());
                        rekey_state = vpnProto.Check_need_rekey(true);
                        mTunnel.write(ByteBuffer.wrap(keepAliveMsg));
                        System.out.println("发送01010101010101");
                        heartBeatCount++;
                        System.out.println("++++++++++++++++" + heartBeatCount);
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "与服务器连接异常");
                    heartBeatCount++;
                    Log.w(LOG_TAG, e);
                }
            }
        };
        keepAliveTimer.schedule(task, 0, 6000);
    }

    private final Object lock = new Object();

    private void cancelKeepAliveTimer() {
        synchronized (lock) {
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer = null; // 显式置空
            }
        }
    }

    private Thread selectorThread;
    private long lastRestartTime = 0;
    private Thread sendThread;

    private Thread createNewSelectorThread() {
        return new Thread(() -> {
            System.out.println("新的selectorThread已启动");
        }, "SelectorThread-" + System.currentTimeMillis());
    }

    private boolean startSendThread() {
        final long[] lastTime = new long[]{System.currentTimeMillis()};
        upDealTime = new long[]{0};
        upDealBytes = new long[]{0};
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //如果之前的接口和隧道已经失效
                if (mInterface == null || mInterface.getFileDescriptor() == null) {
                    Log.e(LOG_TAG, "接口为空，线程持续运行等待恢复");
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    return;
                }
                try {
                    in = new FileInputStream(mInterface.getFileDescriptor());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "流初始化失败，线程持续运行");
                    return;
                }
                byte[] buf = new byte[8192];
                int len;
                boolean ipPacket;
                boolean isError = false;

                while (true) {
                    try {
                        //如果之前的接口和隧道已经失效不再进行接口读取操作
                        if (mTunnel == null || mInterface == null ||
                                !mInterface.getFileDescriptor().valid()) {
                            Log.w(LOG_TAG, "隧道/接口暂时失效，跳过本次循环");
                            break;
                        }
                        ipPacket = false; // 每次循环开始时重置 ipPacket
                        len = 0;
                        try {
                            len = in.read(buf);
                        } catch (IOException ipio) {
                            // 处理 I/O 错误
                            String msg = ipio.getMessage();
                            System.out.println("读取数据时发生错误，跳过此数据包: " + msg);
                            isError = true; // 设置为 true，表示捕获了异常
                        }

                        if (isError) {
                            isError = false; // 重置 isError 为 false
                            continue; // 继续循环，而不是跳出
                        }

                        if (len > 0) {
                            Log.d(LOG_TAG, "读取到有效数据，长度：" + len);
                            ipPacket = true;
                            byte[] packetTmp = new byte[len];
                            System.arraycopy(buf, 0, packetTmp, 0, len);

                            if (heartBeatCount > 3) {
                                Log.d(LOG_TAG, "心跳计数超限：" + heartBeatCount);
                                return;
                            }

                            if (vpnsConfig.getUploadLimitRate() != 0) {
                                long currentTime = System.currentTimeMillis();
                                upDealTime[0] += (currentTime - lastTime[0]);
                                lastTime[0] = currentTime;
                                upDealBytes[0] += len;

                                if (upDealBytes[0] != 0 && upDealTime[0] != 0) {
                                    double tmp = (double) upDealBytes[0] / upDealTime[0] * 1000.0;
                                    if (tmp > vpnsConfig.getUploadLimitRate()) {
                                        Log.e(LOG_TAG, "上行超出限制，丢弃" + tmp);
                                        continue; // 继续循环，而不是 break 或 return
                                    }
                                }
                            }

                            long start = System.currentTimeMillis();
                            Log.d(LOG_TAG, "进入Rekey循环，rekey_state：" + rekey_state);
                            while (rekey_state) {
                                Log.d(LOG_TAG, "Rekey循环中，isReKey：" + isReKey);
                                if (System.currentTimeMillis() - start > 5000) {
                                    Log.e(LOG_TAG, "Rekey超时，强制跳过");
                                    rekey_state = false;
                                    isReKey = false; // 确保重置 isReKey
                                    break; // 强制退出循环
                                }

                                if (!isReKey) {
                                    try {
                                        byte[] rekeyReqMsg = vpnProto.Create_rekey_req();
                                        if (mTunnel != null && rekeyReqMsg != null) {
                                            mTunnel.write(ByteBuffer.wrap(rekeyReqMsg));
                                        }
                                        isReKey = true;
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Rekey发送失败，跳过");
                                        break; // 强制退出
                                    }
                                }
                                Thread.sleep(100);
                            }
                            Log.d(LOG_TAG, "退出Rekey循环，准备加密数据");
                            isReKey = false;
                            try {
                                vpnProto.Ipv4_mss_fixup(packetTmp, 1445 - 68);
                                byte[] msg = vpnProto.Data_trans_encrypt(packetTmp);
                                rekey_state = vpnProto.Check_need_rekey(true);
                                System.out.println("发送了0303030303");
                                if (mTunnel != null && msg != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(msg);
                                    mTunnel.write(byteBuffer);
                                }
                            } catch (Exception e) {
                                System.out.println("发送数据异常: " + e.getMessage());
                            }
                        } // end of if (len > 0)

                        if (!ipPacket) {
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "数据通道发送数据异常：" + e);
                        heartBeatCount++;
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                return;
            }
        });
        sendThread.start();
        return sendThread.isAlive();
    }

    private FileInputStream in = null;
    private FileOutputStream out = null;


    private String sn_verify_key_hex = "";
    private volatile boolean rekey_state = false;
    private volatile boolean isReKey = false;

    long[] downDealTime = new long[0];
    long[] upDealTime = new long[0];
    long[] downDealBytes = new long[0];
    long[] upDealBytes = new long[0];

    private boolean startSelectorThread() {

        final long[] lastTime = new long[]{System.currentTimeMillis()};
        downDealTime = new long[]{0};
        downDealBytes = new long[]{0};
        selectorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int len = 0;
                ByteBuffer receiveBuffer;

                if (mInterface == null) {
                    return;
                }

                out = new FileOutputStream(mInterface.getFileDescriptor());
                receiveBuffer = ByteBuffer.allocate(4096);

                while (true) {
                    if (mInterface == null || mTunnel == null) {
                        return;
                    }
                    try {
                        int readyKeys = mSelector.select();
                        if (readyKeys > 0) {
                            Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
                            while (it.hasNext()) {
                                SelectionKey key = it.next();
                                mSelector.selectedKeys().remove(key);
                                if (key.isValid() && key.isReadable()) {
                                    DatagramChannel inChannel = (DatagramChannel) key.channel();
                                    // 设置接收缓冲区为1M
                                    inChannel.socket().setReceiveBufferSize(1 << 20);
                                    receiveBuffer.clear();

                                    try {
                                        len = inChannel.read(receiveBuffer);
                                    } catch (IOException ipio) {
                                        // 处理 I/O 错误
                                        String msg = ipio.getMessage();
                                        System.out.println("读取数据时发生错误，跳过此数据包: " + msg);
                                        continue;
                                    }
                                    if (len == 0) {
                                        continue;
                                    }

                                    receiveBuffer.position(0);
                                    receiveBuffer.limit(len);
                                    byte[] out_pkt = receiveBuffer.array();
                                    byte[] pkg_recv = new byte[len];
                                    System.arraycopy(out_pkt, 0, pkg_recv, 0, len);
                                    switch (pkg_recv[0]) {
                                        case 4:
                                            sn_verify_key_hex = vpnsConfig.getVpnServerPk();
                                            vpnProto.Check_rekey_reply(pkg_recv, sn_verify_key_hex);
                                            rekey_state = false;
                                            break;
                                        case 5:
                                            System.out.println("走了050505");
                                            vpnProto.Check_keepalive_reply(pkg_recv);
                                            heartBeatCount = 0;
                                            downDealTime[0] = 0;
                                            downDealBytes[0] = 0;
                                            upDealTime[0] = 0;
                                            upDealBytes[0] = 0;
                                            receiveBuffer.clear();
                                            break;

                                        case 3:
                                            System.out.println("受到了030303");
                                            int pktLen = 0;
                                            if (receiveBuffer != null) {
                                                pktLen = len;
                                            }
                                            if (vpnsConfig.getDownloadLimitRate() != 0) {
                                                long currentTime = System.currentTimeMillis();
                                                downDealTime[0] += (currentTime - lastTime[0]);
                                                lastTime[0] = currentTime;
                                                downDealBytes[0] += pktLen;

                                                if (downDealBytes[0] != 0 && downDealTime[0] != 0) {

                                                    if (((double) downDealBytes[0] / downDealTime[0]) * 1000.0 > vpnsConfig.getDownloadLimitRate()) {
                                                        Log.e(LOG_TAG, "下行超出限制，丢弃");
                                                        receiveBuffer.clear();
                                                        break;
                                                    }
                                                }
                                            }
                                            byte[] msg = vpnProto.Data_trans_decrypt(pkg_recv);
                                            rekey_state = vpnProto.Check_need_rekey(false);
                                            out.write(msg, 0, msg.length);
                                            heartBeatCount = 0;
                                            receiveBuffer.clear();
                                            break;
                                        default:
                                            vpnProto.Check_keepalive_reply(pkg_recv);
                                            break;
                                    }
                                }
                            }
                            mSelector.selectedKeys().clear();
                        }
                    } catch (Exception e1) {
                        Log.w(LOG_TAG, "selectorThread已经挂掉" + e1);
                        startSelectorThread();
                        return;
                    }
                }
            }
        });
        selectorThread.start();
        return selectorThread.isAlive();
    }

    private boolean handshake2Server() {
        try {
            isConnected = handShake(mTunnel);
            if (!isConnected) {
                return false;
            }
        } catch (Exception e) {
            try {
                if (mThread != null) {
                    mThread.interrupt();
                }
            } catch (Exception e1) {
                return false;
            }
            return false;
        }
        return true;
    }

    public boolean handShake(DatagramChannel mTunnel) {
        if (mTunnel == null || !mTunnel.isConnected()) {
            return false;
        }

        boolean check_valid_kx = true;
        boolean check_valid_user_auth = true;
        byte[] ret_sess_key = new byte[16];
        byte[] ret_sess_iv = new byte[16];
        int count_kx = 3;
        int count_auth = 3;
        int len = 0;

        while (count_kx > 0) {
            count_kx--;
            try {
                byte[] kx_req = vpnProto.Create_kx_req(vpnsConfig.getStaticIp());

                mTunnel.write(ByteBuffer.wrap(kx_req));
                ByteBuffer pktBuffer = ByteBuffer.allocate(120);
                long ts = System.currentTimeMillis();

                while (true) {
                    pktBuffer.clear();
                    len = mTunnel.read(pktBuffer);
                    if (len > 0) {
                        byte[] out_pkt = pktBuffer.array();
                        byte[] pkg_recv = new byte[len];
                        System.arraycopy(out_pkt, 0, pkg_recv, 0, len);
                        sn_verify_key_hex = vpnsConfig.getVpnServerPk();
                        check_valid_kx = vpnProto.Check_kx_reply(pkg_recv, sn_verify_key_hex);
                        break;
                    }
                    if (System.currentTimeMillis() - ts > 3000) {
                        check_valid_kx = false;
                        break;
                    }
                }
            } catch (IOException ipio) {
                check_valid_kx = false;
                return false;
            }
            if (check_valid_kx) {
                break;
            }
        }

        if (!check_valid_kx) {
            return false;
        }

        while (count_auth > 0) {
            count_auth--;
            try {
                byte[] auth_req = vpnProto.Create_user_auth_req(this.token,
                        uuid, sysType, this.currentVersion, vpnsConfig.getUploadLimitRate(), vpnsConfig.getDownloadLimitRate(), routesString);
                mTunnel.write(ByteBuffer.wrap(auth_req));
                ByteBuffer pktBuffer = ByteBuffer.allocate(1024);
                long ts = System.currentTimeMillis();

                while (true) {
                    pktBuffer.clear();
                    len = mTunnel.read(pktBuffer);
                    if (len > 0) {
                        byte[] out_pkt = pktBuffer.array();
                        byte[] pkg_recv = new byte[len];
                        System.arraycopy(out_pkt, 0, pkg_recv, 0, len);
                        check_valid_user_auth = vpnProto.Check_user_auth_reply(pkg_recv, ret_sess_key, ret_sess_iv);
                        break;
                    }
                    if (System.currentTimeMillis() - ts > 3000) {
                        check_valid_user_auth = false;
                        break;
                    }
                }
            } catch (IOException ipio) {
                check_valid_user_auth = false;
                Log.w(LOG_TAG, "与服务器握手失败Inner");
                return false;
            }
            if (check_valid_user_auth) {
                break;
            }
        }

        if (!check_valid_user_auth) {
            return false;
        }

        clientVip = bytesTostr(ret_sess_key).split("\u0000")[0];

        return true;

    }

    public static String bytesTostr(byte b[]) {
        if (b == null) {
            return null;
        }
        return new String(b);
    }

    public static ParcelFileDescriptor mInterface;

    public static String clientVip;

    // 开启工作网卡
    private boolean setupBYODInterface() {
        try {
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
            Builder builder = new Builder()
                    .setUnderlyingNetworks(null).setMtu(1445 - 28).setSession("BYOD");
            builder.addAddress(clientVip, 16).addDnsServer(StringUtils.isEmpty(vpnsConfig.getDns()) ? "8.8.8.8" : vpnsConfig.getDns());
            if (Objects.equals(vpnsConfig.getWorkMode(), "lan_conn")) {
                if (vpnsConfig.getRemoteRoutes() != null && !vpnsConfig.getRemoteRoutes().isEmpty()) {
                    for (String segment : vpnsConfig.getRemoteRoutes()) {
                        String[] split = segment.split("/");
                        try {
                            builder.addRoute(split[0], Integer.parseInt(split[1]));
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "添加路由错误: " + segment);
                        }
                    }
                }
            } else {
                builder.addRoute("0.0.0.0", 0);
                PackageManager packageManager = getPackageManager();
                disableApps = disableApps == null ? new String[1] : Arrays.copyOf(disableApps, disableApps.length + 1);
                disableApps[disableApps.length - 1] = "com.taobao.taobao";
                // A builder takes allowed or disallowed apps, not both; allowed apps exclude all others.
                if (disableApps != null && disableApps.length != 0 && (ableApps == null || ableApps.length == 0)) {
                    for (String appPackage : disableApps) {
                        try {
                            // 检查应用是否安装
                            packageManager.getPackageInfo(appPackage, 0);
                            Log.e(LOG_TAG, "appPackage: " + appPackage);
                            if (!Objects.equals("com.android.systemui", appPackage) && !Objects.equals("com.android.settings", appPackage) && !Objects.equals("com.miui.securitycenter", appPackage)) {
                                builder.addDisallowedApplication(appPackage);
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(LOG_TAG, "appPackage: " + appPackage);
                        }
                    }
                }
                if (ableApps != null && ableApps.length != 0) {
                    for (String appPackage : ableApps) {
                        try {
                            packageManager.getPackageInfo(appPackage, 0);
                            Log.e(LOG_TAG, "appPackage: " + appPackage);
                            if (!Objects.equals("com.android.systemui", appPackage) && !Objects.equals("com.android.settings", appPackage) && !Objects.equals("com.miui.securitycenter", appPackage)) {
                                builder.addAllowedApplication(appPackage);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(LOG_TAG, "appPackage: " + appPackage);
                        }
                    }
                }
            }
            mInterface = builder.establish();
            if (mInterface == null) {
                onRevoke();
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "开启虚拟网卡失败，异常信息：" + e);
            return false;
        }

    }

    private boolean isConnected = false;

    private Selector mSelector;
    private static DatagramChannel mTunnel;

    // 建立socket类型连接
    private boolean initClientSocket() {
        try {
            if (mSelector != null) mSelector.close();
            if (mTunnel != null) mTunnel.close();
            mSelector = Selector.open();
            mTunnel = DatagramChannel.open();
            mTunnel.connect(new InetSocketAddress(vpnsConfig.getVpnServerIp(), vpnsConfig.getVpnServerPort()));
            mTunnel.configureBlocking(false);
            mTunnel.register(mSelector, SelectionKey.OP_READ);
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "socket初始化异常，异常信息：" + e);
            return false;
        }
    }

    private Thread disConnectThread;
    private Timer stopThreadTimer;

    private void disConnect() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        heartBeatCount = 0;
        disConnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] byeByeMSg = vpnProto.Create_disconn_req(uuid);
                    rekey_state = vpnProto.Check_need_rekey(true);
                    if (byeByeMSg != null) {
                        mTunnel.write(ByteBuffer.wrap(byeByeMSg));
                    }

                    if (mTunnel != null) {
                        mTunnel.close();
                        mTunnel = null;
                    }
                    if (mInterface != null) {
                        mInterface.close();
                    }
                    vpnProto.Proto_ctx_free();

                } catch (Exception e) {
                    Log.w(LOG_TAG, "断开连接异常" + e);
                }
            }
        });
        disConnectThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopThreadTimer = new Timer();
        cancelKeepAliveTimer();
        if (selectorThread != null)
            selectorThread.interrupt();
        if (sendThread != null) {
            sendThread.interrupt();
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        if (mThread != null) {
            mThread.interrupt();
        }
        Log.e(LOG_TAG, "执行断开校验");
        TimerTask task1 = new TimerTask() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "执行断开前校验程序");
                if (selectorThread != null) {
                    if (selectorThread.isAlive()) {
                        if (selectorThread.isInterrupted()) {
                            Thread.interrupted();
                            if (selectorThread.interrupted()) {
                                return;
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "selectorThread线程断开");
                    }
                }
                if (sendThread != null) {
                    if (sendThread.isAlive()) {
                        if (sendThread.isInterrupted()) {
                            Thread.interrupted();
                            if (sendThread.interrupted()) {
                                return;
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "sendThread线程断开");
                    }
                }
                if (mThread != null) {
                    if (mThread.isAlive()) {
                        if (mThread.isInterrupted()) {
                            Thread.interrupted();
                            if (mThread.interrupted()) {
                                return;
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "mThread线程断开");
                    }
                }
                vpnStopTime = new Date();
                if (mTunnel != null) {
                    Log.e(LOG_TAG, "校验时序");
                    disConnect();
                }
                onRevoke();
                stopThreadTimer.cancel();
                Map<BroadcastDataKey, String> data = new HashMap<>();
                data.put(BroadcastDataKey.VPN_START_TIME, String.valueOf(vpnStartTime.getTime()));
                data.put(BroadcastDataKey.VPN_STOP_TIME, String.valueOf(vpnStopTime.getTime()));
                BroadCastReceiverUtils.sendSuccessBroadcast(getApplicationContext(), ServiceAction.DTSERVICE, SdkAction.DISCONNECT.getName(), data);
            }
        };
        try {
            if (mInterface != null) {
                mInterface.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        stopThreadTimer.schedule(task1, 0, 1000);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String jointLocalSegments(List<String> segments) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        for (String segment : segments) {
            stringBuilder.append(segment);
            if (i != segments.size() - 1) {
                stringBuilder.append(",");
                i++;
            }
        }
        return stringBuilder.toString();
    }
}
