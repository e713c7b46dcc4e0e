/*
 * Records the device screen to an MP4 file by mirroring the screen onto a virtual display that
 * draws into a MediaRecorder input surface, all driven by a MediaProjection. A caller first
 * requests consent. handleActivityResult stores the returned Intent and starts the foreground
 * recording service. Once the service is bound, startRecordingWithService turns the stored consent
 * into a projection, prepares the recorder, creates the virtual display and starts encoding, while
 * startRecordingDirect does the same from a consent the caller passes in. stopRecording finalizes
 * the cache file, copies it into a gallery folder under DCIM and reports the new location to the
 * registered listener. These paths share the mutable fields, and releaseRecorder tears down the
 * display, the recorder and the projection in that order.
 */
package com.belrelin.caiwang.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import com.belrelin.caiwang.service.ScreenRecordingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 屏幕录制助手类
 * 使用MediaProjection API实现Android应用的屏幕录制功能
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    /**
     * Passed to startActivityForResult; handleActivityResult only accepts a result carrying this
     * same value, so the host activity must forward its onActivityResult arguments unchanged.
     */
    private static final int REQUEST_CODE = 1000;
    
    // 默认屏幕尺寸
    private static final int DISPLAY_WIDTH = 1080;
    private static final int DISPLAY_HEIGHT = 1920;
    /**
     * These fallback size and density values are used only when reading the activity's display
     * metrics throws in the constructor.
     */
    private static final int SCREEN_DENSITY = 440;
    
    // 屏幕旋转方向到角度的映射
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    
    static {
        // Keys 0 to 3 are rotation indices and values are their angles in degrees in steps of 90,
        // e.g. index 2 maps to 180.
        ORIENTATIONS.append(0, 0);
        ORIENTATIONS.append(1, 90);
        ORIENTATIONS.append(2, 180);
        ORIENTATIONS.append(3, 270);
    }
    
    /**
     * Null when the system service could not be obtained; requestScreenCapturePermission then
     * shows a toast instead of launching the consent screen.
     */
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Built from a consent each time recording starts and set back to null by releaseRecorder,
     * which also stops it, so a non-null value marks a live projection.
     */
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private Activity activity;
    /**
     * Set only after MediaRecorder.start succeeds and cleared first thing in stopRecording; it
     * gates stopRecording, getRecordingTime and the projection stop callbacks.
     */
    private boolean isRecording = false;
    /**
     * Wall-clock milliseconds at which encoding began, 0 while idle.
     */
    private long startTime = 0;
    /**
     * Starts as the cache file chosen in initRecorder and is replaced by the gallery path or
     * content URI string once moveVideoToDCIM succeeds.
     */
    private String videoPath;
    private boolean withAudio; // 是否录制音频
    /**
     * Besides the consent token, this copy carries the "video_file_name" extra written by
     * createVideoFilePath, which moveVideoToDCIM reads back to name the gallery file.
     */
    private Intent mediaProjectionResultData; // 保存MediaProjection权限数据
    
    // 屏幕实际尺寸变量
    private int screenWidth;
    private int screenHeight;
    private int screenDensity;
    
    // 录制状态回调接口
    public interface RecordingStatusListener {
        /**
         * Invoked on the UI thread after MediaRecorder.start has succeeded.
         */
        void onRecordingStarted();
        /**
         * The argument is normally the saved file path or URI string; setRecordingStatusListener
         * passes null, and the projection stop callbacks pass a status message instead of a path.
         */
        void onRecordingStopped(String videoPath);
    }
    
    /**
     * May be null; every notification checks it and only logs when it is absent.
     */
    private RecordingStatusListener statusListener;
    
    // 使用前台服务
    private ScreenRecordingService recordingService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or release; service-driven
     * starts only run while it is true.
     */
    private boolean isServiceBound = false;
    
    /**
     * Binding is asynchronous, so recordingService first becomes available in this callback; the
     * start paths check isServiceBound before relying on it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns its LocalBinder from onBind; any other binder
            // type throws ClassCastException here.
            ScreenRecordingService.LocalBinder binder = (ScreenRecordingService.LocalBinder) service;
            recordingService = binder.getService();
            isServiceBound = true;
            Log.d(TAG, "已连接到屏幕录制服务");
            
            // 如果已有权限数据，使用服务开始录制
            if (mediaProjectionResultData != null && mediaProjection != null) {
                // Starts immediately only when consent data and a projection both already exist;
                // otherwise the delayed task in handleActivityResult or a later startRecording
                // call does the start.
                startRecordingWithService();
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service connection is lost; clearing both fields makes later
            // startRecording calls rebind first.
            recordingService = null;
            isServiceBound = false;
            Log.d(TAG, "与屏幕录制服务的连接已断开");
        }
    };
    
    /**
     * 构造函数
     * @param activity 活动实例
     */
    public ScreenRecorder(Activity activity) {
        // The display size is read once here, so a later rotation or size change is not picked up
        // and every recording from this instance uses this width and height.
        this.activity = activity;
        
        // 获取设备实际屏幕尺寸
        try {
            // widthPixels and heightPixels follow the current orientation, so an activity in
            // portrait yields a portrait recording.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            screenDensity = metrics.densityDpi;
            
            Log.d(TAG, "获取到屏幕尺寸: " + screenWidth + "x" + screenHeight + ", 密度: " + screenDensity);
        } catch (Exception e) {
            Log.e(TAG, "获取屏幕尺寸失败，使用默认值", e);
            // 使用默认值作为后备方案
            screenWidth = DISPLAY_WIDTH;
            screenHeight = DISPLAY_HEIGHT;
            screenDensity = SCREEN_DENSITY;
        }
        
        // getSystemService may return null here, which requestScreenCapturePermission checks
        // before use.
        mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager == null) {
            Log.e(TAG, "无法获取MediaProjectionManager");
        } else {
            Log.d(TAG, "MediaProjectionManager初始化成功");
        }
        
        // 绑定录制服务
        bindRecordingService();
    }
    
    /**
     * 绑定录制服务
     */
    private void bindRecordingService() {
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later through
        // serviceConnection, not before this method returns.
        Intent serviceIntent = new Intent(activity, ScreenRecordingService.class);
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "正在绑定屏幕录制服务");
    }
    
    /**
     * 请求屏幕录制权限
     */
    public void requestScreenCapturePermission() {
        // Launches the system consent screen; the user's answer comes back through the activity's
        // onActivityResult, which must pass it to handleActivityResult.
        if (mediaProjectionManager != null) {
            try {
                Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                Log.d(TAG, "创建屏幕捕获Intent成功");
                activity.startActivityForResult(intent, REQUEST_CODE);
                Log.d(TAG, "已发送屏幕录制权限请求");
            } catch (Exception e) {
                Log.e(TAG, "请求屏幕录制权限失败", e);
                Toast.makeText(activity, "无法请求屏幕录制权限", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "MediaProjectionManager为空，无法请求权限");
            Toast.makeText(activity, "设备不支持屏幕录制", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 请求屏幕录制权限，并指定是否录制音频
     * @param withAudio 是否连带录制音频
     */
    public void requestScreenCapturePermission(boolean withAudio) {
        Log.d(TAG, "请求屏幕录制权限，withAudio=" + withAudio);
        // Stored before asking, so the later start, where initRecorder reads withAudio, knows
        // whether to add a microphone track.
        this.withAudio = withAudio;
        requestScreenCapturePermission();
    }
    
    /**
     * 获取是否连带录制音频的设置
     * @return 是否录制音频
     */
    public boolean isWithAudio() {
        return withAudio;
    }
    
    /**
     * 处理Activity回调结果
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param data 结果数据
     * @return 是否成功获取权限
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true once consent was granted, stored and the service started, which is before
        // recording actually begins; a different request code, a cancelled dialog or null data all
        // return false.
        Log.d(TAG, "处理屏幕录制权限结果: requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK && data != null) {
            try {
                // 保存权限数据，稍后用于创建MediaProjection
                mediaProjectionResultData = new Intent(data);
                Log.d(TAG, "已保存MediaProjection权限数据");
                
                // 确保在创建MediaProjection前启动前台服务
                Intent serviceIntent = new Intent(activity, ScreenRecordingService.class);
                serviceIntent.setAction("START_RECORDING");
                
                // 启动前台服务
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android O and later require startForegroundService for a service that will
                    // run in the foreground; older versions use plain startService.
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                
                Log.d(TAG, "已在创建MediaProjection前启动前台服务");
                
                // 延迟后再开始录制
                new Handler(activity.getMainLooper()).postDelayed(() -> {
                    // 如果服务已连接，开始录制
                    if (isServiceBound && recordingService != null) {
                        // The 500 ms delay gives the started service time to come up before the
                        // projection is created; if the binding has still not connected by then,
                        // nothing starts here.
                        startRecordingWithService();
                    }
                }, 500);
                
                // True here means consent was accepted, not that recording began.
                return true;
            } catch (Exception e) {
                Log.e(TAG, "处理录制权限结果时出错", e);
            }
        } else {
            Log.d(TAG, "用户拒绝了屏幕录制权限或数据为空");
        }
        
        return false;
    }
    
    /**
     * 开始录制（需已获取权限数据）
     * @param withAudio 是否录制音频
     * @return 是否已发起录制
     */
    public boolean startRecording(boolean withAudio) {
        // Returns true both when the start is scheduled and when only a rebind was issued; in
        // neither case has recording begun yet.
        Log.d(TAG, "开始录制，withAudio=" + withAudio);
        // Without stored consent there is nothing to build a projection from, so the call fails
        // before touching the service.
        if (mediaProjectionResultData == null) {
            Log.e(TAG, "MediaProjection权限数据为空，请先获取权限");
            Toast.makeText(activity, "录制失败：未获取屏幕录制权限", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        this.withAudio = withAudio;
        
        // 启动前台服务
        Intent serviceIntent = new Intent(activity, ScreenRecordingService.class);
        serviceIntent.setAction("START_RECORDING");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(serviceIntent);
        } else {
            activity.startService(serviceIntent);
        }
        Log.d(TAG, "已启动屏幕录制前台服务");
        
        if (isServiceBound && recordingService != null) {
            // The service is started again for each recording, and the 300 ms delay leaves it time
            // to handle the START_RECORDING action before the projection is created.
            new Handler(activity.getMainLooper()).postDelayed(() -> startRecordingWithService(), 300);
            return true;
        }
        
        // 服务未绑定时重新绑定，连接后再开始录制
        Log.d(TAG, "服务未绑定，尝试重新绑定");
        // After this rebind, onServiceConnected starts recording only if a projection already
        // exists.
        bindRecordingService();
        return true;
    }
    
    /**
     * 使用前台服务开始录制
     */
    private boolean startRecordingWithService() {
        // Rebuilds the projection from the stored consent, prepares the recorder, then creates the
        // virtual display, because the display draws into the recorder's input surface, and only
        // then starts encoding. Any failure tears down whatever was created and returns false.
        try {
            // 获取当前应用包名
            String packageName = activity.getPackageName();
            Log.d(TAG, "当前应用包名: " + packageName);
            
            // 创建新的MediaProjection对象
            if (mediaProjectionResultData != null) {
                // 确保之前的MediaProjection已经释放
                if (mediaProjection != null) {
                    // A token from one consent can only back one projection, so any earlier
                    // projection is stopped, together with its recorder, before the stored result
                    // is reused.
                    if (isRecording) {
                        stopRecording();
                    } else {
                        releaseRecorder();
                    }
                    // releaseRecorder already nulls the field when it stops the projection; this
                    // keeps it null even when stopRecording returned early.
                    mediaProjection = null;
                }
                
                // A null result means the stored token was refused, and the method returns before
                // any recorder is created.
                mediaProjection = mediaProjectionManager.getMediaProjection(android.app.Activity.RESULT_OK, mediaProjectionResultData);
                if (mediaProjection == null) {
                    Log.e(TAG, "创建MediaProjection失败");
                    Toast.makeText(activity, "录制失败：无法创建MediaProjection", Toast.LENGTH_SHORT).show();
                    return false;
                }
                
                // Android 10及以上版本注册MediaProjection回调
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Captured so the callback can tell whether it still belongs to the current
                    // projection.
                    final MediaProjection projection = mediaProjection;
                    mediaProjection.registerCallback(new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            Log.d(TAG, "MediaProjection已停止");
                            // The callback is ignored once the field no longer points at this
                            // projection, as after releaseRecorder nulls it or a newer start
                            // replaces it, so only an outside stop of the current projection tears
                            // recording down.
                            if (mediaProjection != projection) {
                                return;
                            }
                            if (isRecording) {
                                stopRecording();
                            } else {
                                releaseRecorder();
                            }
                            activity.runOnUiThread(() -> {
                                if (statusListener != null && isRecording) {
                                    isRecording = false;
                                    statusListener.onRecordingStopped("录制已被系统终止");
                                }
                            });
                        }
                    }, new Handler(activity.getMainLooper()));
                    Log.d(TAG, "已注册MediaProjection回调");
                }
                
                // 初始化MediaRecorder
                Log.d(TAG, "初始化录制器");
                // Must run before createVirtualDisplay, which asks this recorder for its surface;
                // it also picks the output file and applies the withAudio flag set earlier.
                initRecorder();
                
                try {
                    // 创建VirtualDisplay
                    Log.d(TAG, "创建虚拟显示");
                    createVirtualDisplay();
                } catch (IllegalStateException e) {
                    // 特别处理虚拟显示创建失败的情况
                    String errorMsg = e.getMessage();
                    Log.e(TAG, "创建虚拟显示时出现异常: " + errorMsg);
                    
                    // createVirtualDisplay wraps each failure in a new IllegalStateException whose
                    // message embeds the inner one, so the text of a null display result is still
                    // found here after the wrapping.
                    if (errorMsg != null && (errorMsg.contains("创建虚拟显示失败") || errorMsg.contains("null"))) {
                        Log.w(TAG, "可能是在尝试录制自己的应用");
                        // 显示友好的错误提示
                        activity.runOnUiThread(() -> {
                            new AlertDialog.Builder(activity)
                                .setTitle("录制失败")
                                .setMessage("无法录制当前应用，请选择全屏模式")
                                .setPositiveButton("确定", null)
                                .show();
                        });
                        releaseRecorder();
                        return false;
                    } else {
                        // A rethrown failure reaches the outer catch, which shows a dialog or a
                        // toast and then releases resources.
                        throw e; // 重新抛出其他异常
                    }
                }
                
                Log.d(TAG, "开始MediaRecorder");
                // Encoding starts only after the display exists, so frames go to a surface that
                // already has a producer.
                mediaRecorder.start();
                // Set only after start returns; if start throws, the flag stays false and the
                // outer catch releases everything.
                isRecording = true;
                startTime = System.currentTimeMillis();
                
                Log.d(TAG, "录制开始成功");
                // 通知录制开始
                activity.runOnUiThread(() -> {
                    if (statusListener != null) {
                        Log.d(TAG, "调用onRecordingStarted回调");
                        statusListener.onRecordingStarted();
                    } else {
                        Log.w(TAG, "状态监听器为空，无法调用onRecordingStarted回调");
                    }
                });
                
                return true;
            } else {
                Log.e(TAG, "MediaProjection权限数据为空");
                Toast.makeText(activity, "录制失败：未获取屏幕录制权限", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "开始录制失败", e);
            
            // 特别处理常见错误
            String errorMsg = e.getMessage();
            // Messages mentioning a display or a surface get the dialog, while any other failure
            // shows its raw message in a toast.
            if (errorMsg != null && (errorMsg.contains("virtual display") || 
                                     errorMsg.contains("Surface") || 
                                     errorMsg.contains("display"))) {
                // 显示友好的错误提示
                activity.runOnUiThread(() -> {
                    new AlertDialog.Builder(activity)
                        .setTitle("录制失败")
                        .setMessage("无法录制当前应用，请选择全屏模式")
                        .setPositiveButton("确定", null)
                        .show();
                });
            } else {
                Toast.makeText(activity, "录制失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            
            // This also stops the projection, so a later attempt rebuilds it from the stored
            // consent.
            releaseRecorder();
        }
        
        // Reached on success of nothing: only when no consent data was stored or an exception was
        // handled above.
        return false;
    }
    
    /**
     * 停止录制
     * @return 是否成功
     */
    public boolean stopRecording() {
        // Returns false with no side effects when idle, so a second call does nothing.
        if (!isRecording) {
            Log.d(TAG, "未在录制，无需停止");
            return false;
        }
        
        Log.d(TAG, "停止录制");
        try {
            // 在主线程上提示用户
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "正在停止录制...", Toast.LENGTH_SHORT).show();
            });
            
            // 无论后续如何，先标记为非录制状态
            isRecording = false;
            // Clearing the flag before teardown means any re-entry through a projection stop
            // callback finds an idle recorder.
            startTime = 0;
            
            // 使用单独的try-catch用于每个操作，增加容错性
            
            // 停止MediaRecorder
            try {
                if (mediaRecorder != null) {
                    // stop finalizes the MP4 file; a failure here is only logged, and reset and
                    // the file move below still run.
                    mediaRecorder.stop();
                    Log.d(TAG, "MediaRecorder已停止");
                }
            } catch (Exception e) {
                Log.e(TAG, "停止MediaRecorder时出错", e);
            }
            
            // 重置MediaRecorder
            try {
                if (mediaRecorder != null) {
                    // reset returns the recorder to its idle state; releaseRecorder later resets
                    // and releases it again.
                    mediaRecorder.reset();
                    Log.d(TAG, "MediaRecorder已重置");
                }
            } catch (Exception e) {
                Log.e(TAG, "重置MediaRecorder时出错", e);
            }
            
            // 移动视频到DCIM目录
            String newPath = moveVideoToDCIM();
            // When the move fails the cache path is kept, so the listener still receives a
            // location for the file.
            if (newPath != null) {
                videoPath = newPath;
            }
            
            Log.d(TAG, "录制已停止，文件保存到：" + videoPath);
            
            // 在主线程上通知结果
            final String finalVideoPath = videoPath;
            // The final copy makes the UI-thread task report the path from this stop even if a new
            // recording changes videoPath first.
            activity.runOnUiThread(() -> {
                if (statusListener != null) {
                    Log.d(TAG, "调用onRecordingStopped回调");
                    statusListener.onRecordingStopped(finalVideoPath);
                } else {
                    Log.w(TAG, "状态监听器为空，无法调用onRecordingStopped回调");
                }
                
                // 提示用户录制完成
                Toast.makeText(activity, "录制已停止，视频已保存", Toast.LENGTH_SHORT).show();
            });
            
            // 释放录制资源
            releaseRecorder();
            
            // Returns true even if the move failed, since the recording itself was stopped.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "停止录制失败", e);
            
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "停止录制失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
            
            // 确保资源被释放
            releaseRecorder();
            // These repeat the earlier clearing in case the exception came before it.
            isRecording = false;
            startTime = 0;
            return false;
        }
    }
    
    /**
     * 将录制的视频文件移动到DCIM目录，以便用户在相册中可以看到
     * @return 新的文件路径，如果移动失败则返回null
     */
    private String moveVideoToDCIM() {
        // Copies the finished cache file into an app folder under DCIM and deletes the source. It
        // returns the new path or content URI string, or null when the source is missing, the
        // MediaStore entry or its stream cannot be created, or an exception occurs.
        try {
            File sourceFile = new File(videoPath);
            if (!sourceFile.exists()) {
                Log.e(TAG, "源视频文件不存在: " + videoPath);
                return null;
            }
            
            // 从原文件名获取文件名，或者从mediaProjectionResultData获取
            String fileName = sourceFile.getName();
            // The name stored in the consent Intent takes precedence over the cache file's own
            // name; createVideoFilePath sets both from the same value, so they normally match.
            if (mediaProjectionResultData != null) {
                String storedFileName = mediaProjectionResultData.getStringExtra("video_file_name");
                if (storedFileName != null) {
                    fileName = storedFileName;
                }
            }
            
            // Android 10 and later write through MediaStore into the shared video collection,
            // because scoped storage limits direct writes to public folders; older versions copy
            // into the DCIM directory directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上使用MediaStore API
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/BelreLinCaiWang/ScreenRecords");
                // IS_PENDING set to 1 keeps the entry hidden from other apps while bytes are
                // copied; it is cleared to 0 after the copy so the gallery shows the finished
                // video.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                
                ContentResolver resolver = activity.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                
                if (uri != null) {
                    try (InputStream is = new FileInputStream(sourceFile);
                         OutputStream os = resolver.openOutputStream(uri)) {
                        if (os != null) {
                            byte[] buffer = new byte[8192];
                            int count;
                            // Copies in 8192-byte chunks until read returns -1; e.g. a 20,000-byte
                            // file takes reads of 8192, 8192 and 3616 bytes.
                            while ((count = is.read(buffer)) != -1) {
                                os.write(buffer, 0, count);
                            }
                            
                            values.clear();
                            values.put(MediaStore.Video.Media.IS_PENDING, 0);
                            resolver.update(uri, values, null, null);
                            
                            // 获取URI对应的文件路径
                            String realPath = getPathFromUri(uri);
                            // getPathFromUri falls back to the URI string itself, so equality with
                            // it means no file path was found.
                            if (realPath != null && !realPath.equals(uri.toString())) {
                                // 如果能够获取到真实路径，使用真实路径
                                Log.d(TAG, "获取到真实路径: " + realPath);
                            } else {
                                // 否则使用URI路径
                                realPath = uri.toString();
                                Log.d(TAG, "无法获取真实路径，使用URI: " + realPath);
                            }
                            
                            // 删除原始文件
                            sourceFile.delete();
                            Log.d(TAG, "视频已成功移动到DCIM目录");
                            // The result may be a file path or a content URI string, and listeners
                            // receive it as is.
                            return realPath;
                        }
                    }
                }
            } else {
                // Android 9及以下使用直接文件操作
                File dcimDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
                                    "BelreLinCaiWang/ScreenRecords");
                
                // A mkdirs failure is only logged; the FileOutputStream below then throws and the
                // method returns null.
                if (!dcimDir.exists()) {
                    boolean mkdirs = dcimDir.mkdirs();
                    Log.d(TAG, "创建DCIM录制目录: " + mkdirs + ", 路径: " + dcimDir.getAbsolutePath());
                }
                
                // A file of the same name already in the folder is overwritten by the copy.
                File destFile = new File(dcimDir, fileName);
                
                // 复制文件
                try (FileInputStream fis = new FileInputStream(sourceFile);
                     FileOutputStream fos = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                }
                
                // 删除原始文件
                sourceFile.delete();
                String newPath = destFile.getAbsolutePath();
                Log.d(TAG, "视频已成功移动到DCIM目录: " + newPath);
                
                // 通知媒体库扫描新文件
                MediaScannerConnection.scanFile(
                    activity,
                    new String[]{newPath},
                    new String[]{"video/mp4"},
                    (path, uri) -> Log.d(TAG, "媒体扫描完成: " + path + ", URI: " + uri)
                );
                
                // Returned before the asynchronous media scan finishes, so the gallery may list
                // the video a moment later.
                return newPath;
            }
        } catch (Exception e) {
            Log.e(TAG, "移动视频到DCIM目录失败", e);
        }
        
        // 如果移动失败，返回null
        return null;
    }
    
    /**
     * 初始化MediaRecorder
     */
    private void initRecorder() throws IOException {
        // Configures the recorder in the order MediaRecorder requires: sources, then output
        // format, then output file and encoders, then size, rate and bit rate, with prepare last;
        // a setter called out of order throws IllegalStateException. Any failure releases the
        // recorder, leaves the field null and is rethrown as IOException.
        Log.d(TAG, "初始化录制器，withAudio=" + withAudio);
        try {
            mediaRecorder = new MediaRecorder();
            
            if (withAudio) {
                Log.d(TAG, "设置音频源");
                // The microphone source needs the RECORD_AUDIO permission; without it this call
                // throws and the whole initialization fails.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            
            Log.d(TAG, "设置视频源");
            // SURFACE means frames come from the recorder's input surface, which the virtual
            // display draws into.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            
            Log.d(TAG, "设置输出格式");
            // 使用MPEG_4格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            
            // 使用视频格式创建文件
            videoPath = createVideoFilePath();
            Log.d(TAG, "设置输出文件: " + videoPath);
            // createVideoFilePath above has also put the file name into the consent Intent for
            // moveVideoToDCIM.
            mediaRecorder.setOutputFile(videoPath);
            
            Log.d(TAG, "设置视频编码");
            // H.264 video in an MPEG-4 container; an audio track is added only when withAudio is
            // set.
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // 使用H264编码
            
            // 只有在启用音频时才设置音频编码器
            if (withAudio) {
                Log.d(TAG, "设置音频编码");
                // AAC at 128,000 bit/s and 44,100 Hz, configured only when the microphone source
                // was set above.
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(128 * 1000);
                mediaRecorder.setAudioSamplingRate(44100);
            }
            
            // 确保宽高是偶数
            int width = screenWidth - (screenWidth % 2);  // 确保宽度是偶数
            // Subtracting the remainder rounds an odd size down by one, e.g. 1081 becomes 1080
            // while 1080 stays; createVirtualDisplay applies the same rounding, so both sizes
            // match.
            int height = screenHeight - (screenHeight % 2);  // 确保高度是偶数
            Log.d(TAG, "设置视频尺寸: " + width + "x" + height);
            mediaRecorder.setVideoSize(width, height);
            
            // 帧率
            mediaRecorder.setVideoFrameRate(30);  // 30fps
            
            // 视频比特率
            int bitRate = 5 * 1024 * 1024;  // 5Mbps
            // 5 * 1024 * 1024 is 5,242,880 bit/s, slightly above 5,000,000.
            Log.d(TAG, "设置视频比特率: " + bitRate + " bps");
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            
            // 设置MediaRecorder的错误和信息监听器
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                Log.e(TAG, "MediaRecorder错误: what=" + what + ", extra=" + extra);
            });
            
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                Log.d(TAG, "MediaRecorder信息: what=" + what + ", extra=" + extra);
            });
            
            Log.d(TAG, "准备录制");
            // prepare sets up the output file and the input surface; getSurface is only usable
            // after this succeeds.
            mediaRecorder.prepare();
            Log.d(TAG, "录制器准备完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化录制器失败", e);
            // 如果初始化失败，确保释放资源
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.release();
                } catch (Exception ex) {
                    Log.e(TAG, "释放MediaRecorder失败", ex);
                }
                mediaRecorder = null;
            }
            // Callers see only IOException; startRecordingWithService handles it in its general
            // catch and startRecordingDirect in its own.
            throw new IOException("初始化录制器失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 创建虚拟显示
     */
    private void createVirtualDisplay() {
        // Needs a live projection and a prepared recorder. Every failure leaves as
        // IllegalStateException: a null surface is wrapped once, failures inside the inner try
        // twice, so callers can only classify them by message text.
        Log.d(TAG, "创建虚拟显示");
        // This check sits outside the try, so its exception reaches the caller unwrapped.
        if (mediaProjection == null) {
            Log.e(TAG, "MediaProjection为空，无法创建虚拟显示");
            throw new IllegalStateException("MediaProjection为空，无法创建虚拟显示");
        }
        
        // 确保宽高是偶数
        int width = screenWidth - (screenWidth % 2);  // 确保宽度是偶数
        int height = screenHeight - (screenHeight % 2);  // 确保高度是偶数
        int density = screenDensity;
        
        Log.d(TAG, "使用设备实际分辨率: " + width + "x" + height + ", 密度: " + density);
        
        try {
            // 获取MediaRecorder的Surface
            Surface surface = mediaRecorder.getSurface();
            // A null surface aborts before any display is created.
            if (surface == null) {
                Log.e(TAG, "MediaRecorder返回的Surface为空");
                throw new IllegalStateException("MediaRecorder返回的Surface为空");
            }
            
            Log.d(TAG, "获取到MediaRecorder的Surface，准备创建虚拟显示");
            
            // 创建虚拟显示
            try {
                // 使用VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR镜像主屏内容
                virtualDisplay = mediaProjection.createVirtualDisplay(
                    "ScreenRecorder",
                    width,
                    height,
                    density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface,
                    null,
                    null);
                
                // This exception is caught by the generic handler below and rewrapped, so its text
                // ends up embedded in the final message.
                if (virtualDisplay == null) {
                    Log.e(TAG, "创建虚拟显示失败，返回值为null");
                    throw new IllegalStateException("创建虚拟显示失败，返回值为null");
                }
                    
                Log.d(TAG, "虚拟显示创建成功: " + virtualDisplay);
            } catch (SecurityException se) {
                Log.e(TAG, "创建虚拟显示时出现安全异常: " + se.getMessage());
                throw new IllegalStateException("创建虚拟显示时出现安全异常: " + se.getMessage(), se);
            } catch (Exception e) {
                Log.e(TAG, "创建虚拟显示时出现异常: " + e.getMessage());
                throw new IllegalStateException("创建虚拟显示时出现异常: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, "创建虚拟显示时出错", e);
            // The final message nests the inner texts, e.g. a null display yields this prefix,
            // then the inner handler's prefix, then the original text.
            throw new IllegalStateException("创建虚拟显示时出错: " + e.getMessage(), e);
        }
    }
    
    /**
     * 创建视频文件路径
     */
    private String createVideoFilePath() {
        // The name comes from local time to the second, so two recordings started within the same
        // second share one file name.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = "screen_record_" + timestamp + ".mp4";
        
        // 创建临时文件路径
        try {
            // 尝试使用应用私有目录，安全无权限问题
            File cacheDir = activity.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable, and the
            // internal cache is used instead.
            if (cacheDir == null) {
                // 如果外部缓存目录不可用，使用内部缓存目录
                cacheDir = activity.getCacheDir();
            }
            
            File videoFile = new File(cacheDir, fileName);
            Log.d(TAG, "使用临时文件路径: " + videoFile.getAbsolutePath());
            
            // 保存文件名用于后续移动到DCIM
            if (mediaProjectionResultData != null) {
                // The name travels with the consent Intent so moveVideoToDCIM can reuse it.
                mediaProjectionResultData.putExtra("video_file_name", fileName);
            }
            
            return videoFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "创建视频文件路径失败", e);
            // 如果出错，使用缓存目录作为备用选项
            File videoFile = new File(activity.getCacheDir(), fileName);
            // The fallback keeps the same name and uses the internal cache.
            Log.d(TAG, "使用备用路径: " + videoFile.getAbsolutePath());
            return videoFile.getAbsolutePath();
        }
    }
    
    /**
     * 从Uri获取文件路径
     */
    private String getPathFromUri(Uri uri) {
        try {
            // Reads the legacy DATA column for content URIs; any other scheme, an empty result or
            // a null value yields the URI string. A URI without a scheme throws here and is
            // caught, also yielding the URI string.
            if (uri.getScheme().equals("content")) {
                String[] projection = {MediaStore.Video.Media.DATA};
                Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        // getColumnIndexOrThrow throws when the column is absent from the result,
                        // which the outer catch turns into the URI string.
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        if (cursor.moveToFirst()) {
                            String path = cursor.getString(column_index);
                            if (path != null) {
                                return path;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // 如果无法从Uri获取路径，则返回Uri字符串
            return uri.toString();
        } catch (Exception e) {
            Log.e(TAG, "从Uri获取路径失败", e);
            return uri.toString();
        }
    }
    
    /**
     * 释放所有资源
     */
    public void release() {
        // releaseRecorder already stops and nulls the projection, so the check below only finds a
        // projection if that stop threw.
        releaseRecorder();
        
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        
        // 解绑服务
        if (isServiceBound) {
            // unbindService throws when the connection is not bound; the failure is only logged
            // and the flag then stays set.
            try {
                activity.unbindService(serviceConnection);
                isServiceBound = false;
                Log.d(TAG, "已解绑屏幕录制服务");
            } catch (Exception e) {
                Log.e(TAG, "解绑服务失败", e);
            }
        }
    }
    
    /**
     * 释放录制资源
     */
    private void releaseRecorder() {
        // Releases the virtual display before the recorder whose surface it draws into, and stops
        // the projection last. Each step has its own try, so a failure in one does not skip the
        // rest.
        Log.d(TAG, "释放录制资源");
        
        // 首先释放virtualDisplay，确保在MediaProjection停止之前释放
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
                Log.d(TAG, "虚拟显示已释放");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放虚拟显示时出错", e);
        }
        
        // 然后释放mediaRecorder
        try {
            if (mediaRecorder != null) {
                // 清除事件监听器
                mediaRecorder.setOnErrorListener(null);
                // Listeners are detached so no callbacks arrive from a recorder that is being
                // released.
                mediaRecorder.setOnInfoListener(null);
                
                // 安全释放MediaRecorder
                mediaRecorder.reset();  // 先重置
                // release after reset frees the native recorder; the field is nulled in finally
                // even when either call throws.
                mediaRecorder.release();
                mediaRecorder = null;
                Log.d(TAG, "MediaRecorder已释放");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放MediaRecorder时出错", e);
        } finally {
            // 确保引用为空，避免后续使用
            mediaRecorder = null;
        }
        
        // 最后停止MediaProjection
        try {
            // Stopping fires any registered onStop callback through the main looper; the field is
            // nulled right after, which the identity check in the startRecordingWithService
            // callback relies on.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
                Log.d(TAG, "MediaProjection已停止");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止MediaProjection时出错", e);
        }
    }
    
    /**
     * 获取当前录制状态
     */
    public boolean isRecording() {
        return isRecording;
    }
    
    /**
     * 获取录制时长（毫秒）
     */
    public long getRecordingTime() {
        // Elapsed milliseconds since start, e.g. started at 10,000 and now 13,500 gives 3,500; 0
        // when idle.
        if (isRecording && startTime != 0) {
            return System.currentTimeMillis() - startTime;
        }
        return 0;
    }
    
    /**
     * 设置录制状态监听器
     */
    public void setRecordingStatusListener(RecordingStatusListener listener) {
        // Replaces any previous listener. When idle, the new listener at once receives
        // onRecordingStopped with null on the UI thread, so it must accept a null path.
        this.statusListener = listener;
        
        // 确保当前状态正确
        if (!isRecording && listener != null) {
            // The task reads the field, not the argument, so it reports to whichever listener is
            // set when it runs.
            activity.runOnUiThread(() -> {
                statusListener.onRecordingStopped(null);
            });
        }
    }
    
    /**
     * 直接开始录制（不需要重新请求权限）
     * 
     * @param resultCode MediaProjection结果码
     * @param resultData MediaProjection数据
     * @param withAudio 是否录制音频
     * @return 是否成功开始录制
     */
    public boolean startRecordingDirect(int resultCode, Intent resultData, boolean withAudio) {
        // Uses the caller's result code and Intent directly, without the stored consent or the
        // service, and does not store the Intent. Each step has its own handler that releases
        // resources and returns false.
        Log.d(TAG, "直接开始录制，withAudio=" + withAudio);
        
        // Only null data is rejected here; a result code other than RESULT_OK makes
        // getMediaProjection return null, which is handled below.
        if (resultData == null) {
            Log.e(TAG, "权限数据为空");
            return false;
        }
        
        this.withAudio = withAudio;
        
        try {
            // 创建MediaProjection
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            // A null projection returns before any recorder is created, so there is nothing to
            // release.
            if (mediaProjection == null) {
                Log.e(TAG, "创建MediaProjection失败");
                Toast.makeText(activity, "录制失败：无法创建MediaProjection", Toast.LENGTH_SHORT).show();
                return false;
            }
            
            // 根据Android版本注册回调
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    mediaProjection.registerCallback(new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            Log.d(TAG, "MediaProjection已停止");
                            // This callback releases whatever display, recorder and projection the
                            // fields hold when it runs, then reports a stop with a status message
                            // if isRecording is still set.
                            releaseRecorder();
                            activity.runOnUiThread(() -> {
                                if (statusListener != null && isRecording) {
                                    isRecording = false;
                                    statusListener.onRecordingStopped("录制已被系统终止");
                                }
                            });
                        }
                    }, new Handler(activity.getMainLooper()));
                    Log.d(TAG, "已注册MediaProjection回调");
                } catch (Exception e) {
                    Log.w(TAG, "注册MediaProjection回调失败: " + e.getMessage());
                    // 继续录制，这不是致命错误
                }
            }
            
            // 初始化MediaRecorder
            try {
                Log.d(TAG, "初始化录制器");
                // Uses the withAudio value assigned above.
                initRecorder();
            } catch (Exception e) {
                Log.e(TAG, "初始化录制器失败: " + e.getMessage());
                Toast.makeText(activity, "录制失败：初始化录制器失败", Toast.LENGTH_SHORT).show();
                releaseRecorder();
                return false;
            }
            
            // 创建VirtualDisplay
            try {
                Log.d(TAG, "创建虚拟显示");
                createVirtualDisplay();
            } catch (Exception e) {
                Log.e(TAG, "创建虚拟显示失败: " + e.getMessage());
                
                // 特别处理常见错误
                String errorMsg = e.getMessage();
                if (errorMsg != null && (errorMsg.contains("创建虚拟显示失败") || errorMsg.contains("null"))) {
                    Log.w(TAG, "可能是在尝试录制自己的应用");
                    // 显示友好的错误提示
                    activity.runOnUiThread(() -> {
                        new AlertDialog.Builder(activity)
                            .setTitle("录制失败")
                            .setMessage("无法录制当前应用，请选择全屏模式")
                            .setPositiveButton("确定", null)
                            .show();
                    });
                } else {
                    Toast.makeText(activity, "录制失败：创建虚拟显示失败", Toast.LENGTH_SHORT).show();
                }
                
                releaseRecorder();
                return false;
            }
            
            // 开始录制
            try {
                Log.d(TAG, "开始MediaRecorder");
                // start comes only after the display exists; failing here releases the prepared
                // recorder, the display and the projection.
                mediaRecorder.start();
            } catch (Exception e) {
                Log.e(TAG, "启动MediaRecorder失败: " + e.getMessage());
                Toast.makeText(activity, "录制失败：启动录制器失败", Toast.LENGTH_SHORT).show();
                releaseRecorder();
                return false;
            }
            
            // 更新状态
            isRecording = true;
            // startTime feeds getRecordingTime.
            startTime = System.currentTimeMillis();
            
            Log.d(TAG, "录制开始成功");
        // 通知录制开始
        activity.runOnUiThread(() -> {
            if (statusListener != null) {
                    Log.d(TAG, "调用onRecordingStarted回调");
                statusListener.onRecordingStarted();
            } else {
                    Log.w(TAG, "状态监听器为空，无法调用onRecordingStarted回调");
            }
        });
        
        // Unlike startRecording, true here means encoding has actually started.
        return true;
        } catch (Exception e) {
            Log.e(TAG, "开始录制失败: " + e.getMessage(), e);
            
            // 特别处理常见错误
            String errorMsg = e.getMessage();
            if (errorMsg != null && (errorMsg.contains("virtual display") || 
                                     errorMsg.contains("Surface") || 
                                     errorMsg.contains("display"))) {
                // 显示友好的错误提示
                activity.runOnUiThread(() -> {
                    new AlertDialog.Builder(activity)
                        .setTitle("录制失败")
                        .setMessage("无法录制当前应用，请选择全屏模式")
                        .setPositiveButton("确定", null)
                        .show();
                });
            } else {
                Toast.makeText(activity, "录制失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            
            // The outer handler covers failures the step handlers do not catch, such as an
            // exception from getMediaProjection.
            releaseRecorder();
            return false;
        }
    }
    
    /**
     * 停止屏幕录制服务（如果正在运行）
     */
    private void stopServiceIfRunning() {
        // Sends STOP_RECORDING through startService, and only while bound; when unbound it does
        // nothing.
        if (isServiceBound && recordingService != null) {
            // 发送停止服务请求
            Intent stopIntent = new Intent(activity, ScreenRecordingService.class);
            stopIntent.setAction("STOP_RECORDING");
            activity.startService(stopIntent);
            
            Log.d(TAG, "停止录制服务");
        }
    }
}
