/*
 * Hosts a bundled web page in a WebView and bridges it to a VPN service. Page scripts call the
 * WebAppInterface methods exposed as "Android", and the activity answers by running named
 * JavaScript functions such as onConnected, appList or returnToken. Connecting fills a start
 * intent for DTService from the page's config, asks for VPN consent through VpnService.prepare,
 * then binds and starts the service; status broadcasts from the service are turned back into page
 * callbacks. Timers poll reachability and token freshness through the shared checkTokenTimer
 * field, and the bound binder pushes refreshed tokens and rate limits to the running service.
 */
package com.torreren.tzw.torreren.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.MIDANO.vpn_proto.VpnProto;
import com.MIDANO.vpnlibrary.DTService;
import com.MIDANO.vpnlibrary.VpnsConfig;
import com.MIDANO.vpnlibrary.common.contant.BroadcastDataKey;
import com.MIDANO.vpnlibrary.common.contant.ErrorCode;
import com.MIDANO.vpnlibrary.common.contant.ProxyMode;
import com.MIDANO.vpnlibrary.common.contant.SdkAction;
import com.MIDANO.vpnlibrary.common.contant.ServiceAction;
import com.MIDANO.vpnlibrary.common.contant.VpnStartKey;
import com.MIDANO.vpnlibrary.common.utils.BroadCastReceiverUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torreren.tzw.torreren.R;
import com.torreren.tzw.torreren.common.utils.CommonUtils;
import com.torreren.tzw.torreren.common.utils.GolinkListInfo;
import com.torreren.tzw.torreren.common.utils.LinkListInfo;
import com.torreren.tzw.torreren.common.utils.NetworkUtils;
import com.torreren.tzw.torreren.common.utils.Preference;
import com.torreren.tzw.torreren.common.utils.SoftKeyBoardListener;
import com.torreren.tzw.torreren.common.utils.SystemInfo;
import com.torreren.tzw.torreren.split.data.ApplicationCell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class AppWebViewActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Installed applications read in showPermissionDialog; stays null until the user has agreed,
     * and getAppList then reports an empty list.
     */
    private List<ApplicationInfo> applicationInfoList;
    /**
     * A single worker thread, so overlapping getAppList requests run one after another in call
     * order.
     */
    private ExecutorService threadPool;
    private BroadcastReceiver broadcastReceiver;
    private Intent dtServiceIntent;
    private boolean vpnStarted  = false;
    /**
     * Channel and selector reused by ping; each ping closes the previous pair before opening new
     * ones.
     */
    private DatagramChannel mTunnel;
    private Selector mSelector;
    /**
     * Tracks the binding made in onCreate or startVPN, so stopVPN and onDestroy do not unbind
     * twice.
     */
    private boolean isServiceBound = false;
    public WebView appWebView;
    private ImageView splashImage;
    private PackageManager packageManager;
    /**
     * Shares the value 1 with VPN_PREPARE_CODE, so onActivityResult tells the two results apart by
     * whether a file callback is pending.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    /**
     * One fixed ID, so posting again replaces the shown notification and cancelling by it removes
     * it.
     */
    private static final int NETWORK_NOTIFY_ID = 1001;
    private Preference preference;
    /**
     * Sent as the COUNTRY extra of the DTService start intent.
     */
    private static final int CHINA_REGION_CODE = 86;
    public static final String VIP_BROADCAST_ACTION = "com.torreren.tzw.torreren.activity.AppWebViewActivity";
    public static final int VPN_PREPARE_CODE = 1;
    public static int VPN_CODE = 1;
    private BroadcastReceiver vipActivityReceiver;
    /**
     * Scheduler and handle of the periodic sendRequest job; both are null whenever stopTimer has
     * run.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> task;




    /**
     * 监听back键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handed to the page's goBack() script and the superclass handler is
        // skipped for it, so the page decides what back does; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("vpn_susu","系统返回键按下");
            appWebView.loadUrl("javascript:goBack()");
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding at creation gives onServiceConnected a chance to set binder before the page
        // calls updateToken or updateLimitRate; BIND_AUTO_CREATE creates the service if it is not
        // already running.
        Intent intents = new Intent(this, DTService.class);
        bindService(intents, this, BIND_AUTO_CREATE);
        isServiceBound = true;
        getWindow().setStatusBarColor(Color.rgb(25, 34, 49));
        getWindow().setNavigationBarColor(Color.rgb(25, 34, 49));

        // preference and packageManager must exist before showPermissionDialog, which reads
        // packageManager, and before any bridge call stores or reads the token.
        preference = new Preference();
        packageManager = getPackageManager();
        threadPool =  Executors.newSingleThreadExecutor();
        showPermissionDialog();
        // initView has to run before initBroadcastReceiver and the settings below, because both
        // use appWebView, which exists only after the layout is inflated.
        initView();
        initBroadcastReceiver();
        // These repeat and extend the settings from initView so pages loaded from file URLs may
        // read other file and cross-origin resources.
        WebSettings webSettings = appWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        System.out.println("初始化定时器成功");

        // Asks for notification permission up front on Android 13 and newer;
        // showNoNetworkNotification checks it again and posts nothing if it is still missing.
        requestNotificationPermissionIfNeeded();
        // netReceiver must be created here before it is registered on the next lines;
        // initNetworkReceiver only builds it when it is still null.
        initNetworkReceiver();
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netReceiver, intentFilter);

        // Hiding the soft keyboard calls the page's onBlur() so the page can react to lost focus;
        // showing it only logs.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                Log.e("vpn_susu","键盘显示");
            }

            @Override
            public void keyBoardHide(int height) {
                Log.e("vpn_susu","键盘隐藏");
                appWebView.loadUrl("javascript:onBlur()");
            }
        });

        // 获取系统级别的网络操作管理器
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 从TelephonyManager中取出国家代码
        String countryCodeIso = telephonyManager.getSimCountryIso();
        // 将国家代码转为大写字母格式后打印
        Log.d("vpn_susu","CountryID--->>>"+countryCodeIso.toUpperCase());
    }

    /**
     * Handles connectivity change broadcasts; only an available network leads to
     * restartTimerIfNeeded, a lost network is just logged.
     */
    public BroadcastReceiver netReceiver;
    /**
     * Set to 2 when conn starts a connection and to 3 when the page calls offConn.
     */
    public int  connState = 2;
    public void initNetworkReceiver() {
        if (netReceiver == null) {
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isAvailable = NetworkUtils.isNetworkAvailable(AppWebViewActivity.this);
                System.out.println("判断网络为"+isAvailable);
                if (isAvailable) {
                    System.out.println("网络健康");
                    restartTimerIfNeeded();
                } else {
                    System.out.println("网络出现波动");
                }
            }
        };
        }
    }

    /**
     * Recreates the 11-second token timer after connectivity returns, unless the current one is
     * judged still running. Timer has no query for that, so purge() is used: it returns how many
     * cancelled tasks it removed, and a non-null timer with nothing to remove counts as running
     * and is left alone.
     */
    public void restartTimerIfNeeded() {
        // 检查是否已运行（无直接方法，通过逻辑控制）
        boolean isRunning = checkTokenTimer != null && checkTokenTimer.purge() <= 0;
        if (!isRunning) {
            Log.e("vpn_susu", "定时器没有运行，重新启动定时器");
            // The old timer is cancelled before replacement so the old and new timers do not both
            // call checkToken().
            if (checkTokenTimer!=null){
                checkTokenTimer.cancel();
                checkTokenTimer = null;
            }
            Log.e("vpn_susu", "计时器开始 ");
            checkTokenTimer = new Timer();
            TimerTask checkTokenTask = new TimerTask() {
                @Override
                public void run() {
                    // The WebView must be touched on the UI thread, so each tick hops there from
                    // the Timer thread. With a network the page's checkToken() runs; without one
                    // the VPN is stopped and the page is told through onNetworkFailed.
                    runOnUiThread(() -> {
                        if (NetworkUtils.isNetworkAvailable(AppWebViewActivity.this)) {
                            appWebView.loadUrl("javascript:checkToken()");
                            System.out.println("刷新token了,网络良好");
                        }else {
                            stopVPN();
                            changeToNetworkFailed();
                            isReceiverRegistered = false;
                        }
                    });
                }
            };
            // The first run is immediate (delay 0), then every 11000 ms, e.g. at 0 s, 11 s and 22
            // s.
            checkTokenTimer.schedule(checkTokenTask, 0, 11000);
        } else {
            Log.e("vpn_susu", "定时器仍在运行");
        }
    }

    /**
     * Runs sendRequest every 10 seconds, starting at once, on a fresh single-thread scheduler;
     * stopTimer is called first so repeated conn calls do not stack schedulers.
     */
    public void startTimer() {
        stopTimer(); // 先关闭旧的
        executor = Executors.newSingleThreadScheduledExecutor();
        task = executor.scheduleAtFixedRate(() -> sendRequest(), 0, 10, TimeUnit.SECONDS);
        System.out.println("启动11111111111111111111111111");
    }

    /**
     * The null checks let this run when nothing was started. cancel(false) lets a run in progress
     * finish while shutdownNow interrupts the scheduler thread; then both fields are cleared.
     */
    public void stopTimer() {
        if (task != null) task.cancel(false);
        if (executor != null) executor.shutdownNow();
        task = null;
        executor = null;
        System.out.println("关闭11111111111111111111111111");
    }

    /**
     * Each tick starts a new thread that makes one GET with 2-second connect and read timeouts and
     * discards the result; failures are swallowed so later ticks still run.
     */
    private void sendRequest() {
        new Thread(() -> {
            try {
                URL url = new URL("http://ip111.cn/");  // 默认请求首页
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                // Reading the status code is what makes the connection send the request; the body
                // is never read.
                conn.getResponseCode();
                conn.disconnect();
                System.out.println("刷新11111111111111111");
            } catch (Exception ignored) {
                // 忽略异常，继续定时请求
            }
        }).start();
    }
    /**
     * Posts the ongoing high-priority "no network" notification under NETWORK_NOTIFY_ID, replacing
     * any earlier one with that ID.
     */
    private void showNoNetworkNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 删除旧渠道
            notificationManager.deleteNotificationChannel("network_status_channel");

            // An app cannot change a channel's importance or vibration once it is created, so the
            // channel is deleted and recreated to make these settings apply.
            NotificationChannel channel = new NotificationChannel(
                    "network_status_channel",
                    "网络状态通知",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("显示网络状态变化的通知");
            channel.enableVibration(false); // 取消振动
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }
        // 权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and newer, without POST_NOTIFICATIONS the permission is requested
            // (only when the context is an Activity) and nothing is posted on this call.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1000);
                }
                return;
            }
        }
        // Tapping brings the app's existing launch activity to the front instead of stacking a new
        // copy.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and newer;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Because it is ongoing, the user cannot swipe it away; it goes on a tap (auto-cancel) or
        // when dismissNoNetworkNotification runs after a successful check.
        Notification notification = new NotificationCompat.Builder(context, "network_status_channel")
                .setSmallIcon(R.drawable.tubiao)
                .setContentTitle("网络连接异常")
                .setContentText("当前无网络连接，请检查网络设置")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true) // 点击通知后自动取消
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 高优先级
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // 锁屏可见
                .setOngoing(true)
                .build();
        notificationManager.notify(NETWORK_NOTIFY_ID, notification);
    }

    /**
     * Cancels by the same ID that showNoNetworkNotification posts under; cancelling when nothing
     * is shown has no effect.
     */
    private void dismissNoNetworkNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NETWORK_NOTIFY_ID);
        }
    }

    /**
     * Below Android 13 notification permission is granted at install, so nothing is asked there.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown releases what onCreate and the bridge set up: the receivers, the VPN, the
        // request scheduler, the service binding and the token timer.
        unregisterReceiver(vipActivityReceiver);
        vipActivityReceiver = null;
        // stopVPN is posted to the UI queue, so it runs after onDestroy has returned.
        runOnUiThread(() -> {
            stopVPN();
        });
        BroadCastReceiverUtils.unRegisterBroadcastReceiver(this.getApplicationContext(), broadcastReceiver);
        stopTimer(); // 停止定时请求

        // stopVPN may already have unbound, and isServiceBound prevents a second unbind here.
        if (isServiceBound) {
            unbindService(this);
            isServiceBound = false;
        }
        if (checkTokenTimer != null) {
            checkTokenTimer.cancel(); // 1. 停止所有调度任务，阻止后续定时器执行
            checkTokenTimer.purge();        // 2. 清空队列中剩余的任务
            checkTokenTimer = null;         // 3. 释放引用
        }
    }

    /**
     * 获取app详情
     */
    private void showPermissionDialog() {
        // Consent is remembered under "permission_granted" in "app_prefs"; once stored, the
        // installed list is loaded directly and no dialog is shown.
        SharedPreferences preferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean permissionGranted = preferences.getBoolean("permission_granted", false);
        if (permissionGranted) {
            applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        } else {
            // Until the user agrees, applicationInfoList stays null.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("应用需要获取你设备的应用列表，是否同意？")
                    .setTitle("权限请求")
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // 用户点击“同意”按钮后的处理
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // 检查权限是否已被授予
                                if (checkSelfPermission("android.permission.QUERY_ALL_PACKAGES") == PackageManager.PERMISSION_GRANTED) {
                                    // 权限已授予，执行相关操作
                                    applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                                    // The flag is stored only after the list is loaded, so when
                                    // QUERY_ALL_PACKAGES is not granted the dialog appears again
                                    // on the next launch.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("permission_granted", true);
                                    editor.apply();
                                } else {
                                    // 权限未授予，给出提示
                                    Toast.makeText(AppWebViewActivity.this, "权限未授予，无法获取应用列表", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("permission_granted", true);
                                editor.apply();
                            }

                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // 用户点击“拒绝”按钮后的处理
                            Toast.makeText(AppWebViewActivity.this, "用户拒绝了权限请求", Toast.LENGTH_SHORT).show();
                            // Refusing closes this activity.
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    /**
     * Set in onServiceConnected; null until the bind completes, while updateToken and
     * updateLimitRate call it directly.
     */
    private DTService.Binder binder = null;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast needs DTService to hand back its own Binder subclass, which holds only for a
        // service running in this process.
        binder = (DTService.Binder) iBinder;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // binder keeps its old value when the service disconnects.
        Log.d("MyServiceConnection", "Service disconnected: " + componentName.getClassName());
        // 处理服务断开连接的情况
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are 1, so this branch serves both cases: a pending file callback
        // means a file pick; otherwise RESULT_OK is taken as VPN consent and the VPN is started. A
        // refused consent does nothing.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mFilePathCallback != null) {
                // parseResult yields the Uri array the page expects, or null on cancel. The
                // callback is answered once and cleared so a later VPN consent result is not
                // mistaken for a file pick.
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                mFilePathCallback = null;
            } else if (resultCode == RESULT_OK) {
                startVPN();
            }
        }
    }

    /**
     * Reads the whole content Uri into memory and returns it Base64-encoded with DEFAULT flags,
     * which include line breaks; returns null on IOException.
     */
    private String convertImageToBase64(Uri imageUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            byte[] imageBytes = getBytesFromInputStream(inputStream);
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies 1024 bytes at a time until read returns -1 at end of stream; the stream is not closed
     * here.
     */
    private byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Inflates the layout, exposes WebAppInterface to page scripts as window.Android and loads the
     * bundled index.html. The splash image covers the WebView until progress reaches 100.
     */
    private void initView() {
        setContentView(R.layout.app_webview_activity);
        appWebView = findViewById(R.id.app_webView);
        splashImage = findViewById(R.id.imageView);
        WebSettings settings = appWebView.getSettings();// 获取 WebSettings 对象
        settings.setJavaScriptEnabled(true);// 启用 JavaScript
        settings.setDomStorageEnabled(true);// 启用 DOM Storage
        settings.setAllowFileAccess(true);// 启用文件访问
        settings.setAllowUniversalAccessFromFileURLs(true); // 允许文件 URL 跨域访问
        appWebView.addJavascriptInterface(new WebAppInterface(), "Android");
        appWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;
                openFileChooser();
                return true;
            }
            // 旧版 WebView 的隐藏回调
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                openFileChooser();
            }
            private void openFileChooser() {
                // Any MIME type, openable content only; the pick comes back through
                // onActivityResult with FILE_CHOOSER_RESULT_CODE.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Check if the WebView has finished loading
                if (newProgress == 100) {
                    // Hide the splash image view
                    splashImage.setVisibility(View.GONE);
                }
            }
        });
        appWebView.loadUrl("file:///android_asset/web/index.html");
    }

    private void initBroadcastReceiver() {
        String[] actions = new String[]{ServiceAction.DTSERVICE.getName()};
        // Receives DTService status broadcasts; every extra arrives as a string. The receiver is
        // unregistered in onDestroy.
        broadcastReceiver = BroadCastReceiverUtils.registerBroadcastReceiver(this, actions, (context, intent) -> {
            Log.e("vpn_susu", "broadcastReceiver:" + intent.getAction());
            String broadcastAction = intent.getStringExtra(BroadcastDataKey.SDK_ACTION.getName());
            Log.e("vpn_susu", "sdkAction:" + broadcastAction);
            Log.e("vpn_susu", "BroadcastDataKey:" + intent.getStringExtra(BroadcastDataKey.SUCCESS.getName()));
            Log.e("vpn_susu", "ERROR_MESSAGE:" + intent.getStringExtra(BroadcastDataKey.ERROR_MESSAGE.getName()));
            Log.e("vpn_susu", "ERROR_CODE:" + intent.getStringExtra(BroadcastDataKey.ERROR_CODE.getName()));

            if (Objects.equals(SdkAction.CONNECT.getName(), broadcastAction)) {
                // Boolean.parseBoolean is true only for "true" ignoring case, so a missing SUCCESS
                // extra counts as failure.
                boolean success = Boolean.parseBoolean(intent.getStringExtra(BroadcastDataKey.SUCCESS.getName()));
                Log.e("vpn_susu", "success:" + success);
                if (!success) {
                    String errorCode = intent.getStringExtra(BroadcastDataKey.ERROR_CODE.getName());
                    // The code is compared as text with NETWORK_ERROR's code: network errors lead
                    // to onNetworkFailed, every other error to onConnectFailed, and both paths
                    // stop the VPN first.
                    if (Objects.equals(String.valueOf(ErrorCode.NETWORK_ERROR.getCode()), errorCode)) {
                        stopVPN();
                        changeToNetworkFailed();

                    } else {
                        stopVPN();
                        errorToDisconnected();
                    }
                } else {
                    changeToConnected();
                }


            } else if (Objects.equals(SdkAction.DISCONNECT.getName(), broadcastAction)) {
                // Either outcome of a disconnect is reported to the page as onDisconnected.
                boolean success = Boolean.parseBoolean(intent.getStringExtra(BroadcastDataKey.SUCCESS.getName()));
                if (!success) {
                    changeToDisconnected();
                } else {
                    changeToDisconnected();
                }
            }
        });

        // Only logs when the VIP action arrives.
        vipActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (VIP_BROADCAST_ACTION.equals(intent.getAction())) {
                    Log.e("vpn_susu", "vipActivityReceiver:" + intent.getAction());
                }
            }
        };


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VIP_BROADCAST_ACTION);
        // RECEIVER_EXPORTED lets broadcasts with this action from other apps reach the receiver.
        registerReceiver(vipActivityReceiver, intentFilter,Context.RECEIVER_EXPORTED);
    }

    private void changeToConnected(boolean connected) {
        appWebView.loadUrl("javascript:onConnected('true')");
    }


    /**
     * Each state helper calls one page function with an empty string argument.
     */
    private void changeToDisconnected() {
        appWebView.loadUrl("javascript:onDisconnected('')");
    }

    private void errorToDisconnected() {
        Log.e("vpn_susu", "errorToDisconnected:");
        appWebView.loadUrl("javascript:onConnectFailed('')");
    }

    private void changeToConnected() {
        appWebView.loadUrl("javascript:onConnected('')");
    }

    public void changeToNetworkFailed() {
        appWebView.loadUrl("javascript:onNetworkFailed('')");
    }

    /**
     * Works as a toggle: when DTService is running with an open interface, the VPN is stopped and
     * nothing else happens.
     */
    private void prepareStartVPN() {

        Log.e("vpn_susu", "prepareStartVPN:1");
        boolean isRunning = CommonUtils.isServiceRunning("com.MIDANO.vpnlibrary.DTService", this);
        if (isRunning && DTService.mInterface != null) {
            stopVPN();
            // 关闭
            return;
        }
        // 查看是否需要授权
        Intent intent = VpnService.prepare(this);
        Log.e("vpn_susu", "prepareStartVPN:2");
        // VpnService.prepare returns null when this app already holds VPN consent, else an intent
        // for the system consent dialog, whose result comes back to onActivityResult under code 1.
        if (intent != null) {
            // loadingClear() lets the page drop its loading state while the system dialog is
            // shown.
            appWebView.loadUrl("javascript:loadingClear('')");
            startActivityForResult(intent, VPN_PREPARE_CODE);
        } else {
            // 不需要权限，直接开启vpn
            startVPN();
        }
    }

    /**
     * Needs dtServiceIntent to be filled by initStartVPNServiceInfo first; conn does that in the
     * same UI task just before prepareStartVPN. Binding again restores the connection that stopVPN
     * drops, and startService delivers the config extras.
     */
    public void startVPN() {
        vpnStarted   = true;
        Intent intents = new Intent(this, DTService.class);
        bindService(intents, this, BIND_AUTO_CREATE);
        isServiceBound = true;
        Log.e("vpn_susu", "startVPN:");
        startService(dtServiceIntent);
    }


    /**
     * Clears vpnStarted, then returns early when no start intent was ever built or DTService has
     * no open interface; in those cases the scheduler, binding and service are left as they are.
     */
    public void stopVPN() {
        Log.e("vpn_susu", "stopVPN:");
        vpnStarted  = false;
        if (dtServiceIntent == null) {
            return;
        }
        if (DTService.mInterface == null) {
            return;
        }
        stopTimer(); // 停止定时请求


        try {
            // Unbinding before stopService means this binding does not keep the service alive;
            // closing mInterface ends the tunnel.
            if (isServiceBound) {
                unbindService(this);
                isServiceBound = false;
            }
            DTService.mInterface.close();
            stopService(dtServiceIntent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the DTService start intent once and refills its extras on each call. For disApps
     * "a.b,c.d" the DISABLE_APP extra becomes ["a.b", "c.d", "com.torreren.tzw.torreren"]; a blank
     * value gives only the app's own package.
     */
    private void initStartVPNServiceInfo(final String info, final String disApps) {
        if (this.dtServiceIntent == null) {
            this.dtServiceIntent = new Intent(this, DTService.class);
        }
        // currentVersion is "" until onGetVersionAndUuid has run, so the page has to request
        // version info before connecting for a real value to be sent.
        dtServiceIntent.putExtra(VpnStartKey.CURRENTVERSION.getName(), currentVersion);
        // The token was stored by conn from the parsed config just before this runs.
        dtServiceIntent.putExtra(VpnStartKey.TOKEN.getName(), preference.getToken());
        dtServiceIntent.putExtra(VpnStartKey.VPNSINFO.getName(), info);
        dtServiceIntent.putExtra(VpnStartKey.COUNTRY.getName(), CHINA_REGION_CODE);
        dtServiceIntent.putExtra(VpnStartKey.PROXY_MODE.getName(), ProxyMode.INTELLIGENT.getRouteRoleCode());

        List<String> disAppList = new ArrayList<>();
        if (!StringUtils.isBlank(disApps)) {
            disAppList = new ArrayList<>(Arrays.asList(disApps.split(",")));
        }
        System.out.println(dtServiceIntent.getExtras().get("vpnServerIp")+"---------------------------------------------------");
        // The app's own package is appended on every call, after any page-supplied names.
        disAppList.add("com.torreren.tzw.torreren");
        String[] disAppArrays = disAppList.toArray(new String[0]);
        dtServiceIntent.putExtra(VpnStartKey.DISABLE_APP.getName(), disAppArrays);
        Log.e("vpn_susu", "dtServiceIntent: " + dtServiceIntent);
    }

    private boolean isReceiverRegistereds =true;
    private boolean isReceiverRegistered = false;
    /**
     * Shared by restartTimerIfNeeded, startInterval, stopInterval and onDestroy; each path that
     * replaces or ends it cancels the previous timer first.
     */
    private Timer checkTokenTimer;
    /**
     * Trimmed version name, filled by onGetVersionAndUuid and sent as the CURRENTVERSION extra.
     */
    private String currentVersion = "";
    /**
     * Brand and model joined by '-', set in onGetVersionAndUuid.
     */
    public static String devid;
    /**
     * Pending file chooser callback; non-null only between onShowFileChooser and onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;

    class WebAppInterface {

        /**
         * Consecutive failed reachability checks; reset on success, on reaching 4, and by each
         * startInterval.
         */
        private AtomicInteger networkErrorCount =  new AtomicInteger(0); // 计数器


        private  int cljz = 1;
        @JavascriptInterface
        public void getVpnStatus() {
            // The running state reaches vpnStatus() as the bare literal true or false.
            runOnUiThread(() -> {
                boolean isRunning = CommonUtils.isServiceRunning("com.MIDANO.vpnlibrary.DTService", AppWebViewActivity.this);
                appWebView.loadUrl("javascript:vpnStatus("+isRunning+")");
            });
        }


        @JavascriptInterface
        public void offConn() {
            connState = 3;
        }
        /**
         * 停止心跳,关闭页面时执行
         */
        @JavascriptInterface
        public void stopInterval() {
                    // A cancelled Timer cannot take new tasks, so startInterval always builds a
                    // new one.
                    if (checkTokenTimer != null) {
                        checkTokenTimer.cancel(); // 1. 停止所有调度任务，阻止后续定时器执行
                        checkTokenTimer = null;         // 2. 释放引用
                    }
        }
        @JavascriptInterface
        public void handleFrontendUrl(String url) {
                // 在浏览器中打开链接
                runOnUiThread(() -> {
                    // A null or blank URL only shows a toast; otherwise the URL opens in whatever
                    // app handles ACTION_VIEW, and any failure such as no handler shows a toast.
                    // NEW_TASK is added because the target runs in its own task.
                    if (url!=null&&!url.trim().isEmpty()){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(AppWebViewActivity.this, "跳转浏览器失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }else {
                        Toast.makeText(AppWebViewActivity.this, "网址不能为空", Toast.LENGTH_SHORT).show();
                    }
                });
        }

        /**
         * 开始心跳,开启页面执行
         * 如果没有网络一分钟后注销vpn
         */
        @JavascriptInterface
        public void startInterval() {
            // Replaces any token timer with one that checks reachability every 15 s. Traced:
            // checks fail at 0, 15, 30 and 45 s, the count reaches 4 on the fourth, so the VPN
            // stops, the page gets onNetworkFailed and the notification is posted; one success in
            // between resets the count to 0.
            Log.e("vpn_susu", "计时器开始 ");
            // 防止重复创建定时器
            if (checkTokenTimer != null) {
                checkTokenTimer.cancel(); // 1. 停止所有调度任务，阻止后续定时器执行
                checkTokenTimer = null;         // 2. 释放引用
            }
            // 重置异常计数器
            networkErrorCount = new AtomicInteger(0);
            checkTokenTimer = new Timer();
            TimerTask checkTokenTask = new TimerTask() {
                @Override
                public void run() {
                    // 连通性检测含网络请求，在定时器线程中执行
                    boolean reachable = isNetworkAvailableAndReachable();
                    runOnUiThread(() -> {
                        if (reachable) {
                            networkErrorCount.set(0); // 连接正常，重置计数器
                            // Success clears the no-network notification before the page's
                            // checkToken() runs.
                            dismissNoNetworkNotification(AppWebViewActivity.this);
                            System.out.println("网络连接正常");
                            appWebView.loadUrl("javascript:checkToken()");
                            System.out.println("刷新token了,网络良好");
                        } else {
                            int errorCount = networkErrorCount.incrementAndGet();
                            System.out.println("网络检测异常，累计次数：" + errorCount);
                            // 仅当累计异常次数≥4次（4×15秒=60秒），才判断为真实断开
                            if (errorCount >= 4) {
                                System.out.println("网络确认真实断开，停止VPN");
                                stopVPN();
                                changeToNetworkFailed();
                                showNoNetworkNotification(AppWebViewActivity.this);
                                isReceiverRegistered = false;
                                networkErrorCount.set(0); // 重置计数器
                            } else {
                                System.out.println("网络临时波动，暂不处理（累计次数：" + errorCount + "）");
                            }
                        }
                    });
                }
            };
            // 定时器间隔设为15秒
            checkTokenTimer.schedule(checkTokenTask, 0, 15000);
        }

        /**
         * 网络可用性检测：请求外网检查实际连通性
         */
        private boolean isNetworkAvailableAndReachable() {
            // A HEAD request with 1-second timeouts; statuses 200 to 399 count as reachable, any
            // other status or any exception as unreachable.
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://www.baidu.com").openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                int response = conn.getResponseCode();
                // 实际外网连通性（连不上就返回false）
                boolean isReachable = response >= 200 && response < 400;
                conn.disconnect();
                System.out.println("网络良好");
                return isReachable;
            } catch (Exception e) {
                System.out.println("连不上 → 无有效网络");
                return false;
            }
        }
        @JavascriptInterface
        public void firstLogin() {
            // Finishes this activity.
            AppWebViewActivity.this.finish();
        }


        public void onGetVersionAndUuid() {
        // version
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            Log.e("vpn_susu", "packageInfo.versionName:" + packageInfo.versionName);
            // Keeps the part before the first '-', e.g. "2.4.1-release" becomes "2.4.1".
            currentVersion = analysisVersion(packageInfo.versionName);
            Log.e("vpn_susu", "currentVersion:" + currentVersion);
             // UUID
                String uuid = SystemInfo.getUniqueId(AppWebViewActivity.this);
                Log.e("vpn_susu", "UUID:" + uuid);
                if (StringUtils.isBlank(uuid)) {
                    appWebView.loadUrl("javascript:toast('获取uuid失败')");
                }


                String brand = Build.BRAND; // 品牌
                String model = Build.MODEL; // 型号
                String manufacturer = Build.MANUFACTURER; // 制造商
                String device = Build.DEVICE; // 设备名称

                // e.g. brand "A" and model "B" give "A-B".
                devid = brand +"-"+model;
                System.out.println("设备品牌: " + brand);
                System.out.println("设备型号: " + model);
                System.out.println("设备制造商: " + manufacturer);
                System.out.println("设备名称: " + device);

            // All four values are passed to the page as single-quoted string literals.
            appWebView.loadUrl("javascript:onGetVersionAndUuid('" + uuid + "','" + currentVersion + "','" + packageInfo.versionCode + "','" + devid + "')");


            } catch (PackageManager.NameNotFoundException e) {
                Log.e("vpn_susu", "packageInfo.onGetVersionAndUuid");
                // Reached only when the package manager cannot find the app's own package.
                appWebView.loadUrl("javascript:toast('获取版本信息失败')");

            }
        }

        /**
         * 请求token刷新内容
         * @param url 链路
         */
        @JavascriptInterface
        public void requestToken(String url, String refreshToken, int type) {
            // Runs on the bridge thread, where the blocking execute() is allowed, and POSTs the
            // JSON {refreshToken, type} to url. A msg containing "Invalid" with code 1 stops the
            // VPN and tells the page; code 0 hands the new access token to the service and both
            // tokens to the page; any exception, including a non-JSON body or a missing code, is
            // only logged.
            try {
                OkHttpClient client = new OkHttpClient();
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("refreshToken", refreshToken);
                jsonBody.put("type", type);
                Log.e("susu", "请求的主题: url: " + url + "type: " + type + "链路-------" + url);
                // 创建 RequestBody，指定 Content-Type 为 application/json
                MediaType mediaType = MediaType.Companion.parse("application/json;charset=utf-8");
                RequestBody body = RequestBody.Companion.create(jsonBody.toJSONString(), mediaType);
                Request request = new Request.Builder()
                        .url(url)
                        // 使用 Content-Type: application/json;charset=utf-8
                        .post(body) // 将请求体放入 POST 请求中
                        .build();
                Response response = client.newCall(request).execute(); // 同步执行请求
                String responseBody = response.body().string(); // 获取响应体

                JSONObject responseJson = JSONObject.parseObject(responseBody);
                String msg = responseJson.getString("msg");
                System.out.println("99999999999999999999999999999999"+msg);
                int code = responseJson.getInteger("code");
                // 如果 msg 包含 "Invalid" 且 code 为 1，则停止VPN并通知页面
                if (msg != null && msg.contains("Invalid")&&code==1) {
                    stopVPN();
                    runOnUiThread(() -> {
                        // The three arguments reach the page as the strings 'null', 'null' and
                        // 'false'.
                        appWebView.loadUrl("javascript:returnToken('" + null + "','" + null + "','" + false + "')");
                    });
                }
                if (code==0) {
                    String axxToken = JSON.parseObject(responseJson.getString("data")).getString("axxToken");
                    String newRefreshToken = JSON.parseObject(responseJson.getString("data")).getString("refreshToken");
                    // The service gets the new access token through binder before the page hears
                    // of it.
                    updateToken(axxToken);
                    Log.e("vpn_susu", "请求成功");
                    runOnUiThread(() -> {
                        // 调用 WebView 的 evaluateJavascript 方法来执行 JavaScript 代码
                        appWebView.evaluateJavascript("returnToken(" + toJsString(axxToken) + "," + toJsString(newRefreshToken) + ",'true','" + type + "')", null);
                    });
                }
            } catch (Exception e) {
                Log.e("susu", "ERROR: " + e);
            }
        }


        /**
         * JSON-encodes the value as a string literal: ab"c becomes "ab\"c", and null becomes
         * "null" in quotes, since String.valueOf turns null into the text null.
         */
        private String toJsString(String value) {
            return JSON.toJSONString(String.valueOf(value));
        }

        @JavascriptInterface
        public void getVersionAndUuid() {

            runOnUiThread(() -> {
                onGetVersionAndUuid();
            });
        }


        @JavascriptInterface
        public void getLinkStatus(String linkListInfo) {
            VpnProto vpnProto = new VpnProto();
            List<LinkListInfo> linkListInfos = JSON.parseArray(linkListInfo, LinkListInfo.class);
            List<CompletableFuture<GolinkListInfo>> completableFutureArrayList = new ArrayList<>();
            CompletableFuture<GolinkListInfo> goLinkListInfoCompletableFuture = null;
            for (LinkListInfo linkInfo : linkListInfos) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // supplyAsync with no executor runs on the common ForkJoinPool; each probe
                    // owns its selector and channel, which try-with-resources closes.
                    goLinkListInfoCompletableFuture = CompletableFuture.supplyAsync(() -> {
                        GolinkListInfo golinkListInfo = new GolinkListInfo();
                        try (Selector mSelector = Selector.open();
                             DatagramChannel mTunnel = DatagramChannel.open()) {
                            // Connecting a DatagramChannel only fixes the peer, so the write and
                            // read below go to and come from that address.
                            mTunnel.connect(new InetSocketAddress(linkInfo.getIp(), linkInfo.getPort()));
                            mTunnel.configureBlocking(false);
                            mTunnel.register(mSelector, SelectionKey.OP_READ);
                            byte[] pingReqBytes = vpnProto.Create_udp_ping_req();
                            ByteBuffer byteBuffer = ByteBuffer.wrap(pingReqBytes);
                            mTunnel.write(byteBuffer);
                            ByteBuffer newByteBuffer = ByteBuffer.allocate(120);
                            int count = 0;
                            int recMaxTime = 500;
                            long startTs = System.currentTimeMillis();
                            // A non-blocking read returns 0 until a datagram arrives, so this loop
                            // spins until data comes or 500 ms pass, when rtt is set to -1.
                            while (count <= 0) {
                                newByteBuffer.clear();
                                count = mTunnel.read(newByteBuffer);
                                long endTs = System.currentTimeMillis();
                                if (endTs - startTs > recMaxTime) {
                                    golinkListInfo.setRtt(-1);
                                    break;
                                }
                            }
                            // Only the first count bytes hold the reply; the value returned by
                            // Check_udp_ping_reply becomes the rtt.
                            byte[] mPacketData = newByteBuffer.array();
                            byte[] pingReplyBytes = new byte[count];
                            System.arraycopy(mPacketData, 0, pingReplyBytes, 0, count);
                            golinkListInfo.setIp(linkInfo.getIp());
                            golinkListInfo.setPort(linkInfo.getPort());
                            golinkListInfo.setId(linkInfo.getId());
                            golinkListInfo.setRtt(vpnProto.Check_udp_ping_reply(pingReplyBytes));
                        } catch (Exception e) {
                            golinkListInfo.setIp(linkInfo.getIp());
                            golinkListInfo.setPort(linkInfo.getPort());
                            golinkListInfo.setId(linkInfo.getId());
                            golinkListInfo.setRtt(-1);
                        }

                        return golinkListInfo;
                    });
                }
                // Futures are added in input order, which join later preserves.
                completableFutureArrayList.add(goLinkListInfoCompletableFuture);

            }
            final String toJSONString;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<GolinkListInfo> golinkListInfoList = completableFutureArrayList.stream()
                        .map(CompletableFuture::join)
                        .collect(Collectors.toList());
                toJSONString = JSON.toJSONString(golinkListInfoList);
            } else {
                toJSONString = JSON.toJSONString(goLinkListInfoCompletableFuture);
            }
            runOnUiThread(() -> {
                // 调用 WebView 的 loadUrl 方法来执行 JavaScript 代码
                appWebView.loadUrl("javascript:onGetLinkStatus(" + toJSONString + ")");
            });
        }

        @JavascriptInterface
        public void ping(String serverIp, int port) {
            VpnProto vpnProto = new VpnProto();

            try {
                if (mTunnel != null) mTunnel.close();
                if (mSelector != null) mSelector.close();
                mSelector = Selector.open();
                mTunnel = DatagramChannel.open();
                mTunnel.connect(new InetSocketAddress(serverIp, port));
                mTunnel.configureBlocking(false);
                mTunnel.register(mSelector, SelectionKey.OP_READ);
            } catch (Exception e) {
                Log.w("susu",  "socket初始化异常，异常信息：" + e);
            }

            GolinkListInfo golinkListInfo = new GolinkListInfo();
            try {
                byte[] pingReqBytes = vpnProto.Create_udp_ping_req();
                ByteBuffer byteBuffer = ByteBuffer.wrap(pingReqBytes);
                mTunnel.write(byteBuffer);
                ByteBuffer newByteBuffer = ByteBuffer.allocate(120);
                int count = 0;
                int recMaxTime = 1 * 1000;
                long startTs = System.currentTimeMillis();
                // Same spin as in getLinkStatus: reads return 0 until a datagram arrives or the
                // 1000 ms budget passes.
                while (count <= 0) {
                    newByteBuffer.clear();
                    count = mTunnel.read(newByteBuffer);
                    long endTs = System.currentTimeMillis();
                    if (endTs - startTs > recMaxTime) {
                        golinkListInfo.setRtt(-1);
                        break;
                    }
                }

                byte[] mPacketData = newByteBuffer.array();

                byte[] pingReplyBytes = new byte[count];
                System.arraycopy(mPacketData, 0, pingReplyBytes, 0, count);
                // The returned value of Check_udp_ping_reply on the received bytes is what onPing
                // receives.
                golinkListInfo.setRtt(vpnProto.Check_udp_ping_reply(pingReplyBytes));
            } catch (Exception e) {
                golinkListInfo.setRtt(-1);
            }
            runOnUiThread(() -> {
                appWebView.loadUrl("javascript:onPing(" + golinkListInfo.getRtt() + ")");
            });
        }

        @JavascriptInterface
        public void backHome() {
            // Shows the home screen; this activity is left running in the background.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }

        @JavascriptInterface
        public void showUpdateDialog(String url) {
            // Offers the URL in an app chooser; when no app can handle it, the exception is caught
            // and only printed.
            Intent intent = new Intent(Intent.ACTION_VIEW); // 动作：查看
            Uri uri = Uri.parse(url); // 解析下载链接

            if (uri != null && !uri.toString().isEmpty() && "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                intent.setData(uri); // 设置数据为链接

                // 创建一个选择器，让用户选择打开方式
                Intent chooser = Intent.createChooser(intent, "选择浏览器打开链接");

                try {
                    // 尝试启动一个应用（浏览器或其他能处理HTTP链接的应用）
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    // 设备上没有任何应用可以处理这个意图
                    System.out.println("fgugaigfuagogfoa");
                }
            } else {
                // URL 无效或为空，动作中止
                System.out.println("fgugaigfuagogfoa");
                Log.e("UpdateManager", "更新URL无效: " + url); // 记录错误日志
            }
        }

        /**
         * 连接
         */
        @JavascriptInterface
        public void conn(String vpns, String disApps) throws IOException {
            // The config is parsed only to save its token; the raw JSON string itself goes into
            // the start intent. Building the intent and starting are posted to the UI thread,
            // while startTimer and the foreground monitor service begin at once from the bridge
            // thread, without waiting for consent.
            VpnsConfig vpnsConfig = JSON.parseObject(vpns, VpnsConfig.class);
            preference.setToken(vpnsConfig.getToken());
            runOnUiThread(() -> {
                initStartVPNServiceInfo(vpns, disApps);
                prepareStartVPN();
            });
            connState = 2;
            startTimer();
            Intent serviceIntent = new Intent(AppWebViewActivity.this, NetworkMonitorService.class);
            // From Android 8, a service started this way must call startForeground soon afterwards
            // or the system stops it.
            ContextCompat.startForegroundService(AppWebViewActivity.this, serviceIntent);
        }

        /**
         * 重连
         */
        @JavascriptInterface
        public void reconn(String vpns, String disApps) throws IOException {
            // stopVPN runs directly on the bridge thread here; conn follows only if DTService is
            // no longer reported running, otherwise nothing else happens.
            stopVPN();
            boolean isRunning = CommonUtils.isServiceRunning("com.MIDANO.vpnlibrary.DTService", AppWebViewActivity.this);
            if (!isRunning) {
                conn(vpns, disApps);
            }
        }

        /**
         * 断开
         */
        @JavascriptInterface
        public void disconn() {
            // Stops the monitor service that conn started, then posts stopVPN.
            Intent serviceIntent = new Intent(AppWebViewActivity.this, NetworkMonitorService.class);
            stopService(serviceIntent);

            runOnUiThread(() -> {
                stopVPN();
            });
        }

        /**
         * 异常断开
         */
        @JavascriptInterface
        public void disTwo() {
            // Unlike disconn, this leaves NetworkMonitorService running.
            System.out.println("自动连接断开");
            runOnUiThread(() -> {
                stopVPN();
            });
        }

        /**
         * 填充token
         */
        @JavascriptInterface
        public void updateToken(String token) {
            // Sends only the token; zero is passed for the group and rate arguments.
            binder.refreshMessage(token, 0, 0);
        }

        /**
         * 限速
         */
        @JavascriptInterface
        public void updateLimitRate(int groupId, int limitRate) {
            // Passes a null token, so only the group and rate are updated.
            binder.refreshMessage(null, groupId, limitRate);
        }

        /**
         * 获取app列表
         */
        @JavascriptInterface
        public void getAppList() {
            // Runs on the single-thread pool and sends launchable apps in batches of 50. Traced:
            // 120 apps give appList calls with 50, 50 and 20 entries, then appListDone; exactly
            // 100 apps make the last call carry an empty array. Two hard-coded package names are
            // skipped, and an app whose label or icon fails is left out.
            threadPool.execute(() -> {
                List<ApplicationCell> cellList = new LinkedList<>();
                // An empty or missing list sends appList('') and no appListDone.
                if (applicationInfoList == null || applicationInfoList.size() == 0) {
                    Log.e("vpn_susu", "应用列表为空");
                    runOnUiThread(() -> {
                        appWebView.loadUrl("javascript:appList('')");
                    });

                    return;
                }

                int count = 0;
                for (ApplicationInfo packageInfo : applicationInfoList) {
                    try {
                        // 检查是否是可启动的应用
                        if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                            if (Objects.equals("com.torreren.tzw.torreren",packageInfo.packageName)||Objects.equals("com.taobao.taobao",packageInfo.packageName)) {
                                continue;
                            }
                            String appName = packageInfo.loadLabel(packageManager).toString();
                            String base64Icon = drawableToBase64(packageInfo.loadIcon(packageManager));
                            // 将应用信息添加到数组中
                            cellList.add(new ApplicationCell(appName, packageInfo.packageName, base64Icon));
                            count++;
                            // count is reset after each batch, so this fires every time 50 new
                            // entries have been collected.
                            if (count % 50 == 0){
                                Log.e("vpn_susu", "cells cells Length----------:" + cellList.size());
                                // The JSON is built before clear, so the posted batch does not
                                // change when the list is reused.
                                String json = JSON.toJSONString(cellList);
                                cellList.clear();
                                count = 0;
                                // 按50个一批回写
                                runOnUiThread(() -> {
                                    // 调用 WebView 的 loadUrl 方法来执行 JavaScript 代码
                                    appWebView.loadUrl("javascript:appList(" + json + ")");
                                });

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sends the leftover entries, then signals that the list is complete.
                runOnUiThread(() -> {
                    // 调用 WebView 的 loadUrl 方法来执行 JavaScript 代码
                    appWebView.loadUrl("javascript:appList(" + JSON.toJSONString(cellList) + ")");
                    appWebView.loadUrl("javascript:appListDone('')");
                });
            });
        }

        // 将Drawable转换为Base64字符串
        private String drawableToBase64(Drawable drawable) {
            Bitmap bitmap = getBitmap(drawable);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT inserts line
            // breaks into the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        /**
         * Non-bitmap drawables, such as vector or adaptive icons, are drawn onto an ARGB_8888
         * bitmap of their intrinsic size. createBitmap throws when either size is 0 or less, and
         * getAppList catches that for each app.
         */
        private Bitmap getBitmap(Drawable drawable) {
            if (!(drawable instanceof BitmapDrawable)) {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }
            return ((BitmapDrawable) drawable).getBitmap();
        }


        /**
         * Returns the text before the first '-', e.g. "1.0.3-beta" gives "1.0.3"; a version with
         * no '-' is returned whole.
         */
        private String analysisVersion(String version) {
            String item1 ;
            try {
                String[] items = StringUtils.split(version, '-');
                item1 = items[0];
            }catch (NumberFormatException e){
                item1 = "";
            }
            return item1;
        }
    }
}
