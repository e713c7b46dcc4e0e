package com.belrelin.caiwang.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.dialog.ThemedDialog;
import com.belrelin.caiwang.dialog.ThemedDialogBuilder;
import com.belrelin.caiwang.model.ScreenRecorder;
import com.belrelin.caiwang.service.ScreenRecordingService;
import com.belrelin.caiwang.utils.ImagePermissionUtils;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.CustomFrameLayout;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.GridLayerView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.RecordingStatusView;
import com.belrelin.caiwang.view.TextLayerView;
import java.util.List;
import java.util.Map;

/**
 * Hosts a stack of four layers (grid, drawing, numbers, text) inside frameLayout; saving renders
 * those layers in that same order into one bitmap, so the grid stays underneath every other layer.
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {
    private CustomFrameLayout frameLayout;
    private String lotteryType;

    // 绘图图层
    private DrawingView drawingView;
    private GridLayerView gridLayerView;
    private NumberLayerView numberLayerView;
    private TextLayerView textLayerView;

    // 权限请求启动器
    private androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;
    
    // 录制相关变量
    private ScreenRecorder screenRecorder;
    private boolean isRecording = false;
    private RecordingStatusView recordingStatusView;
    private ImageButton btnRecord;
    
    // 录制计时器相关变量
    private Handler recordingTimeHandler;
    private Runnable recordingTimeRunnable;

    /**
     * Saves the band from calculateStartY() down to the grid's bottom edge as a PNG in
     * DCIM/BelreLinCaiWang/images, then calls saveDrawing() only if no exception came first. The two
     * early returns (insert failed, mkdirs failed) skip saveDrawing as well.
     */
    private void saveAsImage() {
        try {
            // 创建图片文件名
            String fileName = getNormalizedLotteryType(lotteryType) + "_" + 
                new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(new java.util.Date()) + ".png";

            // 计算有图像内容的区域
            int startY = calculateStartY();
            int endY = gridLayerView.getMeasuredHeight();
            // height must be positive for Bitmap.createBitmap; if startY is at or below the grid's
            // measured height, createBitmap throws and the catch at the end reports the failure.
            int height = endY - startY;

            // 记录保存区域信息
            Log.d("DrawingRulesEditActivity", "保存图片区域: startY=" + startY + ",, height=" + height);

            // On API 29 and above the file goes through MediaStore with RELATIVE_PATH; below that
            // it is written straight to the public DCIM folder and then handed to the media
            // scanner.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10及以上版本使用MediaStore API
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, 
                          android.os.Environment.DIRECTORY_DCIM + "/BelreLinCaiWang/images");
                
                android.net.Uri imageUri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (imageUri == null) {
                    Toast.makeText(this, "创建图片文件失败", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 创建带有网格线的Bitmap，只包含有内容的区域
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    frameLayout.getWidth(), height, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                
                // 平移画布以只显示有内容的区域
                canvas.save();
                // The bitmap begins at startY, so shifting up by startY puts grid row y=startY at
                // bitmap row 0. Example: startY=800 and height=600 captures the grid band
                // 800..1400.
                canvas.translate(0, -startY);
                
                // 计算当前显示的行范围
                int startRow = startY / (int)gridLayerView.getCellHeight();
                int endRow = endY / (int)gridLayerView.getCellHeight();
                
                // 更新所有图层的内部绘制区域，确保与界面显示一致
                gridLayerView.onScrollChanged(startRow, endRow);
                drawingView.onScrollChanged(startRow, endRow);
                numberLayerView.onScrollChanged(startRow, endRow);
                textLayerView.onScrollChanged(startRow, endRow);
                
                // 先绘制网格，再绘制内容
                gridLayerView.draw(canvas);
                drawingView.draw(canvas);
                numberLayerView.draw(canvas);
                textLayerView.draw(canvas);
                canvas.restore();

                // 保存Bitmap到MediaStore
                java.io.OutputStream outputStream = getContentResolver().openOutputStream(imageUri);
                // If openOutputStream returns null, the entry inserted above remains without image
                // data and no message is shown, but saveDrawing() still runs.
                if (outputStream != null) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream);
                    // The stream is only closed here; an exception from compress skips close and
                    // goes straight to the catch.
                    outputStream.close();
                    Toast.makeText(this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                    Log.d("DrawingRulesEditActivity", "图片已保存到相册: " + imageUri);
                }
            } else {
                // Android 10以下版本使用传统File API
                java.io.File imagesDir = new java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DCIM), "BelreLinCaiWang/images");
                
                if (!imagesDir.exists()) {
                    boolean created = imagesDir.mkdirs();
                    if (!created) {
                        Toast.makeText(this, "无法创建目录，请检查存储权限", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                java.io.File imageFile = new java.io.File(imagesDir, fileName);

                // 创建带有网格线的Bitmap，只包含有内容的区域
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    frameLayout.getWidth(), height, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                
                // 平移画布以只显示有内容的区域
                canvas.save();
                canvas.translate(0, -startY);
                
                // 计算当前显示的行范围
                int startRow = startY / (int)gridLayerView.getCellHeight();
                int endRow = endY / (int)gridLayerView.getCellHeight();
                
                // 更新所有图层的内部绘制区域，确保与界面显示一致
                gridLayerView.onScrollChanged(startRow, endRow);
                drawingView.onScrollChanged(startRow, endRow);
                numberLayerView.onScrollChanged(startRow, endRow);
                textLayerView.onScrollChanged(startRow, endRow);
                
                // 先绘制网格，再绘制内容
                gridLayerView.draw(canvas);
                drawingView.draw(canvas);
                numberLayerView.draw(canvas);
                textLayerView.draw(canvas);
                canvas.restore();

                // 保存Bitmap到文件
                java.io.FileOutputStream outputStream = new java.io.FileOutputStream(imageFile);
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();

                // 通知系统媒体扫描器添加图片到相册
                android.media.MediaScannerConnection.scanFile(
                    this,
                    new String[]{imageFile.getAbsolutePath()},
                    null,
                    (path, uri) -> Log.i("DrawingRulesEditActivity", "图片已添加到媒体库: " + uri)
                );

                Toast.makeText(this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                Log.d("DrawingRulesEditActivity", "图片已保存到: " + imageFile.getAbsolutePath());
            }

            // 保存绘制记录
            saveDrawing();
        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "保存图片失败", e);
            Toast.makeText(this, "保存图片失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 计算有效内容的起始Y坐标
     * @return 起始Y坐标
     */
    private int calculateStartY() {
        // 获取网格高度
        float cellHeight = gridLayerView.getCellHeight();
        // Fixed capture depth used when nothing is drawn above it: the bottom 20 rows of the grid.
        int visibleRows = 20; // 默认显示20行
        
        // 计算默认的起始Y坐标（如果没有内容，则显示最后20行）
        int defaultStartY = gridLayerView.getMeasuredHeight() - (int)(visibleRows * cellHeight);
        
        // 获取DrawingView中最上面的一笔绘图的Y坐标
        int topDrawingY = getMinYFromDrawingPaths();
        
        // 如果DrawingView中有绘图内容，并且其最上面的一笔在默认起始点之上
        // 则使用DrawingView中最上面一笔的Y坐标作为起始点
        if (topDrawingY != -1 && topDrawingY <= defaultStartY) {
            return topDrawingY;
        }
        
        return defaultStartY;
    }

    /**
     * 从DrawingView的绘制路径中获取最上面的一笔的Y坐标
     * @return 最上面的一笔的Y坐标，如果没有绘制内容则返回-1
     */
    private int getMinYFromDrawingPaths() {
        // 使用成员变量 drawingView，而不是重新查找
        if (drawingView == null) {
            return -1;
        }
        
        // 获取DrawingView中的所有绘制点
        List<Map<String, Float>> allPoints = drawingView.getAllPoints();
        
        if (allPoints.isEmpty()) {
            return -1;
        }
        
        float minY = Float.MAX_VALUE;
        float minX = 0;

        for (Map<String, Float> point : allPoints) {
            // Every point map must have "y" and "x" entries; a missing key causes a
            // NullPointerException when the value is unboxed.
            float y = point.get("y");
            if (y < minY) {
                minY = y;
                // x is recorded only together with a new minimum y, so the cell lookup uses the
                // same point. When two points tie on y, the first one wins.
                minX = point.get("x");
            }
        }
        
        // 将Y坐标转换为对应的单元格Y坐标
        GridLayerView.GridCell cell = gridLayerView.getCellAt(minX, minY);
        if (cell != null) {
            return (int) cell.getY();
        }
        
        // 如果没找到对应的单元格，则直接返回minY
        return (int) minY;
    }

    /**
     * 初始化权限请求启动器
     */
    private void initPermissionLauncher() {
        // The granted callback only logs a message; saving is not started again after a grant.
        permissionLauncher = ImagePermissionUtils.createPermissionLauncher(
            this,
            // 权限授予回调
            () -> {
                Log.d("DrawingRulesEditActivity", "存储权限已授予");
            },
            // 权限拒绝回调
            () -> {
                Toast.makeText(this, "需要存储权限才能保存图片到相册", Toast.LENGTH_LONG).show();
                
                // 检查是否所有权限都被永久拒绝
                String[] permissions = ImagePermissionUtils.getRequiredPermissions();
                
                for (String permission : permissions) {
                    // If any permission can still show a rationale, the user has not chosen "don't
                    // ask again", so the first dialog is shown and the loop stops there. Only when
                    // every permission returns false does the "permanently denied" dialog appear.
                    if (shouldShowRequestPermissionRationale(permission)) {
                        // 没有设置"不再询问"，引导用户到应用设置页面
                        ImagePermissionUtils.showPermissionDialog(this, 
                            "需要存储权限才能保存图片到相册，请在设置中开启此权限。", null);
                        return;
                    }
                }
                
                // 所有权限都被永久拒绝
                ImagePermissionUtils.showPermissionDialog(this,
                    "您已禁用存储权限，需要在设置中手动开启此权限才能保存图片到相册。", null);
            }
        );
    }
    
    /**
     * 设置屏幕录制器
     */
    private void setupScreenRecorder() {
        // The listener hops to the UI thread because isRecording and the button views are touched
        // only there.
        screenRecorder = new ScreenRecorder(this);
        screenRecorder.setRecordingStatusListener(new ScreenRecorder.RecordingStatusListener() {
            @Override
            public void onRecordingStarted() {
                runOnUiThread(() -> {
                    isRecording = true;
                    updateRecordingUI();
                });
            }

            @Override
            public void onRecordingStopped(String outputPath) {
                runOnUiThread(() -> {
                    isRecording = false;
                    updateRecordingUI();
                    if (outputPath != null) {
                        Toast.makeText(DrawingRulesEditActivity.this, 
                            getString(R.string.record_saved) + ": " + outputPath, 
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    
    /**
     * 显示录制选项对话框
     */
    private void showRecordingOptionsDialog() {
        Log.d("DrawingRulesEditActivity", "显示录制选项对话框");
        
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle(getString(R.string.record));
        
        // 创建选项列表
        String[] options = new String[] {
            getString(R.string.record_with_audio),
            getString(R.string.record_without_audio)
        };
        
        // 创建ListView
        ListView listView = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(ThemeManager.getTextColor(DrawingRulesEditActivity.this));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setDivider(null); // 移除分隔线
        builder.setView(listView);
        
        final ThemedDialog dialog = builder.create();
        
        // 为 ListView 设置点击监听器
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the "with audio" item, matching the order of the options array.
            boolean withAudio = (position == 0);
            Log.d("DrawingRulesEditActivity", "用户选择: " + (withAudio ? "包含音频" : "不包含音频"));
            
            // Request code 1002 is for the microphone and 1003 for storage. In both cases
            // recording does not start from this tap, and the dialog is closed anyway.
            if (withAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 需要请求麦克风权限
                Log.d("DrawingRulesEditActivity", "请求麦克风权限");
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
            } else {
                // 检查存储权限
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 需要请求存储权限
                    Log.d("DrawingRulesEditActivity", "请求存储权限");
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                } else {
                    // 开始录制
                    Log.d("DrawingRulesEditActivity", "开始屏幕录制");
                    startScreenRecording(withAudio);
                }
            }
            
            // Runs on every path, so the dialog also closes when a permission request is made
            // instead of starting recording.
            dialog.dismiss();
        });
        
        // 设置对话框
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog1, which) -> {
            Log.d("DrawingRulesEditActivity", "用户取消录制");
        });
        
        dialog.show();
    }
    
    /**
     * 开始屏幕录制
     * @param withAudio 是否包含音频
     */
    private void startScreenRecording(boolean withAudio) {
        Log.d("DrawingRulesEditActivity", "开始屏幕录制，withAudio=" + withAudio);
        // 保存录音选项，在onActivityResult中使用
        getIntent().putExtra("with_audio", withAudio);
        
        // 请求屏幕捕获权限
        screenRecorder.requestScreenCapturePermission(withAudio);
    }
    
    /**
     * 停止屏幕录制
     */
    private void stopScreenRecording() {
        // Does nothing unless the recorder reports an active recording, so calling it again is
        // harmless. The service is stopped after the recorder so the recording can finish first.
        if (screenRecorder != null && screenRecorder.isRecording()) {
            screenRecorder.stopRecording();
            
            // 停止录制服务
            try {
                Intent stopServiceIntent = new Intent(this, ScreenRecordingService.class);
                stopService(stopServiceIntent);
                Log.d("DrawingRulesEditActivity", "录制服务已停止");
            } catch (Exception e) {
                Log.e("DrawingRulesEditActivity", "停止录制服务失败", e);
            }
        }
    }
    
    /**
     * 更新录制UI状态
     */
    private void updateRecordingUI() {
        Log.d("DrawingRulesEditActivity", "更新录制UI，isRecording=" + isRecording);
        
        // 查找录制按钮的文本视图
        TextView btnRecordText = null;
        if (btnRecord != null && btnRecord.getParent() != null && btnRecord.getParent() instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) btnRecord.getParent();
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof TextView) {
                    btnRecordText = (TextView) child;
                    break;
                }
            }
        }
        
        // 获取主题深色版本用于图标着色
        int darkerPrimaryColor = getDarkerColor(ThemeManager.getPrimaryColor(this), 0.8f);
        
        if (isRecording) {
            // 更新录制按钮状态为深色
            if (btnRecord != null) {
                Log.d("DrawingRulesEditActivity", "设置录制中图标");
                // 设置记录中的图标
                btnRecord.setImageResource(R.drawable.ic_recording);
                // 应用深色主题色进行着色
                btnRecord.setColorFilter(darkerPrimaryColor);
                // 重新绘制以确保图标颜色刷新
                btnRecord.invalidate();
            } else {
                Log.e("DrawingRulesEditActivity", "录制按钮为空");
            }
            
            // 隐藏默认的录制状态视图
            if (recordingStatusView != null) {
                recordingStatusView.setVisibility(View.GONE);
            }
            
            // 更新录制按钮文本为秒数
            if (btnRecordText != null) {
                Log.d("DrawingRulesEditActivity", "更新录制按钮文本为秒数");
                // 设置文本颜色为白色
                btnRecordText.setTextColor(Color.WHITE);
                final TextView finalBtnRecordText = btnRecordText;
                // 记录开始录制的时间戳
                final long startTime = System.currentTimeMillis();
                
                // 清除可能存在的旧计时器
                if (recordingTimeHandler != null) {
                    // Removes any pending tick before a new Runnable replaces the reference, so
                    // two timers never run at once.
                    recordingTimeHandler.removeCallbacks(recordingTimeRunnable);
                } else {
                    recordingTimeHandler = new Handler();
                }
                
                // 创建新的计时器
                recordingTimeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The tick stops rescheduling itself once isRecording becomes false, even
                        // if removeCallbacks was never reached.
                        if (isRecording) {
                            // 计算已经录制的秒数
                            int seconds = (int)((System.currentTimeMillis() - startTime) / 1000);
                            // 更新按钮文本
                            finalBtnRecordText.setText(seconds + "s");
                            // 每秒更新一次
                            recordingTimeHandler.postDelayed(this, 1000);
                        }
                    }
                };
                
                // 立即执行一次
                recordingTimeHandler.post(recordingTimeRunnable);
            } else {
                Log.e("DrawingRulesEditActivity", "录制按钮文本视图为空");
            }
        } else {
            // 更新录制按钮状态为常规样式
            if (btnRecord != null) {
                Log.d("DrawingRulesEditActivity", "设置未录制图标");
                // 设置未记录的图标
                btnRecord.setImageResource(R.drawable.ic_record);
                // 应用深色主题色进行着色
                btnRecord.setColorFilter(darkerPrimaryColor);
                // 重新绘制以确保图标颜色刷新
                btnRecord.invalidate();
            } else {
                Log.e("DrawingRulesEditActivity", "录制按钮为空");
            }
            
            // 隐藏默认的录制状态视图
            if (recordingStatusView != null) {
                recordingStatusView.setVisibility(View.GONE);
            }
            
            // 恢复录制按钮文本
            if (btnRecordText != null) {
                Log.d("DrawingRulesEditActivity", "恢复录制按钮文本");
                btnRecordText.setText(R.string.record);
                // 设置文本颜色为白色
                btnRecordText.setTextColor(Color.WHITE);
            } else {
                Log.e("DrawingRulesEditActivity", "录制按钮文本视图为空");
            }
            
            // 清除计时器
            if (recordingTimeHandler != null) {
                recordingTimeHandler.removeCallbacks(recordingTimeRunnable);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DrawingRulesEditActivity", "收到Activity结果: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + (data != null ? "非空" : "空"));
        
        // 1000 is the request code handled here for the screen-capture consent result; any other
        // code is ignored.
        if (requestCode == 1000) { // 屏幕录制权限请求
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                Log.d("DrawingRulesEditActivity", "用户授予了屏幕录制权限");
                try {
                    // 获取保存的录音选项
                    boolean withAudio = getIntent().getBooleanExtra("with_audio", false);
                    
                    // 启动前台服务
                    Intent serviceIntent = new Intent(this, ScreenRecordingService.class);
                    serviceIntent.setAction("START_RECORDING");
                    // From API 26 a service that records the screen has to be started as a
                    // foreground service.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    
                    // 重新创建录制器并设置监听器
                    screenRecorder = new ScreenRecorder(this);
                    screenRecorder.setRecordingStatusListener(new ScreenRecorder.RecordingStatusListener() {
                        @Override
                        public void onRecordingStarted() {
                            runOnUiThread(() -> {
                                isRecording = true;
                                updateRecordingUI();
                            });
                        }
                        
                        @Override
                        public void onRecordingStopped(String outputPath) {
                            runOnUiThread(() -> {
                                isRecording = false;
                                updateRecordingUI();
                                if (outputPath != null) {
                                    Toast.makeText(DrawingRulesEditActivity.this, 
                                        getString(R.string.record_saved) + ": " + outputPath, 
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    
                    // 延迟500毫秒再开始录制
                    new Handler().postDelayed(() -> {
                        // 直接调用ScreenRecorder的startRecordingDirect方法
                        boolean started = screenRecorder.startRecordingDirect(resultCode, data, withAudio);
                        
                        if (started) {
                            // 立即设置UI状态
                            isRecording = true;
                            updateRecordingUI();
                        } else {
                            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
                        }
                    }, 500);
                } catch (Exception e) {
                    Log.e("DrawingRulesEditActivity", "处理录制权限时出错", e);
                    Toast.makeText(this, "录制失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d("DrawingRulesEditActivity", "用户拒绝了屏幕录制权限或数据为空");
                Toast.makeText(this, R.string.screen_record_permission_required, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
