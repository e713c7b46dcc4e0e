/*
 * Checks a server for a newer build, offers it in a dialog, downloads the APK through the system
 * DownloadManager while showing progress, and opens the package installer once the file's package
 * name and signatures match the running app. checkUpdate fills updateInfo from the JSON reply, and
 * the dialog's confirm button calls startDownload. startDownload shows the progress dialog,
 * registers a completion receiver, enqueues the request and starts a polling thread. The polling
 * thread and the receiver watch the same downloadId and share the downloading flag, and whichever
 * clears that flag first calls installApk. The receiver stays registered until
 * unregisterDownloadReceiver is called.
 */
package com.belrelin.caiwang.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.AppUpdateInfo;

import java.io.File;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 应用更新管理器
 * 负责检查更新、下载APK、显示下载进度、安装APK
 */
public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    
    /**
     * Used for dialogs, toasts and receiver registration, and cast to Activity in updateProgress,
     * so it must be an Activity whenever a download runs.
     */
    private Context context;
    private DownloadManager downloadManager;
    /**
     * Stays -1 until a request is enqueued and is overwritten by each new download; the receiver
     * and both install paths key on it.
     */
    private long downloadId = -1;
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView tvProgress;
    /**
     * Non-null only while registered, which lets registerDownloadReceiver skip a second
     * registration and lets unregisterDownloadReceiver do nothing when nothing is registered.
     */
    private DownloadStatusReceiver downloadReceiver;
    /**
     * Replaced by every successful response that carries data; the dialogs, download and cancel
     * logic all read the force flag and URL from it.
     */
    private AppUpdateInfo updateInfo;
    /**
     * True from enqueue until the user cancels or one completion handler claims the install; the
     * polling loop runs only while it is true.
     */
    private boolean downloading = false;
    
    public AppUpdateManager(Context context) {
        this.context = context;
        // Fetched once here and reused for enqueue, query and remove.
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    
    /**
     * 检查更新
     * @param showToastIfNoUpdate 是否在没有更新时显示提示
     */
    public void checkUpdate(boolean showToastIfNoUpdate) {
        // The installed version code is sent to the server, and isUpdateRequired checks the reply
        // against the installed version again locally.
        int currentVersionCode = AppUtils.getAppVersionCode(context);
        
        Call<JsonObject> call = ApiClient.getInstance().getApiService().checkAppUpdate(currentVersionCode);
        // Retrofit on Android delivers these callbacks on the main thread, which is why toasts and
        // dialogs are created directly inside them.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject result = response.body();
                    // An HTTP success is not enough: the JSON body must also carry code 200. A
                    // missing or JSON-null "data" then counts as no update.
                    if (result.has("code") && result.get("code").getAsInt() == 200) {
                        if (result.has("data") && !result.get("data").isJsonNull()) {
                            Gson gson = new Gson();
                            updateInfo = gson.fromJson(result.get("data"), AppUpdateInfo.class);
                            
                            // An update is only offered when the server's versionCode is strictly
                            // greater; an equal version is treated as up to date.
                            if (isUpdateRequired()) {
                                showUpdateDialog();
                            } else if (showToastIfNoUpdate) {
                                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (showToastIfNoUpdate) {
                                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Uses the server's message when present, else a fixed text; like every
                        // failure path here, it stays silent unless the caller asked for feedback.
                        String message = result.has("message") ? result.get("message").getAsString() : "检查更新失败";
                        if (showToastIfNoUpdate) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (showToastIfNoUpdate) {
                        Toast.makeText(context, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (showToastIfNoUpdate) {
                    Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                // Logged even for silent checks, so background failures still leave a trace.
                Log.e(TAG, "检查更新失败", t);
            }
        });
    }
    
    /**
     * 检查是否需要更新
     */
    private boolean isUpdateRequired() {
        // Covers a call made before any response has set updateInfo.
        if (updateInfo == null) return false;
        
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            
            int currentVersionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode exists from API 28 on; the int cast keeps only the low 32
                // bits, which is the plain versionCode when no major part is set.
                currentVersionCode = (int) packageInfo.getLongVersionCode();
            } else {
                currentVersionCode = packageInfo.versionCode;
            }
            
            // Example: server 42 against installed 41 gives true; server 41 gives false.
            return updateInfo.getVersionCode() > currentVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取应用版本失败", e);
            return false;
        }
    }
    
    /**
     * 显示更新对话框
     */
    private void showUpdateDialog() {
        if (updateInfo == null) return;
        
        String releaseNotes = updateInfo.getReleaseNotes();
        if (TextUtils.isEmpty(releaseNotes)) {
            // Fallback text so an empty or null release note still shows a message.
            releaseNotes = "有新版本可用";
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本：" + updateInfo.getVersionName());
        builder.setMessage(releaseNotes);
        
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            // The dialog closes itself on the click before the download starts.
            startDownload();
        });
        
        // A forced update gets no dismiss button, and the two lines after create() also block the
        // back key and outside taps, so the only way out is to update.
        if (!updateInfo.isForceUpdate()) {
            builder.setNegativeButton("稍后再说", null);
        }
        
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!updateInfo.isForceUpdate());
        dialog.setCanceledOnTouchOutside(!updateInfo.isForceUpdate());
        dialog.show();
    }
    
    /**
     * 开始下载
     */
    private void startDownload() {
        if (updateInfo == null || TextUtils.isEmpty(updateInfo.getDownloadUrl())) {
            // Guards Uri.parse and the request against a missing URL before any dialog or receiver
            // is set up.
            Toast.makeText(context, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示进度对话框
        showProgressDialog();
        
        // 注册下载状态监听
        registerDownloadReceiver();
        
        // 创建下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateInfo.getDownloadUrl()));
        // Title and description appear in the system download notification.
        request.setTitle(context.getString(R.string.app_name) + " 更新");
        request.setDescription("正在下载 " + updateInfo.getVersionName());
        
        // 设置下载路径
        request.setDestinationUri(Uri.fromFile(new File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "belrelin_caiwang_" + updateInfo.getVersionName() + ".apk")));
        
        // 设置网络类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                                       DownloadManager.Request.NETWORK_MOBILE);
        
        // 在通知栏显示下载进度
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        
        // 开始下载
        downloadId = downloadManager.enqueue(request);
        // Set before the thread starts so the polling loop does not exit on its first check.
        downloading = true;
        
        // 定时更新进度
        new Thread(this::updateProgress).start();
    }
    
    /**
     * 显示进度对话框
     */
    private void showProgressDialog() {
        // Inflated without a parent because the dialog supplies its own container via setView.
        View progressView = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null);
        progressBar = progressView.findViewById(R.id.progressBar);
        tvProgress = progressView.findViewById(R.id.tvProgress);
        Button btnCancel = progressView.findViewById(R.id.btnCancel);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("正在更新");
        builder.setView(progressView);
        // Forced updates also block the back key, which matches the cancel button being hidden
        // below.
        builder.setCancelable(!updateInfo.isForceUpdate());
        
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        
        btnCancel.setOnClickListener(v -> {
            // Repeats the force check even though the button is hidden for forced updates.
            if (!updateInfo.isForceUpdate()) {
                // Removing the download stops it; clearing the flag ends the polling loop at its
                // next check.
                downloadManager.remove(downloadId);
                downloading = false;
                progressDialog.dismiss();
                Toast.makeText(context, "下载已取消", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "此更新不能取消", Toast.LENGTH_SHORT).show();
            }
        });
        
        if (updateInfo.isForceUpdate()) {
            btnCancel.setVisibility(View.GONE);
        }
        
        progressDialog.show();
    }
    
    /**
     * 更新下载进度
     */
    private void updateProgress() {
        // Each pass re-queries the current download by ID, then sleeps 500 ms; the loop ends when
        // the flag drops, on success, or on interrupt.
        while (downloading) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            
            try {
                Cursor cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    
                    // 根据下载状态处理
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 下载完成，停止进度更新
                        Log.d(TAG, "进度更新线程检测到下载完成");
                        // The polling thread and DownloadStatusReceiver can both detect
                        // completion. Whichever clears the flag first on the UI thread installs;
                        // the other one skips.
                        ((Activity)context).runOnUiThread(() -> {
                            // The flag is tested and cleared on the UI thread, where the receiver
                            // also runs, so the two checks cannot interleave and only one of them
                            // installs.
                            if (downloading) {
                                downloading = false;
                                installApk(downloadId);
                            }
                        });
                        // Closed here because the break skips the close at the end of the block.
                        cursor.close();
                        break;
                    }
                    
                    int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    
                    // Total size is not positive until the server reports a length, so the bar
                    // stays untouched until then.
                    if (totalBytes > 0) {
                        // Multiplying by 100L avoids int overflow. Example: 5,242,880 of
                        // 20,971,520 bytes gives 25, shown as "5.0 MB / 20.0 MB (25%)".
                        final int progress = (int) ((downloadedBytes * 100L) / totalBytes);
                        final String progressText = String.format("%.1f MB / %.1f MB (%d%%)",
                            downloadedBytes / 1024.0 / 1024.0,
                            totalBytes / 1024.0 / 1024.0,
                            progress);
                        
                        ((Activity)context).runOnUiThread(() -> {
                            if (progressBar != null) {
                                progressBar.setProgress(progress);
                            }
                            if (tvProgress != null) {
                                tvProgress.setText(progressText);
                            }
                        });
                    }
                    
                    cursor.close();
                }
            } catch (Exception e) {
                // A failed query is only logged; the loop keeps running and retries on the next
                // pass.
                Log.e(TAG, "获取下载进度失败", e);
            }
            
            try {
                Thread.sleep(500); // 每500毫秒更新一次
            } catch (InterruptedException e) {
                // Restores the interrupt status before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * 注册下载完成广播接收器
     */
    private void registerDownloadReceiver() {
        // The null check makes repeated downloads reuse one registration instead of adding
        // receivers.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadStatusReceiver();
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            
            // Android 14 (API 34) 及以上版本需要指定 RECEIVER_NOT_EXPORTED 或 RECEIVER_EXPORTED
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14
                context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                Log.d(TAG, "注册下载接收器 - Android 14+ 使用 RECEIVER_NOT_EXPORTED");
            } else {
                context.registerReceiver(downloadReceiver, filter);
                Log.d(TAG, "注册下载接收器 - 旧版本Android");
            }
        }
    }
    
    /**
     * 取消注册下载广播接收器
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
                // Cleared only after a successful unregister, so a failed attempt can be retried.
                downloadReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "取消注册下载接收器失败", e);
            }
        }
    }
    
    /**
     * 下载完成接收器
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "收到广播: " + intent.getAction());
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.d(TAG, "下载完成，接收到的ID: " + receivedId + ", 期望的ID: " + downloadId);
                // Completions of other download IDs, such as an earlier cancelled request, are
                // ignored.
                if (downloadId == receivedId) {
                    // The polling thread already claimed the install when the flag is false.
                    if (!downloading) return;
                    Log.d(TAG, "ID匹配，开始安装");
                    downloading = false; // 停止进度监控
                    installApk(downloadId);
                } else {
                    Log.w(TAG, "ID不匹配，忽略此广播");
                }
            }
        }
    }
    
    /**
     * 安装APK
     */
    private void installApk(long downloadId) {
        Log.d(TAG, "开始安装APK，下载ID: " + downloadId);
        
        // Status is queried again here so both callers get the same checks.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        
        if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            Log.d(TAG, "下载状态: " + status);
            
            // Any status other than success closes the progress dialog and reports failure instead
            // of installing.
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Log.d(TAG, "下载文件URI: " + localUri);
                
                if (localUri != null) {
                    File apkFile = null;
                    
                    // 解析不同类型的URI
                    if (localUri.startsWith("file:")) {
                        apkFile = new File(Uri.parse(localUri).getPath());
                        Log.d(TAG, "从file: URI解析路径: " + apkFile.getAbsolutePath());
                    } else if (localUri.startsWith("content:")) {
                        // content URI需要特殊处理
                        try {
                            Uri contentUri = Uri.parse(localUri);
                            String path = contentUri.getPath();
                            if (path != null) {
                                apkFile = new File(path);
                                Log.d(TAG, "从content: URI解析路径: " + apkFile.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "解析content URI失败", e);
                        }
                    } else {
                        // 尝试直接作为文件路径
                        apkFile = new File(localUri);
                        Log.d(TAG, "直接使用路径: " + apkFile.getAbsolutePath());
                    }
                    
                    if (apkFile != null) {
                        Log.d(TAG, "解析后的文件路径: " + apkFile.getAbsolutePath());
                        Log.d(TAG, "文件是否存在: " + apkFile.exists());
                        Log.d(TAG, "文件大小: " + apkFile.length());
                        
                        if (apkFile.exists()) {
                            // openApkFile verifies the archive again before launching the
                            // installer.
                            openApkFile(apkFile);
                        } else {
                            Log.e(TAG, "安装文件不存在: " + apkFile.getAbsolutePath());
                            
                            // 在下载目录中搜索APK文件
                            searchForDownloadedFile(downloadId);
                        }
                    } else {
                        Log.e(TAG, "无法解析文件路径");
                        Toast.makeText(context, "无法解析文件路径", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "下载文件URI为空");
                    Toast.makeText(context, "下载文件路径无效", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "下载失败，状态码: " + status);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
            }
            // Reached from every branch inside, so the cursor is closed on success and on failure.
            cursor.close();
        } else {
            Log.e(TAG, "无法查询下载信息");
            Toast.makeText(context, "无法获取下载信息", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 搜索下载的文件
     */
    private void searchForDownloadedFile(long downloadId) {
        Log.d(TAG, "开始搜索下载的文件");
        
        // 在应用私有下载目录中搜索
        try {
            // The app's own directory accepts any .apk that passes the package check, while the
            // public one also requires the name prefix; the first match in listFiles order is
            // opened.
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir != null && downloadDir.exists()) {
                File[] files = downloadDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(".apk") && isOwnPackageArchive(file)) {
                            Log.d(TAG, "找到APK文件: " + file.getAbsolutePath());
                            openApkFile(file);
                            return;
                        }
                    }
                }
            }
            
            // 在公共下载目录中搜索
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (publicDir != null && publicDir.exists()) {
                File[] files = publicDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(".apk") && file.getName().contains("belrelin_caiwang")
                                && isOwnPackageArchive(file)) {
                            Log.d(TAG, "在外部下载目录找到APK文件: " + file.getAbsolutePath());
                            openApkFile(file);
                            return;
                        }
                    }
                }
            }
            
            Log.e(TAG, "未找到下载的APK文件");
            // Shown when neither directory holds a matching APK.
            Toast.makeText(context, "未找到下载的APK文件，请手动安装", Toast.LENGTH_LONG).show();
            
        } catch (Exception e) {
            Log.e(TAG, "搜索下载文件时出错", e);
            Toast.makeText(context, "搜索文件失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openApkFile(File apkFile) {
        Log.d(TAG, "准备安装APK文件: " + apkFile.getAbsolutePath());
        
        // 关闭进度对话框
        if (progressDialog != null && progressDialog.isShowing()) {
            // Closed before verification, so the dialog also disappears when the check fails.
            progressDialog.dismiss();
        }
        
        // Callers coming straight from the download path have not checked the file yet, so the
        // package name and signatures are verified here.
        if (!isOwnPackageArchive(apkFile)) {
            Log.e(TAG, "安装包校验失败: " + apkFile.getAbsolutePath());
            Toast.makeText(context, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 创建安装Intent
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows starting from any context; the read grant lets the installer open the
        // content URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        Uri fileUri;
        try {
            // 使用FileProvider获取内容URI
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
            i.setDataAndType(fileUri, "application/vnd.android.package-archive");
            Log.d(TAG, "使用FileProvider URI: " + fileUri.toString());
        } catch (Exception e) {
            Log.e(TAG, "FileProvider获取URI失败", e);
            Toast.makeText(context, "文件访问失败", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            context.startActivity(i);
            Log.d(TAG, "成功启动安装Activity");
        } catch (Exception e) {
            Log.e(TAG, "打开APK文件失败", e);
            Toast.makeText(context, "安装失败，请手动安装", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 检查APK的包名和签名是否与当前应用一致
     */
    private boolean isOwnPackageArchive(File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            // Rejects a file that cannot be parsed, belongs to another package, or carries no
            // signatures.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)
                    || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so both
            // counts and contents must match; any exception above yields false.
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (Exception e) {
            Log.e(TAG, "读取APK签名失败", e);
            return false;
        }
    }
}
