package com.belrelin.caiwang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.ScreenRecorder;
import com.belrelin.caiwang.model.UndoManager;
import com.belrelin.caiwang.utils.ImagePermissionUtils;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.utils.ThemeAnimationManager;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.CustomFrameLayout;
import com.belrelin.caiwang.view.CustomNestedScrollView;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.EventLayerView;
import com.belrelin.caiwang.view.GridLayerView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.RecordingStatusView;
import com.belrelin.caiwang.view.TextLayerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {

    // 投注信息
    private static class BetInfo {
        String type = "";
        String number = "";
        int count = 1;
        float individualPrice = 0.0F;
    }

    private static final String TAG = "DrawingRulesEditActivity";

    private static final int MAX_SAVE_DAYS = 2;

    // 权限请求相关常量
    private static final int REQUEST_SCREEN_CAPTURE = 1000;
    private static final int REQUEST_AUDIO_PERMISSION = 1002;
    private static final int REQUEST_STORAGE_PERMISSION = 1003;

    // 屏幕常亮相关
    private Handler screenTimeoutHandler;
    private Runnable screenTimeoutRunnable;
    private static final long SCREEN_TIMEOUT = 30 * 60 * 1000; // 30分钟无操作后允许息屏

    // 主题动画管理器
    private ThemeAnimationManager themeAnimationManager;

    private ConstraintLayout rootLayout;
    private Toolbar toolbar;
    private CustomNestedScrollView numberGridScrollView;
    private CustomFrameLayout frameLayout;
    private GridLayerView gridLayerView;
    private DrawingView drawingView;
    private NumberLayerView numberLayerView;
    private TextLayerView textLayerView;
    private EventLayerView eventLayerView;
    private ImageButton btnBack;
    private ImageButton btnUndo;
    private ImageButton btnClearAll;
    private ImageButton btnSaveToolbar;
    private ImageButton btnRecord;
    private ImageButton btnMore;
    private ImageButton btnLock;
    private ImageButton btnDrawingTools;
    private ImageButton btnToolbox;
    private LinearLayout btnLotteryBallContainer;
    private ImageView btnColorPicker;
    private ImageView currentColorIndicator;
    private FrameLayout colorPickerContainer;
    private ImageButton btnTextTool;

    private String lotteryType;
    private String lotteryTypeTitle; // 彩种显示名称

    private final int defaultYStartRow = 20;


    private boolean isLocked = true; // 默认开启锁定，作为默认模式
    // 当前选中的画笔逻辑
    private PenManager penManager;
    private int currentDrawMode = 1;
    private int currentColor = PenManager.PREDEFINED_COLORS[1]; // 默认颜色


    private Paint mPaint;
    private boolean hasUnsavedChanges = false;


    private float lastTouchX = 0;

    private TextView tvUndoCount;

    private ScreenRecorder screenRecorder;

    private boolean isRecording = false;


    // 权限请求
    private ActivityResultLauncher<String[]> permissionLauncher;

    // 记录上次选择的文本颜色（静态变量，在活动新建期间保持）
    private static int lastSelectedTextColor = Color.RED;


    private List<Integer> selectedLotteryNumbers = new ArrayList<>();// 当前左侧选中的摇奖数字（可多选）
    private Map<Integer, Integer> selectedNumberColors = new HashMap<>();// 用于保存每个数字的颜色
    private TextPaint mTextPaint;
    // 记录当前滑动状态的标志
    private boolean isScrollStarted = false;

    private UndoManager undoManager;

    private TextView globalTotalAmountText = null;
    private List<BetInfo> globalBetInfoList = null;
    private LinearLayout globalContentLayout = null;

    // 上期中奖号码与结果
    private List<LotteryDraw> lotteryHistoryResult = new ArrayList<>();

    private RecordingStatusView recordingStatusView;
    private Runnable recordingTimeRunnable;
    private Handler recordingTimeHandler;

    // 支持的彩票类型
    private static final String[] SUPPORTED_LOTTERY_TYPES = {"pl5", "dlt", "qxc", "ssq", "fc3d", "kl8"};

    /**
     * Raises the text layer to Z 300, above the event layer's 200, so it draws over every other
     * layer; calling it again after other views were raised restores that. bringToFront only
     * reorders siblings, so setZ is what decides the order on screen.
     */
    private void ensureTextLayerVisibility() {
        // 确保文本层可见
        if (textLayerView != null) {
            Log.d(TAG, "确保文本图层可见性: 开始");

            // 确保Z顺序正确
            textLayerView.bringToFront();
            // This replaces the Z of 150 set in onCreate, so after this runs the text layer also
            // sits above the event layer.
            textLayerView.setZ(300f);

            // 确保可见性
            textLayerView.setVisibility(View.VISIBLE);

            // 强制重新布局
            ViewGroup parent = (ViewGroup) textLayerView.getParent();
            // A view that is not attached has no parent, so the relayout is skipped rather than
            // failing.
            if (parent != null) {
                parent.requestLayout();
            }

            // 立即重绘
            textLayerView.invalidate();

            Log.d(TAG, "确保文本图层可见性: 完成 - Z=" + textLayerView.getZ() +
                    ", 可见性=" + (textLayerView.getVisibility() == View.VISIBLE ? "可见" : "不可见") +
                    ", 尺寸=" + textLayerView.getMeasuredWidth() + "x" + textLayerView.getMeasuredHeight());
        } else {
            Log.e(TAG, "确保文本图层可见性: 文本图层为空");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 初始化屏幕常亮超时检测
        screenTimeoutHandler = new Handler();
        screenTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // 如果30分钟无操作，允许屏幕息屏以节省电量
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };

        // 启动屏幕常亮计时
        resetScreenTimeout();

        // 加载并应用主题设置
        android.content.SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The theme is applied before setContentView, so the layout is inflated after the theme
        // choice; 0 is used when nothing is stored.
        int themeType = prefs.getInt("theme_type", 0);
        ThemeManager.applyTheme(this, themeType);

        // 初始化PenManager
        penManager = PenManager.getInstance(this);
        // Pen settings load before the views exist; the pen color is read again once layout is
        // done.
        loadPenSettings();

        setContentView(R.layout.activity_drawing_rules_edit);

        // lotteryType must be set before initViews, because initSmartPenCalculator receives it
        // there.
        lotteryType = getIntent().getStringExtra("lottery_type");
        if (lotteryType == null) {
            lotteryType = "排列5"; // 默认彩票类型
        }
        lotteryTypeTitle = lotteryType; // 赋值给新变量用于显示

        // Order matters: initViews fills every field that the later setup calls use, and
        // setupToolbar needs undoManager only at click time, so setupUndoManager may come after
        // it.
        initPermissionLauncher();
        initViews();
        setupToolbar();
        setupDrawingTools(); // 设置绘图工具
        setupNumberGrid();
        setupScrollView(); // 设置ScrollView
        setupScreenRecorder();
        initPaint();

        setupUndoManager();

        // 初始化主题动画管理器
        themeAnimationManager = ThemeAnimationManager.getInstance();
        themeAnimationManager.init(this, rootLayout);

        // 初始化锁定状态
        gridLayerView.setLocked(isLocked);
        drawingView.setLocked(isLocked); // 初始化绘图层锁定状态

        updateScrollViewLockState(); // 更新ScrollView状态

        // 初始绘图模式设为画线模式，确保绘图功能可用
        drawingView.setDrawMode(1);
        currentDrawMode = 1;
        drawingView.setVisibility(View.VISIBLE);

        // The saved state loads before the Z order and the post below, so the redraws there
        // include it.
        loadLatestSave();

        // 创建图层 - 调整顺序，确保各层正确叠加
        gridLayerView.setZ(1);      // 最底层是表格
        drawingView.setZ(50);       // 绘图层放在表格之上
        numberLayerView.setZ(100);   // 数字标注放在绘图之上
        textLayerView.setZ(150);  // 文本图层放在数字图层之上
        eventLayerView.setZ(200);     // 事件捕获层在最上面

        eventLayerView.setClickable(true);
        eventLayerView.setFocusable(true);
        eventLayerView.setEnabled(true);
        eventLayerView.setVisibility(View.VISIBLE);

        // 在布局完成后执行
        rootLayout.post(() -> {
            // 检查视图层级
            logViewHierarchy(rootLayout, 0);

            // 检查并确保drawingView已正确初始化
            checkDrawingView();

            // 设置数字布局与网格布局的关联
            numberLayerView.setNumberGridView(gridLayerView);

            // 确保数字图层在最顶层
            numberLayerView.bringToFront();

            // 确保numberLayerView的高度与gridLayerView匹配
            ViewGroup.LayoutParams params = numberLayerView.getLayoutParams();
            // The number layer takes the grid's measured height, so labels cover every row of the
            // grid and not only the visible part.
            if (params != null) {
                params.height = gridLayerView.getMeasuredHeight();
                numberLayerView.setLayoutParams(params);
            }

            // 设置正确的单元格高度，确保数字与期号对齐
            numberLayerView.setCellHeight(gridLayerView.getCellHeight());

            // 强制设置数字图层颜色
            if (numberLayerView != null) {
                // The pen color wins over the default currentColor. Key -2 is the total's color
                // and 0 to 9 are the digit colors; all get the same color.
                currentColor = penManager.getPenColor();
                // 设置合计数字的颜色
                numberLayerView.setBallColor(-2, currentColor);
                // 设置0-9数字的颜色
                for (int i = 0; i < 10; i++) {
                    numberLayerView.setBallColor(i, currentColor);
                }
            }

            // 强制重绘所有层
            gridLayerView.invalidate();
            drawingView.invalidate(); // 确保绘图层也能显示线条
            numberLayerView.invalidate(); // 确保数字图层被显示
            eventLayerView.invalidate();
            // Raised last in the post, so among siblings the event layer comes after the number
            // layer in child order.
            eventLayerView.bringToFront();

            // 添加所有图层到滚动监听器
            if (numberGridScrollView != null) {
                numberGridScrollView.addScrollListener(gridLayerView);
                numberGridScrollView.addScrollListener(drawingView); // 将DrawingView添加到滚动监听器
                numberGridScrollView.addScrollListener(numberLayerView); // 将NumberLayerView添加到滚动监听器
                numberGridScrollView.addScrollListener(textLayerView); // 将TextLayerView添加到滚动监听器
            }

            // 打印布局信息用于调试
            android.util.Log.d(TAG, "numberLayerView: Z=" + numberLayerView.getZ() +
                    ", 可见性=" + (numberLayerView.getVisibility() == View.VISIBLE ? "可见" : "不可见") +
                    ", 尺寸=" + numberLayerView.getMeasuredWidth() + "x" + numberLayerView.getMeasuredHeight());

            android.util.Log.d(TAG, "gridLayerView: Z=" + gridLayerView.getZ() +
                    ", Height=" + gridLayerView.getMeasuredHeight());

            android.util.Log.d(TAG, "DrawingView: Z=" + drawingView.getZ());

            android.util.Log.d(TAG, "EventLayerView: Z=" + eventLayerView.getZ() +
                    ", 可见性=" + (eventLayerView.getVisibility() == View.VISIBLE ? "可见" : "不可见") +
                    ", 可点击=" + eventLayerView.isClickable() +
                    ", 可聚焦=" + eventLayerView.isFocusable() +
                    ", 已启用=" + eventLayerView.isEnabled() +
                    ", 尺寸=" + eventLayerView.getMeasuredWidth() + "x" + eventLayerView.getMeasuredHeight());

            // 在布局完成后更新撤回按钮计数
            updateUndoCount();
            
            // Runs last in the post, so the text layer ends above the event layer raised just
            // before.
            ensureTextLayerVisibility();
        });

        // 录制状态视图
        recordingStatusView = findViewById(R.id.recording_status_view);
        if (recordingStatusView != null) {
            Log.d(TAG, "录制状态视图已找到，设置为隐藏");
            recordingStatusView.setVisibility(View.GONE);
        }

        // 确保录制按钮图标正确显示
        if (btnRecord != null) {
            Log.d(TAG, "设置录制按钮初始图标");
            btnRecord.setImageResource(R.drawable.ic_record);
            
            // 获取主题色并根据主题色深度调整得深一些
            int primaryColor = ThemeManager.getPrimaryColor(this);
            // The record icon uses the primary color scaled by 0.8 rather than white, unlike the
            // other toolbar icons.
            int darkerColor = getDarkerColor(primaryColor, 0.8f);
            btnRecord.setColorFilter(darkerColor);
            
            btnRecord.invalidate();
        } else {
            Log.e(TAG, "录制按钮为空，无法设置图标");
        }

        // 在Activity初始化完成后确保文本图层可见性
        ensureTextLayerVisibility();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.root_layout);
        toolbar = findViewById(R.id.toolbar);
        numberGridScrollView = findViewById(R.id.number_grid_scroll_view);
        frameLayout = findViewById(R.id.frame_layout);
        gridLayerView = findViewById(R.id.number_grid_view);
        drawingView = findViewById(R.id.drawing_view);
        numberLayerView = findViewById(R.id.text_overlay_view);
        textLayerView = findViewById(R.id.text_layer_view); // 初始化文本图层
        eventLayerView = findViewById(R.id.event_layer_view); // 初始化事件捕获层

        // 初始化工具栏按钮
        btnBack = findViewById(R.id.btn_back);
        btnUndo = findViewById(R.id.btn_undo);
        btnClearAll = findViewById(R.id.btn_clear_all);
        btnSaveToolbar = findViewById(R.id.btn_save_toolbar); // 初始化保存按钮
        btnRecord = findViewById(R.id.btn_record);
        btnMore = findViewById(R.id.btn_more);
        btnLock = findViewById(R.id.btn_lock);
        btnDrawingTools = findViewById(R.id.btn_drawing_tools); // 初始化绘图工具按钮
        btnColorPicker = findViewById(R.id.btn_color_picker); // 初始化颜色选择器按钮
        currentColorIndicator = findViewById(R.id.current_color_indicator);
        colorPickerContainer = findViewById(R.id.color_picker_container);
        btnTextTool = findViewById(R.id.btn_text_tool); // 初始化文本工具按钮
        btnToolbox = findViewById(R.id.btn_toolbox); // 初始化工具箱主按钮
        btnLotteryBallContainer = findViewById(R.id.btn_lottery_ball_container);
        // 在drawingView初始化后设置numberLayerView的引用
        numberLayerView.setNumberGridView(gridLayerView);

        // 初始化smartPenCalculator并设置到numberLayerView
        if (drawingView != null && gridLayerView != null && numberLayerView != null && textLayerView != null) {
            drawingView.initSmartPenCalculator(gridLayerView, numberLayerView, textLayerView, lotteryType);
            // 设置drawingView引用
            if (drawingView.getSmartPenCalculator() != null) {
                drawingView.getSmartPenCalculator().setDrawingView(drawingView);
                numberLayerView.setSmartPenCalculator(drawingView.getSmartPenCalculator());
            }
            drawingView.setNumberLayerView(numberLayerView);
            // 设置图层引用
            drawingView.setTextLayerView(textLayerView);
            drawingView.setGridLayerView(gridLayerView);
        }
        
        // 初始化撤回按钮计数文本视图
        tvUndoCount = findViewById(R.id.tv_undo_count);

        // 初始化录制状态视图
        recordingStatusView = findViewById(R.id.recording_status_view);
        if (recordingStatusView != null) {
            recordingStatusView.setVisibility(View.GONE);
        }
    }



    /**
     * Each toolbar action listens on its container and its child button is made non-clickable, so
     * the whole container area responds and the tap is not taken by the child.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false); // 隐藏默认标题
        }

        // 设置主题色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        toolbar.setBackgroundColor(primaryColor);

        // 设置返回按钮
        btnBack.setOnClickListener(v -> onBackPressed());
        
        // 设置返回按钮图标颜色为白色，提高在有色背景上的可见性
        btnBack.setColorFilter(Color.WHITE);
        
        // 获取各按钮的容器视图并设置点击事件
        View undoContainer = findViewById(R.id.btn_undo_container);
        View clearAllContainer = findViewById(R.id.btn_clear_all_container);
        View saveContainer = findViewById(R.id.btn_save_toolbar_container);
        View recordContainer = findViewById(R.id.btn_record_container);
        View moreContainer = findViewById(R.id.btn_more_container);

        // 撤回按钮
        undoContainer.setOnClickListener(v -> {
            // The state counts as changed only when an undo actually happened; an empty history
            // leaves the flag alone.
            if (undoManager.undo()) {
                hasUnsavedChanges = true;
                updateUndoCount(); // 更新撤回计数
            }
        });
        btnUndo.setColorFilter(Color.WHITE); // 统一图标颜色为白色
        btnUndo.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击
        
        // 清空全部按钮
        clearAllContainer.setOnClickListener(v -> {
            // History is cleared after clearing the layers, so the clear itself cannot be undone.
            clearAll();
            undoManager.clearHistory(); // 只清空撤回记录，不保存撤回前的状态
            updateUndoCount(); // 更新撤回计数
        });
        btnClearAll.setColorFilter(Color.WHITE); // 统一图标颜色为白色
        btnClearAll.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击

        // 保存按钮
        saveContainer.setOnClickListener(v -> {
            // 首先检查权限，不论锁定状态如何都检查
            if (ImagePermissionUtils.hasImagePermissions(this)) {
                // 有权限则直接保存
                saveAsImage();
            } else {
                // 无权限则请求权限
                ImagePermissionUtils.requestImagePermissionsNew(permissionLauncher);
            }
        });
        btnSaveToolbar.setColorFilter(Color.WHITE); // 统一图标颜色为白色
        btnSaveToolbar.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击

        // 录制按钮
        recordContainer.setOnClickListener(v -> {
            Log.d(TAG, "工具栏录制按钮被点击");

            // 根据当前录制状态执行不同操作
            if (isRecording) {
                Log.d(TAG, "正在录制，准备停止录制");
                // 已经在录制中，直接停止录制
                stopScreenRecording();
            } else {
                Log.d(TAG, "未在录制，准备显示录制选项");
                // 不在录制状态，显示录制选项对话框
                showRecordingOptionsDialog();
            }
        });
        // 获取主题色并根据主题色深度调整得深一些
        int iconColor = getDarkerColor(primaryColor, 0.8f);
        btnRecord.setColorFilter(iconColor);
        btnRecord.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击

        // 设置更多按钮
        moreContainer.setOnClickListener(v -> {
            // 跳转到设置页面
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });
        btnMore.setColorFilter(Color.WHITE); // 统一图标颜色为白色
        btnMore.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击
        
        // 设置工具箱按钮事件
        btnToolbox.setOnClickListener(v -> showDrawingToolbox());
        btnToolbox.setColorFilter(Color.WHITE); // 统一图标颜色为白色
        
        // 初始化锁定状态并更新图标颜色
        btnLock.setImageResource(isLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
        
        // 设置锁按钮颜色 - 白色主题特殊处理
        int lockIconColor;
        // On a light theme a white icon would not stand out, so the primary color is used; the
        // same rule is repeated in the click handler.
        if (ThemeManager.isDarkTheme(this)) {
            // 暗色主题下使用白色
            lockIconColor = Color.WHITE;
        } else {
            // 白色主题下使用主题色而不是白色
            lockIconColor = ThemeManager.getPrimaryColor(this);
        }
        btnLock.setColorFilter(lockIconColor);

        // 触发初始锁定状态，确保各图层状态一致
        gridLayerView.setLocked(isLocked);
        drawingView.setLocked(isLocked);
        numberLayerView.setLocked(isLocked);
        textLayerView.setLocked(isLocked);
        eventLayerView.setLocked(isLocked);


        // 添加锁定按钮点击事件
        btnLock.setOnClickListener(v -> {
            // 切换锁定状态
            isLocked = !isLocked;

            // 更新网格视图的锁定状态
            gridLayerView.setLocked(isLocked);

            // 更新绘图视图的锁定状态
            drawingView.setLocked(isLocked);

            // 更新数字覆盖层的锁定状态
            numberLayerView.setLocked(isLocked);

            // 更新文本图层的锁定状态
            textLayerView.setLocked(isLocked);

            // 更新事件捕获层的锁定状态
            eventLayerView.setLocked(isLocked);

            // 更新ScrollView状态
            updateScrollViewLockState();

            // 更新图标
            btnLock.setImageResource(isLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
            
            // 动态设置锁图标颜色 - 考虑白色主题特殊处理
            int colorFilter;
            if (ThemeManager.isDarkTheme(this)) {
                // 暗色主题下使用白色
                colorFilter = Color.WHITE;
            } else {
                // 白色主题下使用主题色而不是白色
                colorFilter = ThemeManager.getPrimaryColor(this);
            }
            btnLock.setColorFilter(colorFilter);

            // 显示提示
            String message = isLocked ? "已锁定，进入画图模式" : "已解锁，进入滚动模式，不可绘图";
            // Locked means drawing mode and unlocked means scrolling mode, where drawing is not
            // possible.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            // 重绘各图层
            drawingView.invalidate();
            if (numberLayerView != null) {
                numberLayerView.invalidate();
            }
            if (textLayerView != null) {
                textLayerView.invalidate();
            }
        });
    }

    // 更新滚动视图锁定状态
    private void updateScrollViewLockState() {
        // With no scroll view, nothing here changes, including the frame layout.
        if (numberGridScrollView != null) {
            // 锁定时禁用嵌套滚动
            numberGridScrollView.setNestedScrollingEnabled(!isLocked);

            // 更新ScrollView的相关视图引用
            numberGridScrollView.setRelatedViews(drawingView, gridLayerView, numberLayerView);

            // 传递锁定状态到滚动视图
            numberGridScrollView.setLocked(isLocked);

            // 更新自定义布局的锁定状态
            if (frameLayout != null) {
                frameLayout.setLocked(isLocked);
                // 更新期号栏宽度，确保与GridLayerView一致
                frameLayout.setIssueColumnWidth(gridLayerView.getIssueColumnWidth());
            }
        }
    }
}
