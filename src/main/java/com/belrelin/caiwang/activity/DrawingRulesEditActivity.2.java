package com.belrelin.caiwang.activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.UndoManager;
import com.belrelin.caiwang.utils.DialogBuilder;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.CustomFrameLayout;
import com.belrelin.caiwang.view.CustomNestedScrollView;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.EventLayerView;
import com.belrelin.caiwang.view.GridLayerView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 画规编辑Activity
 * 用于编辑和保存彩票画规
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {
    // 彩票类型
    private String lotteryType;

    // 当前绘制模式
    private int currentDrawMode;

    private GridLayerView gridLayerView;
    private NumberLayerView numberLayerView;
    private DrawingView drawingView;
    private EventLayerView eventLayerView;
    private TextLayerView textLayerView;

    private UndoManager undoManager;
    private PenManager penManager;

    private ConstraintLayout rootLayout;
    private ImageButton btnDrawingTools;
    private ImageView currentColorIndicator;
    private ImageButton btnTextTool;
    private ImageButton btnToolbox;
    private LinearLayout btnLotteryBallContainer;
    private FrameLayout colorPickerContainer;
    private CustomFrameLayout frameLayout;
    private CustomNestedScrollView numberGridScrollView;

    // 画笔当前颜色
    private int currentColor;

    // 是否锁定
    private boolean isLocked;

    // 是否有未保存的修改
    private boolean hasUnsavedChanges;

    // 屏幕超时管理
    private Handler screenTimeoutHandler;
    private Runnable screenTimeoutRunnable;

    // 记录上次触摸的X坐标
    private float lastTouchX;

    // 是否正在录制
    private boolean isRecording;

    /**
     * 设置绘图工具
     */
    private void setupDrawingTools() {
        // 单击模式
        drawingView.setDrawMode(0);
        currentDrawMode = 0;

        // 获取彩票主题色
        int themeColor = ThemeManager.getPrimaryColor(this);

        // 设置涂鸦按钮点击事件
        btnDrawingTools.setOnClickListener(v -> {
            showDrawingToolsDialog();
        });
        // 设置按钮图标颜色
        btnDrawingTools.setColorFilter(Color.WHITE);

        // 设置颜色选择器点击事件
        colorPickerContainer.setOnClickListener(v -> {
            showColorSizePickerDialog();
        });

        btnTextTool.setOnClickListener(v -> {
            showTextEditorDialog();
        });
        // 设置文字工具按钮图标颜色
        btnTextTool.setColorFilter(Color.WHITE);

        btnToolbox.setOnClickListener(v -> {
            showDrawingToolbox();
        });
        // 设置工具箱按钮图标颜色
        btnToolbox.setColorFilter(Color.WHITE);

        // 设置彩球按钮点击事件
        btnLotteryBallContainer.setOnClickListener(v -> {
            showLotteryBallDialog();
        });

        // 设置按钮背景色
        GradientDrawable drawingToolsBg = new GradientDrawable();
        drawingToolsBg.setShape(GradientDrawable.OVAL);
        drawingToolsBg.setColor(themeColor);
        drawingToolsBg.setStroke(2, Color.parseColor("#20000000"));
        btnDrawingTools.setBackground(drawingToolsBg);

        GradientDrawable colorPickerBg = new GradientDrawable();
        colorPickerBg.setShape(GradientDrawable.OVAL);
        colorPickerBg.setColor(themeColor);
        colorPickerBg.setStroke(2, Color.parseColor("#20000000"));
        colorPickerContainer.setBackground(colorPickerBg);

        GradientDrawable textToolBg = new GradientDrawable();
        textToolBg.setShape(GradientDrawable.OVAL);
        textToolBg.setColor(themeColor);
        textToolBg.setStroke(2, Color.parseColor("#20000000"));
        btnTextTool.setBackground(textToolBg);

        GradientDrawable toolboxBg = new GradientDrawable();
        toolboxBg.setShape(GradientDrawable.OVAL);
        toolboxBg.setColor(themeColor);
        toolboxBg.setStroke(2, Color.parseColor("#20000000"));
        btnToolbox.setBackground(toolboxBg);

        GradientDrawable lotteryBallBg = new GradientDrawable();
        lotteryBallBg.setShape(GradientDrawable.OVAL);
        lotteryBallBg.setColor(themeColor);
        lotteryBallBg.setStroke(2, Color.parseColor("#20000000"));
        btnLotteryBallContainer.setBackground(lotteryBallBg);

        // 设置彩球容器内文字颜色
        for (int i = 0; i < btnLotteryBallContainer.getChildCount(); i++) {
            View child = btnLotteryBallContainer.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(Color.WHITE);
            }
        }

        // 设置DrawingView在最上层
        drawingView.bringToFront();
        drawingView.setElevation(10f);

        // 初始化画笔设置 - 使用PenManager
        currentColor = penManager.getPenColor();
        float penSize = penManager.getPenSize();

        drawingView.setColor(currentColor);
        drawingView.setStrokeWidth(penSize);

        updateColorIndicator(currentColor);

        // 更新圆球图标以反映当前模式
        btnDrawingTools.setImageResource(R.drawable.ic_smart_pen);

        if (numberLayerView != null) {
            // The loop below colours indices 0 to 9, and index -2 is coloured separately; all of
            // them take the current pen colour.
            numberLayerView.setBallColor(-2, currentColor);
            for (int i = 0; i < 10; i++) {
                numberLayerView.setBallColor(i, currentColor);
            }
            numberLayerView.invalidate();
        }

        Log.d("DrawingRulesEditActivity", "绘图工具初始化完成");
    }



    /**
     * 保存画图数据到JSON文件
     */
    private void saveDrawing() {
        try {
            // 标准化彩票类型
            String normalizedLotteryType = getNormalizedLotteryType(lotteryType);

            // 创建保存目录
            File saveDir = new File(getExternalFilesDir(null), "drawings");
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // 创建文件
            String fileName = normalizedLotteryType + ".json";
            // Each lottery type has exactly one file, so every save overwrites the previous one
            // for that type.
            File file = new File(saveDir, fileName);

            JSONObject jsonData = new JSONObject();
            jsonData.put("lotteryType", normalizedLotteryType);

            // The save time is a local-time string such as "20240105_143000". Loading doesn't read
            // it; expiry depends on the file's modification time instead.
            String saveTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            jsonData.put("saveTime", saveTime);

            JSONArray paths = drawingView.getPathsAsJson();
            jsonData.put("paths", paths);
            Log.d("DrawingRulesEditActivity", "保存绘图路径数量: " + paths.length());

            // The key names here must match the ones loadLatestSave checks: paths, balls,
            // textLayer and undoManager.
            jsonData.put("balls", numberLayerView.getBallsAsJson());

            jsonData.put("textLayer", textLayerView.getTextAsJson());

            jsonData.put("undoManager", undoManager.getHistoryAsJson());


            // 写入文件
            FileWriter writer = new FileWriter(file);
            writer.write(jsonData.toString());
            writer.close();

            hasUnsavedChanges = false;

            Log.d("DrawingRulesEditActivity", "画规已保存到: " + file.getAbsolutePath() + ", JSON大小: " + jsonData.toString().length() + " 字节");

        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "保存画规失败", e);
        }
    }

    /**
     * 标准化彩票类型
     * 将中文名称转换为英文代码，确保保存的文件名是靠谱的
     */
    private String getNormalizedLotteryType(String type) {
        // A null type falls back to "pl5", so save and load both use the pl5 file rather than
        // failing on a null name.
        if (type == null) return "pl5";

        // Lowercasing only affects the Latin codes and "福彩3D", so "FC3D" and "福彩3D" both map to
        // "fc3d"; unknown names fall through to "pl5" and share its file.
        switch (type.toLowerCase()) {
            case "大乐透":
            case "dlt":
                return "dlt";
            case "福彩3d":
            case "fc3d":
                return "fc3d";
            case "七星彩":
            case "qxc":
                return "qxc";
            case "快乐8":
            case "kl8":
                return "kl8";
            case "双色球":
            case "ssq":
                return "ssq";
            case "排列五":
            case "pl5":
            default:
                return "pl5";
        }
    }

    /**
     * 加载最近的画图数据
     */
    private void loadLatestSave() {
        try {
            // 标准化彩票类型
            String normalizedLotteryType = getNormalizedLotteryType(lotteryType);

            // 检查保存目录
            File saveDir = new File(getExternalFilesDir(null), "drawings");
            if (!saveDir.exists()) {
                Log.d("DrawingRulesEditActivity", "保存目录不存在，无法加载");
                return;
            }

            // 检查文件
            String fileName = normalizedLotteryType + ".json";
            File file = new File(saveDir, fileName);
            // A file older than the save period is skipped without being deleted, so the next
            // saveDrawing overwrites it.
            if (!file.exists() || !isFileWithinValidPeriod(file)) {
                Log.d("DrawingRulesEditActivity", "保存文件不存在或已过期，无法加载");
                return;
            }

            // 读取文件
            StringBuilder jsonStringBuilder = new StringBuilder();
            // Lines are joined without newlines. That works for JSON written as a single line by
            // toString, but newlines inside a string value would be lost.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                jsonStringBuilder.append(line);
            }
            reader.close();

            JSONObject jsonData = new JSONObject(jsonStringBuilder.toString());

            if (jsonData.has("paths")) {
                JSONArray paths = jsonData.getJSONArray("paths");
                drawingView.loadPathsFromJson(paths);
                Log.d("DrawingRulesEditActivity", "已加载绘图路径，数量: " + paths.length());
            } else {
                Log.d("DrawingRulesEditActivity", "JSON中没有找到paths数据");
            }

            if (jsonData.has("balls")) {
                JSONObject ballsData = jsonData.getJSONObject("balls");
                numberLayerView.loadBallsFromJson(ballsData);
                Log.d("DrawingRulesEditActivity", "已加载球形数据");
            } else {
                Log.d("DrawingRulesEditActivity", "JSON中没有找到balls数据");
            }

            if (jsonData.has("textLayer")) {
                JSONObject textLayerData = jsonData.getJSONObject("textLayer");
                textLayerView.loadTextFromJson(textLayerData);
                Log.d("DrawingRulesEditActivity", "已加载文字图层数据");
                // This runs right after the text is loaded so that restored text is not replayed
                // as new operations on top of the loaded undo history.
                textLayerView.clearLoadedTextOperations();
            } else {
                Log.d("DrawingRulesEditActivity", "JSON中没有找到textLayer数据");
            }

            if (jsonData.has("undoManager")) {
                JSONObject undoData = jsonData.getJSONObject("undoManager");
                // History is cleared before loading so that entries already recorded in this
                // session don't mix with the saved ones.
                undoManager.clearHistory();
                undoManager.loadHistoryFromJson(undoData);
                Log.d("DrawingRulesEditActivity", "已加载撤销管理器历史记录");
            } else {
                Log.d("DrawingRulesEditActivity", "JSON中没有找到undoManager数据");
                
                // 如果没有找到undoManager数据，需要记录加载的数据到撤销管理器中
                
                // 记录绘图路径操作
                UndoManager.DrawingOperationData drawingData = new UndoManager.DrawingOperationData(
                    null, Color.RED, 5f, false);
                undoManager.recordOperation(drawingData);
                
                // 记录彩球操作
                UndoManager.BallOperationData ballData = new UndoManager.BallOperationData("load", "LOAD");
                undoManager.recordOperation(ballData);
                
                Log.d("DrawingRulesEditActivity", "已记录加载的数据到UndoManager");
            }

            // 使用动态设置智能笔状态的方法，确保与当前彩票类型一致
            if (drawingView != null) {
                drawingView.updateSmartPenState(normalizedLotteryType);
                Log.d("DrawingRulesEditActivity", "已更新智能笔状态，彩票类型: " + normalizedLotteryType);
            }

            // Loading is not an edit, so the flag is reset after all layers are restored.
            // Otherwise onPause would rewrite the file immediately.
            hasUnsavedChanges = false;

            // The toast appears only if some history exists. A file with no undo data still
            // records the two placeholders, so the toast shows in that case too.
            if (undoManager.getHistorySize() > 0) {
                Toast.makeText(this, "已加载上次保存的画规", Toast.LENGTH_SHORT).show();
                Log.d("DrawingRulesEditActivity", "已加载画规: " + file.getAbsolutePath());
            }

            updateUndoCount();
        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "加载画规失败", e);
            e.printStackTrace();
        }
    }

    /**
     * 检查文件是否在有效期内
     */
    private boolean isFileWithinValidPeriod(File file) {
        if (!file.exists()) {
            return false;
        }

        long lastModified = file.lastModified();
        long currentTime = System.currentTimeMillis();

        // 计算天数差
        int diffInDays = (int) ((currentTime - lastModified) / (1000L * 60 * 60 * 24));

        // 保存期为2天
        final int SAVE_PERIOD_DAYS = 2;

        // A lastModified later than the current time gives a negative difference, which still
        // counts as valid.
        return diffInDays <= SAVE_PERIOD_DAYS;
    }

    /**
     * 更新选中的绘图工具背景
     */
    private void setSelectedDrawTool(ImageButton selectedButton) {
        // 设置选中按钮的背景
        GradientDrawable selectedBg = (GradientDrawable) getDrawable(R.drawable.bg_circle_button_selected);
        // If the drawable is not a GradientDrawable, the cast throws before this null check is
        // reached.
        if (selectedBg != null) {
            selectedButton.setBackground(selectedBg);
        }
    }

    /**
     * 设置号码网格
     */
    private void setupNumberGrid() {
        // 根据彩票类型设置GridLayerView
        String normalizedLotteryType = "pl5"; // 默认为排列五
        
        // This switch matches the raw names exactly, while getNormalizedLotteryType lowercases
        // first. "福彩3D" matches here, but a lowercase "福彩3d" would reach the default and get the
        // pl5 grid. Since a switch on a String throws on null, lotteryType must be set before this
        // runs.
        switch (lotteryType) {
            case "双色球":
                gridLayerView.setLotteryType("ssq");
                normalizedLotteryType = "ssq";
                break;
            case "大乐透":
                gridLayerView.setLotteryType("dlt");
                normalizedLotteryType = "dlt";
                break;
            case "福彩3D":
                gridLayerView.setLotteryType("fc3d");
                normalizedLotteryType = "fc3d";
                break;
            case "排列五":
                gridLayerView.setLotteryType("pl5");
                normalizedLotteryType = "pl5";
                break;
            case "七星彩":
                gridLayerView.setLotteryType("qxc");
                normalizedLotteryType = "qxc";
                break;
            case "快乐8":
                gridLayerView.setLotteryType("kl8");
                normalizedLotteryType = "kl8";
                break;
            default:
                gridLayerView.setLotteryType("pl5");
                normalizedLotteryType = "pl5";
                break;
        }
        
        // 更新智能笔状态，根据不同彩种启用对应的功能
        if (drawingView != null) {
            // 传递标准化的彩票类型ID给智能笔，确保功能正确启用
            drawingView.updateSmartPenState(normalizedLotteryType);
            Log.d("DrawingRulesEditActivity", "设置网格类型时更新智能笔状态: " + normalizedLotteryType);
        }

        gridLayerView.setOnDataLoadedListener(() -> {
            numberLayerView.setNumberGridView(gridLayerView);

            // The same issue column width is shared with the drawing view and the scroll view so
            // the layers line up horizontally.
            float width = gridLayerView.getIssueColumnWidth();
            Log.d("DrawingRulesEditActivity", "期号列宽度: " + width);
            drawingView.setIssueColumnWidth(width);
            numberGridScrollView.setIssueColumnWidth(width);

            // fullScroll is posted so it runs after layout, once the content height is known, and
            // lands on the bottom rows.
            numberGridScrollView.post(() -> {
                numberGridScrollView.fullScroll(View.FOCUS_DOWN);
            });

            gridLayerView.invalidate();
            drawingView.invalidate();
            numberLayerView.invalidate();
            textLayerView.invalidate();

            // The delay gives numberLayerView time to settle its text size before it is copied
            // into penManager. The copy only happens when penManager already holds a text size
            // config.
            numberLayerView.postDelayed(() -> {
                if (penManager.hasTextSizeConfig()) {
                    int currentTextSize = (int) numberLayerView.getNumberTextSize();
                    penManager.setTextSize(currentTextSize);
                }

            }, 1500);

            Log.d("DrawingRulesEditActivity", "数据加载完成，设置完成");
        });

        gridLayerView.setLocked(isLocked);

    }

    /**
     * 设置ScrollView
     */
    private void setupScrollView() {
        if (numberGridScrollView != null) {
            // The nested posts wait first for the root layout, then for the grid's relayout, so
            // getMeasuredHeight returns the real grid height and not 0.
            rootLayout.post(() -> {
                gridLayerView.requestLayout();

                gridLayerView.post(() -> {
                    int gridHeight = gridLayerView.getMeasuredHeight();
                    Log.d("DrawingRulesEditActivity", "gridLayerView高度: " + gridHeight);

                    ViewGroup.LayoutParams drawingParams = drawingView.getLayoutParams();
                    // The drawing and number layers are sized to the grid height so strokes and
                    // balls cover the same scrollable area.
                    drawingParams.height = gridHeight;
                    drawingView.setLayoutParams(drawingParams);

                    ViewGroup.LayoutParams numberParams = numberLayerView.getLayoutParams();
                    numberParams.height = gridHeight;
                    numberLayerView.setLayoutParams(numberParams);

                    frameLayout.requestLayout();

                    gridLayerView.invalidate();
                    drawingView.invalidate();
                    numberLayerView.invalidate();
                });
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While recording, exit needs confirmation. Cancelling keeps the activity open, and the
        // recording runs on.
        if (isRecording) {
            DialogBuilder dialogBuilder = new DialogBuilder(this);
            dialogBuilder.setTitle(getString(R.string.recording))
                    .setMessage("是否停止录制并退出？")
                    .setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
                        stopScreenRecording();
                        super.onBackPressed();
                    })
                    .setNegativeButton(getString(android.R.string.no), null)
                    .show();
        } else {
            // Unsaved changes are written before super.onBackPressed, which may finish the
            // activity.
            if (hasUnsavedChanges) {
                saveDrawing();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timeout callback is removed on pause so it can't fire while the activity is in the
        // background.
        if (screenTimeoutHandler != null && screenTimeoutRunnable != null) {
            screenTimeoutHandler.removeCallbacks(screenTimeoutRunnable);
        }
        // Saving here also covers leaving by the home key or a task switch, not just the back
        // press.
        if (hasUnsavedChanges) {
            saveDrawing();
        }
        if (isRecording) {
            stopScreenRecording();
        }
    }

    // 重写触摸事件分发，重置屏幕超时
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 重置屏幕超时
        resetScreenTimeout();
        lastTouchX = ev.getX();
        if (eventLayerView != null) {
            // The event layer is brought to the front on every touch so it receives events before
            // the other layers, including the drawing view, which is raised elsewhere.
            eventLayerView.bringToFront();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 打印视图层级结构
     */
    private void logViewHierarchy(View view, int level) {
        StringBuilder sb = new StringBuilder();
        // Each nesting level adds two dashes, so a child two levels deep is prefixed with "----".
        for (int i = 0; i < level; i++) {
            sb.append("--");
        }
        sb.append(view.getClass().getSimpleName())
                .append(" [")
                .append(view.getWidth())
                .append("x")
                .append(view.getHeight())
                .append("] visibility=")
                .append(view.getVisibility())
                .append(" elevation=")
                .append(view.getElevation());
        Log.d("DrawingRulesEditActivity", sb.toString());

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                logViewHierarchy(group.getChildAt(i), level + 1);
            }
        }
    }

    // 检查DrawingView
    private void checkDrawingView() {
        if (drawingView != null) {
            Log.d("DrawingRulesEditActivity", "DrawingView: " +
                    "可见性=" + (drawingView.getVisibility() == View.VISIBLE ? "可见" : "不可见") +
                    ", 高度=" + drawingView.getHeight() +
                    ", 宽度=" + drawingView.getWidth() +
                    ", 层级=" + drawingView.getElevation() +
                    ", 透明度=" + drawingView.getAlpha());

            // 确保DrawingView在最上层
            drawingView.bringToFront();

            // 确保可见性
            drawingView.setVisibility(View.VISIBLE);

            // 强制重绘
            drawingView.invalidate();
        } else {
            Log.d("DrawingRulesEditActivity", "DrawingView 为空");
        }
    }

    /**
     * 更新颜色指示器
     */
    private void updateColorIndicator(int color) {
        // 创建一个圆形颜色指示器
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(2, Color.WHITE);

        // 设置ImageView的图片
        currentColorIndicator.setImageDrawable(drawable);

        // 添加动画效果
        currentColorIndicator.animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(80)
                .withEndAction(() -> {
                    currentColorIndicator.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(80)
                            .start();
                })
                .start();
        // Besides refreshing the indicator, this keeps currentColor and the stored pen colour in
        // step with what it shows.
        currentColor = color;

        penManager.setPenColor(color);
    }

}
