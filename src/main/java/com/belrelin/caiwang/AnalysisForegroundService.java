/*
 * Keeps long-running analysis work alive in a started service that shows one foreground
 * notification and counts active tasks in a static counter. Callers send intents whose action is
 * START_ANALYSIS, STOP_ANALYSIS, HEARTBEAT or UPDATE_STATUS. START_ANALYSIS and STOP_ANALYSIS
 * raise and lower the count. The service stops itself once the count reaches zero. While it runs
 * it holds a partial wake lock and a network callback, and two main-thread timers. These timers
 * send HEARTBEAT and UPDATE_STATUS intents back to the service, so each timer tick passes through
 * onStartCommand like an outside request. onDestroy releases everything and resets the count.
 */
package com.belrelin.caiwang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * AI分析前台服务 - 确保分析任务在后台持续运行
 *
 * 功能特点：
 * - 使用前台服务防止系统杀死进程
 * - 持续显示实时状态通知
 * - 自动管理分析任务生命周期
 */
public class AnalysisForegroundService extends Service {

    private static final String TAG = "AnalysisForegroundService";
    private static final String CHANNEL_ID = "analysis_channel";
    /**
     * A single id is shared by startForeground and every notify call, so each update replaces the
     * one foreground notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * This flag is static so isRunning() can read it from other classes without a bound instance;
     * the status timer also checks it before sending anything.
     */
    private static boolean isServiceRunning = false;
    /**
     * Only changed on the main thread in onStartCommand and onDestroy; STOP_ANALYSIS floors it at
     * 0, and onDestroy sets it back to 0.
     */
    private static int activeAnalysisCount = 0; // 活跃的分析任务数量

    // 服务稳定性相关
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept in a field so onDestroy can unregister the same callback object that
     * registerNetworkCallback registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private Handler mainHandler;
    /**
     * The two runnables are kept so removeCallbacks can cancel the exact instances that were
     * posted.
     */
    private Runnable heartbeatRunnable;
    private Runnable statusUpdateRunnable; // 状态更新定时器
    /**
     * Worked out as 2 * 60 * 1000 = 120000 ms for heartbeats and 10 * 1000 = 10000 ms for status
     * ticks, computed in int and widened to long.
     */
    private static final long HEARTBEAT_INTERVAL = 2 * 60 * 1000; // 每2分钟发送心跳
    private static final long STATUS_UPDATE_INTERVAL = 10 * 1000; // 每10秒更新状态

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "前台服务创建");

        // Posting to the main looper runs both timers on the same thread as the service lifecycle
        // callbacks, so timer ticks and onStartCommand never touch the counter at once.
        mainHandler = new Handler(Looper.getMainLooper());

        // Set before the timers start, because the status runnable returns at once while this flag
        // is false.
        isServiceRunning = true;
        createNotificationChannel();

        // 获取WakeLock防止设备休眠
        acquireWakeLock();

        // 注册网络状态监听
        registerNetworkCallback();

        // 启动心跳检测
        startHeartbeat();

        // 启动状态更新定时器
        startStatusUpdateTimer();
    }

    /**
     * Dispatches on the intent action; its return value tells the system whether to recreate the
     * service after a kill (START_STICKY) or not (START_NOT_STICKY).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "前台服务onStartCommand");

        // 获取Intent参数
        String lotteryType = null;
        String action = null;

        if (intent != null) {
            // Missing extras give null here, and a null intent leaves both values null, which
            // sends control to the restart branch.
            lotteryType = intent.getStringExtra("lottery_type");
            action = intent.getAction();
        }

        // 处理不同的Action
        if (action != null) {
            // Each start adds one task, so two START_ANALYSIS intents followed by one
            // STOP_ANALYSIS leave the service running with a count of 1.
            if (action.equals("START_ANALYSIS")) {
                // 开始新的分析任务
                activeAnalysisCount++;
                Log.d(TAG, "分析任务+1, 当前活跃任务数: " + activeAnalysisCount);

                // 确保WakeLock和网络回调已注册
                if (wakeLock == null || !wakeLock.isHeld()) {
                    // Acquires again only when no lock is held, for example after an earlier
                    // release.
                    acquireWakeLock();
                }
                if (networkCallback == null) {
                    registerNetworkCallback();
                }

                // Re-posts the foreground notification with the new count, e.g. count 2 gives
                // "正在进行2个彩票分析任务" and count 1 gives the default text.
                startForegroundWithNotification(lotteryType);

                // 启动状态更新定时器（如果未启动）
                if (statusUpdateRunnable == null) {
                    startStatusUpdateTimer();
                }
            } else if (action.equals("STOP_ANALYSIS")) {
                // 完成一个分析任务
                if (activeAnalysisCount > 0) {
                    // The floor keeps the count from going negative: one start and two stops end
                    // at 0, not -1.
                    activeAnalysisCount--;
                }
                Log.d(TAG, "分析任务-1, 当前活跃任务数: " + activeAnalysisCount);

                // 只有在没有活跃任务时才停止服务
                if (activeAnalysisCount <= 0) {
                    Log.d(TAG, "所有分析任务已完成，准备停止服务");
                    // stopSelf() without a start id stops the service even if other start requests
                    // are still queued; onDestroy then clears the count.
                    stopSelf();
                    return START_NOT_STICKY;
                } else {
                    // 还有其他任务，更新通知
                    updateNotification(null);
                }
            } else if (action.equals("HEARTBEAT")) {
                // 心跳保活
                Log.d(TAG, "收到心跳信号");
                // The heartbeat only keeps the start-command path active. With no active tasks it
                // stops the service, and drops the next heartbeat so that it starts no new one.
                if (activeAnalysisCount <= 0) {
                    stopHeartbeat();
                    // stopSelf(startId) stops only if this is the latest start request, so a
                    // START_ANALYSIS delivered after this heartbeat keeps the service alive.
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
                // With tasks still active, the heartbeat changes nothing and only keeps the sticky
                // restart mode.
                return START_STICKY;
            } else if (action.equals("UPDATE_STATUS")) {
                // 更新状态请求
                Log.d(TAG, "收到状态更新请求");
                // Status ticks can still arrive after the last task ends; this branch shuts the
                // service down instead of refreshing the notification.
                if (activeAnalysisCount <= 0) {
                    // Sent with startForegroundService, so the service goes to the foreground
                    // before it stops.
                    startForegroundWithNotification(lotteryType);
                    stopHeartbeat();
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }

                // 从Intent中获取实时状态（如果有）
                int contentLength = intent.getIntExtra("content_length", 0);
                // The timer's intents carry no extras, so they read as 0 and false. Those defaults
                // then turn streaming on whenever a task is active, which makes the default
                // progress text appear.
                boolean isStreaming = intent.getBooleanExtra("is_streaming", false);

                // 如果没有传入实时状态，设置默认值（用于定时器触发时保持前台）
                if (contentLength == 0 && !isStreaming) {
                    // 如果有活跃任务，标记为正在流式传输（保持前台）
                    isStreaming = activeAnalysisCount > 0;
                }

                // 更新通知（即使内容为空，也保持前台服务运行）
                updateNotificationWithProgress(lotteryType, contentLength, isStreaming);
                // Returned here so the method never reaches the shared return at the end.
                return START_STICKY;
            }
        } else {
            // action为null表示服务被系统重启
            if (activeAnalysisCount <= 0) {
                // A null intent arrives when the system recreates a sticky service. In a recreated
                // process the static count starts at 0, so this branch stops the service. It
                // restores foreground state only when the count survived in the same process.
                Log.d(TAG, "服务重启但没有活跃任务，停止服务");
                stopSelf();
                return START_NOT_STICKY;
            } else {
                Log.d(TAG, "服务重启，恢复前台服务状态，活跃任务数: " + activeAnalysisCount);
                // Passes null because a restart carries no extras, so the notification falls back
                // to the count-based text.
                startForegroundWithNotification(null);
                if (statusUpdateRunnable == null) {
                    startStatusUpdateTimer();
                }
            }
        }

        // Also reached for any unrecognised action, which changes no state but keeps the sticky
        // mode.
        return START_STICKY;
    }

    /**
     * 创建并显示前台通知
     */
    private void startForegroundWithNotification(String lotteryType) {
        // Builds the full notification and promotes the service to the foreground; on any
        // exception it retries once with a reduced notification, and if that also fails it only
        // logs.
        try {
            Log.d(TAG, "创建并显示前台通知");

            String taskInfo = "正在进行彩票数据分析...";
            // Count 3 gives "正在进行3个彩票分析任务"; counts 0 and 1 keep the generic text.
            if (activeAnalysisCount > 1) {
                taskInfo = "正在进行" + activeAnalysisCount + "个彩票分析任务";
            }

            // 创建启动应用的Intent
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());

            PendingIntent pendingIntent;
            // An explicit mutability flag is required for PendingIntents on Android 12 and later;
            // FLAG_UPDATE_CURRENT makes later calls update the existing PendingIntent instead of
            // creating a new one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // Request code 0 is the same in both update methods, so all three builders share one
            // PendingIntent for the launch activity.
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

            // 创建通知 - 使用最高优先级确保显示
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("AI正在分析数据")
                    .setContentText(taskInfo)
                    .setSmallIcon(R.drawable.ic_lottery_analysis)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .setSilent(true)
                    .build();

            // 启动前台服务
            startForeground(NOTIFICATION_ID, notification);
            Log.d(TAG, "前台服务已启动/更新，通知ID: " + NOTIFICATION_ID);

        } catch (Exception e) {
            // The retry builder leaves out the content intent, visibility, category and
            // immediate-display behaviour, so it depends on fewer calls that could throw.
            Log.e(TAG, "启动前台服务失败: " + e.getMessage(), e);

            // 即使通知创建失败，也尝试使用简化版本启动前台服务
            try {
                Log.d(TAG, "尝试使用简化通知再次启动");
                Notification simpleNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("AI分析中")
                        .setContentText("分析任务进行中")
                        .setSmallIcon(R.drawable.ic_lottery_analysis)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true)
                        .setSilent(true)
                        .build();

                startForeground(NOTIFICATION_ID, simpleNotification);
                Log.d(TAG, "使用简化通知重试成功");
            } catch (Exception retryException) {
                // Nothing is rethrown; the service keeps running, and only the log shows it may
                // not be in the foreground.
                Log.e(TAG, "简化通知也失败: " + retryException.getMessage(), retryException);
            }
        }
    }

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's priority
        // setting alone controls how prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Log.d(TAG, "创建通知渠道");

                // 使用IMPORTANCE_HIGH确保前台服务通知能够显示
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "AI分析服务",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("显示AI分析进度");
                // Together with the settings below, the channel shows a badge, stays silent and
                // dark, is visible on the lock screen and may bypass Do Not Disturb.
                channel.setShowBadge(true);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null); // 静音通知
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏可见
                channel.setBypassDnd(true); // 允许DND模式下显示

                // 获取通知管理器
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    // Creating a channel whose id already exists does not change its importance,
                    // so a level lowered in system settings stays lowered, and the check below
                    // only logs a warning.
                    notificationManager.createNotificationChannel(channel);

                    // 验证通知渠道是否创建成功
                    NotificationChannel createdChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                    if (createdChannel != null) {
                        Log.d(TAG, "通知渠道创建成功，重要性级别: " + createdChannel.getImportance());
                        if (createdChannel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
                            Log.w(TAG, "通知渠道重要性级别不是预期值，可能需要在系统设置中手动修改");
                        }
                    } else {
                        Log.e(TAG, "通知渠道创建失败，无法获取");
                    }
                } else {
                    Log.e(TAG, "无法获取NotificationManager");
                }
            } catch (Exception e) {
                Log.e(TAG, "创建通知渠道出错: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // 不绑定服务
        return null;
    }

    @Override
    public void onDestroy() {
        // The order matters. The running flag goes false first, then the timers are cancelled, the
        // wake lock released, the callback unregistered and the count reset. The notification is
        // removed after that, and the handler is cleared last.
        Log.d(TAG, "前台服务即将停止");
        isServiceRunning = false;

        // 停止心跳
        stopHeartbeat();

        // 停止状态更新定时器
        stopStatusUpdateTimer();

        // 释放WakeLock
        releaseWakeLock();

        // 取消网络监听
        unregisterNetworkCallback();

        // 重置活跃任务计数
        activeAnalysisCount = 0;

        // 停止前台服务
        stopForeground(STOP_FOREGROUND_REMOVE);

        // 清理Handler
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            // Nulled only after the stop methods above have run, since those methods skip their
            // removeCallbacks calls when the handler is null.
            mainHandler = null;
        }

        super.onDestroy();
        Log.d(TAG, "前台服务已停止");
    }

    /**
     * 检查服务是否正在运行
     */
    public static boolean isRunning() {
        // Reads the static flag, so the result describes the process-wide state rather than any
        // one instance.
        return isServiceRunning;
    }

    /**
     * 获取当前活跃的分析任务数量
     */
    public static int getActiveAnalysisCount() {
        // A snapshot of the static counter; it can change on the next onStartCommand.
        return activeAnalysisCount;
    }

    /**
     * 获取WakeLock防止设备休眠
     */
    private void acquireWakeLock() {
        // A partial wake lock keeps the CPU running while the screen may be off; acquire() with no
        // timeout holds it until releaseWakeLock runs in onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "AnalysisWakeLock"
            );
            wakeLock.acquire();
            Log.d(TAG, "获取唤醒锁");
        }
    }

    /**
     * 释放WakeLock
     */
    private void releaseWakeLock() {
        // The isHeld check matters because releasing an unheld reference-counted wake lock throws
        // a RuntimeException.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "释放唤醒锁");
        }
    }

    /**
     * 注册网络监听
     */
    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
            getSystemService(CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // Asks only for networks with internet capability, so the callbacks below fire only
            // for such networks.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

            // Both callbacks only log. Losing the network stops neither the service nor the
            // timers.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "网络可用");
                }

                @Override
                public void onLost(Network network) {
                    Log.d(TAG, "网络丢失");
                    // 网络丢失不停止服务，保持前台运行
                }
            };

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            Log.d(TAG, "注册网络回调");
        }
    }

    /**
     * 取消网络监听
     */
    private void unregisterNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
            getSystemService(CONNECTIVITY_SERVICE);

        // Skips when no callback was registered, for example if the connectivity service was
        // unavailable in registerNetworkCallback.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            Log.d(TAG, "取消注册网络回调");
        }
    }

    /**
     * 启动心跳检测
     */
    private void startHeartbeat() {
        // The first run comes at once through post; after that, each run sends a HEARTBEAT intent
        // and schedules the next run 120000 ms later, until stopHeartbeat removes it.
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // 发送心跳保活
                Intent heartbeatIntent = new Intent(AnalysisForegroundService.this,
                    AnalysisForegroundService.class);
                heartbeatIntent.setAction("HEARTBEAT");
                // Calling startService on its own class delivers the intent to this same
                // instance's onStartCommand, where the HEARTBEAT branch may stop the service.
                startService(heartbeatIntent);

                // 继续下一次心跳
                mainHandler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        };

        mainHandler.post(heartbeatRunnable);
        Log.d(TAG, "启动心跳检测");
    }

    /**
     * 停止心跳检测
     */
    private void stopHeartbeat() {
        // Safe to call repeatedly; removeCallbacks on a runnable that is not queued does nothing.
        if (mainHandler != null && heartbeatRunnable != null) {
            mainHandler.removeCallbacks(heartbeatRunnable);
            Log.d(TAG, "停止心跳检测");
        }
    }

    /**
     * 启动状态更新定时器
     */
    private void startStatusUpdateTimer() {
        // Each run sends UPDATE_STATUS and reschedules itself 10000 ms later while tasks are
        // active. When the count is 0 it returns without rescheduling, so the chain ends. Only
        // another startStatusUpdateTimer call restarts it.
        statusUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查服务是否还在运行
                    if (!isServiceRunning) {
                        Log.d(TAG, "服务已停止，停止状态更新定时器");
                        return;
                    }

                    // 如果有活跃任务，发送状态更新请求
                    if (activeAnalysisCount > 0) {
                        Intent statusUpdateIntent = new Intent(AnalysisForegroundService.this,
                            AnalysisForegroundService.class);
                        statusUpdateIntent.setAction("UPDATE_STATUS");
                        startService(statusUpdateIntent);

                        Log.d(TAG, "状态更新定时器触发，活跃任务数: " + activeAnalysisCount);
                    } else {
                        Log.d(TAG, "没有活跃任务，停止状态更新定时器");
                        // This return skips the postDelayed below, so the chain ends here.
                        return;
                    }

                    // 继续下一次更新
                    if (mainHandler != null) {
                        mainHandler.postDelayed(this, STATUS_UPDATE_INTERVAL);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "状态更新定时器异常: " + e.getMessage(), e);
                    // 即使出错也继续定时器
                    if (mainHandler != null) {
                        // An exception does not end the chain; the next tick is still scheduled
                        // 10000 ms later.
                        mainHandler.postDelayed(this, STATUS_UPDATE_INTERVAL);
                    }
                }
            }
        };

        // Starts nothing if the handler has been cleared, so after onDestroy no timer can begin.
        if (mainHandler != null) {
            mainHandler.post(statusUpdateRunnable);
            Log.d(TAG, "启动状态更新定时器");
        }
    }

    /**
     * 停止状态更新定时器
     */
    private void stopStatusUpdateTimer() {
        // This cancels queued runs only; a run already in progress finishes and may still
        // reschedule itself.
        if (mainHandler != null && statusUpdateRunnable != null) {
            mainHandler.removeCallbacks(statusUpdateRunnable);
            Log.d(TAG, "停止状态更新定时器");
        }
    }

    /**
     * 更新通知状态
     */
    private void updateNotification(String lotteryType) {
        // Replaces the foreground notification in place with notify on the same id, without
        // calling startForeground again, so the foreground state stays as it is.
        String taskInfo = "正在进行彩票数据分析...";
        if (activeAnalysisCount > 1) {
            taskInfo = "正在进行" + activeAnalysisCount + "个彩票分析任务";
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("AI正在分析数据")
                .setContentText(taskInfo)
                .setSmallIcon(R.drawable.ic_lottery_analysis)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setSilent(true)
                .build();

        // 更新通知
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // No exception handling here, unlike startForegroundWithNotification; a failure while
            // building or posting goes up to onStartCommand.
            notificationManager.notify(NOTIFICATION_ID, notification);
            Log.d(TAG, "通过NotificationManager更新通知");
        }
    }

    /**
     * 更新通知状态显示进度
     * @param lotteryType 彩票类型
     * @param contentLength 已收到的内容长度
     * @param isStreaming 是否正在流式传输
     */
    private void updateNotificationWithProgress(String lotteryType, int contentLength, boolean isStreaming) {
        // Worked cases: streaming with 120 characters gives "正在分析中... (已生成 120 字符)"; streaming
        // with 0 gives "正在分析中..."; not streaming gives an empty string.
        String progressText = "";
        if (isStreaming) {
            if (contentLength > 0) {
                progressText = "正在分析中... (已生成 " + contentLength + " 字符)";
            } else {
                progressText = "正在分析中...";
            }
        }

        String taskInfo = progressText;
        // With two or more active tasks the count text replaces any progress text, so a character
        // count shows only when exactly one task is active.
        if (activeAnalysisCount > 1) {
            taskInfo = "正在进行" + activeAnalysisCount + "个彩票分析任务";
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("AI正在分析数据")
                .setContentText(taskInfo)
                .setSmallIcon(R.drawable.ic_lottery_analysis)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setSilent(true)
                .build();

        // 更新通知
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting with the foreground id updates the existing ongoing notification rather than
            // adding a second one.
            notificationManager.notify(NOTIFICATION_ID, notification);
            Log.d(TAG, "更新前台服务通知 - 内容长度: " + contentLength +
                    ", 流式传输: " + isStreaming + ", 活跃任务数: " + activeAnalysisCount);
        }
    }
}
