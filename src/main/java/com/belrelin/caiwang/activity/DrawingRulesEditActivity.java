/*
 * Drives one lottery chart-editing screen: a number grid under freehand, number-ball and text
 * layers, with an event layer on top, plus dialogs for pens, text, trend highlighting, a toolbox,
 * a notepad bet calculator and screen recording. onCreate wires the layers, then restores
 * drawings/<code>.json for the normalized lottery code. Layer change listeners feed one
 * UndoManager and set hasUnsavedChanges, which onBackPressed and onPause turn into a JSON save.
 * One isLocked flag is pushed to every layer and to the scroll and frame views together: locked
 * means draw, unlocked means scroll. The audio choice for recording travels through the launching
 * Intent's extras across the permission and capture callbacks.
 */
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
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import com.belrelin.caiwang.utils.DialogBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialog;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialogBuilder;
import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.belrelin.caiwang.dialog.ThemedDialog;
import com.belrelin.caiwang.dialog.ThemedDialogBuilder;
import com.belrelin.caiwang.service.ScreenRecordingService;
import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import android.content.SharedPreferences;
import com.belrelin.caiwang.fragment.LotteryHistoryFragment;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.ScrollView;
import com.belrelin.caiwang.utils.Calculator;
import com.belrelin.caiwang.utils.NotepadManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.LotteryResponse;
import java.util.Calendar;
import java.util.Collections;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.text.InputFilter;

/**
 * 画规编辑Activity
 * 用于编辑和保存彩票画规
 *
 * Editing screen that hosts the drawing canvas and the number layer, with bottom-sheet dialogs for
 * pen color, size and drawing mode; it also listens for text changes from the text layer.
 *
 * Hosts a stack of four layers (grid, drawing, numbers, text) inside frameLayout; saving renders
 * those layers in that same order into one bitmap, so the grid stays underneath every other layer.
 *
 * Activity for editing drawing rules. A freehand DrawingView, a NumberLayerView and a
 * TextLayerView are stacked, and every change on any layer goes through one UndoManager. It
 * implements TextLayerView.OnTextChangedListener so that text moves and edits made inside the
 * layer are recorded too.
 *
 * 规则编辑页面
 * 提供手写、文字、画线等功能的绘图板
 *
 * 绘制规则编辑Activity
 *
 * Screen for editing bets and their prices. Prices are held per bet in BetInfo.individualPrice,
 * and the total shown is rebuilt from the bet list after every price change.
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {

    // 投注信息
    private static class BetInfo {
        /**
         * type stays empty only for a line that has a slash, no lowercase x and fewer than three
         * slashes; such bets get sort priority 99 and are listed last. count is the number of
         * groups, 1 for any line without a slash and the product of part lengths otherwise.
         */
        String type = "";
        String number = "";
        int count = 1;
        /**
         * 0 means the bet has no own price, and every total then falls back to the type price,
         * which starts at 2.0. Only a positive value overrides, and updatePriceDisplay writes the
         * type price into this field for every bet of that type.
         */
        float individualPrice = 0.0F;
    }

    private static final String TAG = "DrawingRulesEditActivity";

    /**
     * Age limit for auto-loading the JSON save, in whole days after truncation: a file 71 hours
     * old counts as 2 days and still loads, one 72 hours old counts as 3 and is skipped. The stale
     * file is left on disk and is replaced by the next save.
     */
    private static final int MAX_SAVE_DAYS = 2;

    // 权限请求相关常量
    private static final int REQUEST_SCREEN_CAPTURE = 1000;
    /**
     * Request codes passed to requestPermissions in the recording flow; onRequestPermissionsResult
     * branches on exactly these two values and does nothing for any other code.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 1002;
    private static final int REQUEST_STORAGE_PERMISSION = 1003;

    // 屏幕常亮相关
    private Handler screenTimeoutHandler;
    /**
     * Clears FLAG_KEEP_SCREEN_ON when it fires. resetScreenTimeout reposts it on every dispatched
     * touch and on resume, and onPause removes it, so the screen can only dim once 30 minutes pass
     * with no touch while this screen is resumed.
     */
    private Runnable screenTimeoutRunnable;
    private static final long SCREEN_TIMEOUT = 30 * 60 * 1000; // 30分钟无操作后允许息屏

    // 主题动画管理器
    private ThemeAnimationManager themeAnimationManager;

    private ConstraintLayout rootLayout;
    private Toolbar toolbar;
    private CustomNestedScrollView numberGridScrollView;
    /**
     * Its current width becomes the width of the exported PNG in saveAsImage, and it receives the
     * lock state and the grid's issue column width in updateScrollViewLockState.
     */
    private CustomFrameLayout frameLayout;
    private GridLayerView gridLayerView;
    private DrawingView drawingView;
    private NumberLayerView numberLayerView;
    private TextLayerView textLayerView;
    /**
     * Gets the highest Z of the fixed layer order (200) in onCreate and is moved to the end of the
     * child list on every dispatched touch; onCreate also makes it clickable, focusable and
     * enabled.
     */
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

    /**
     * Raw intent extra, either a display name or a code, defaulting to "排列5". Save files, the
     * notepad key, toolbox targets and updateSmartPenState use the code from
     * getNormalizedLotteryType; setupNumberGrid matches it against display names itself, and
     * initViews passes it unchanged to initSmartPenCalculator.
     */
    private String lotteryType;
    /**
     * Changed only by showLotteryTypeEditDialog, so picking another type in the bet dialog
     * relabels the bet heading and copied text but leaves the grid, the save file and lotteryType
     * as they are.
     */
    private String lotteryTypeTitle; // 彩种显示名称

    private final int defaultYStartRow = 20;


    /**
     * Locked is the drawing mode and unlocked the scrolling mode; the value is pushed to the grid,
     * drawing, number, text and event layers and to the scroll and frame views whenever it
     * changes.
     */
    private boolean isLocked = true; // 默认开启锁定，作为默认模式
    // 当前选中的画笔逻辑
    private PenManager penManager;
    /**
     * Mirrors the mode last given to drawingView; the tool dialog keeps both in step, and onCreate
     * ends with MODE_SMART after setupDrawingTools briefly set MODE_FREE.
     */
    private int currentDrawMode = DrawingView.MODE_SMART;
    /**
     * The initializer is replaced by the PenManager color in loadPenSettings before the layout is
     * even set, and later by updateColorIndicator. The pen color dialog compares palette entries
     * against this field to decide which swatch shows its checkmark.
     */
    private int currentColor = PenManager.PREDEFINED_COLORS[1]; // 默认颜色


    /**
     * Created in initPaint; loadPenSettings copies the pen color and width into it only once it
     * exists, so the first loadPenSettings call in onCreate leaves it alone.
     */
    private Paint mPaint;
    /**
     * Set by the drawing, ball and text listeners, a successful undo and the add-text dialog;
     * cleared after a successful saveDrawing and at the end of loadLatestSave. onBackPressed and
     * onPause write the JSON save only while it is true.
     */
    private boolean hasUnsavedChanges = false;


    private float lastTouchX = 0;

    /**
     * Badge over the undo button; updateUndoCount shows the history size in it after each recorded
     * change, undo, clear and load.
     */
    private TextView tvUndoCount;

    /**
     * Built in setupScreenRecorder and replaced by a new instance in onActivityResult once the
     * capture permission is granted; onDestroy releases whichever instance is current at that
     * time.
     */
    private ScreenRecorder screenRecorder;

    /**
     * True from onRecordingStarted or a successful startRecordingDirect until onRecordingStopped.
     * It chooses between stopping and the options dialog on the record button, guards
     * onBackPressed, onPause and onDestroy, and keeps the seconds counter in updateRecordingUI
     * rescheduling itself.
     */
    private boolean isRecording = false;


    // 权限请求
    private ActivityResultLauncher<String[]> permissionLauncher;

    // 记录上次选择的文本颜色（静态变量，在活动新建期间保持）
    /**
     * Static, so the last confirmed text color carries over to the next text dialog, even in a new
     * instance of this activity in the same process. It starts as red, so a first dialog opens with
     * red checked.
     */
    private static int lastSelectedTextColor = Color.RED;


    /**
     * Numbers and colors picked in the ball dialog, handed back to it on the next open so it shows
     * the same selection. They live only in memory: saveDrawing writes neither, and clearAll
     * empties both.
     */
    private List<Integer> selectedLotteryNumbers = new ArrayList<>();// 当前左侧选中的摇奖数字（可多选）
    private Map<Integer, Integer> selectedNumberColors = new HashMap<>();// 用于保存每个数字的颜色
    /**
     * Created in initPaint; loadPenSettings sets its text size to the PenManager text size times
     * the display density.
     */
    private TextPaint mTextPaint;
    // 记录当前滑动状态的标志
    private boolean isScrollStarted = false;

    /**
     * Created in setupUndoManager, which onCreate runs before loadLatestSave because the load
     * either replaces this history with the saved one or records two entries into it.
     */
    private UndoManager undoManager;

    /**
     * These three point at the most recent bet dialog and are set by calculateAndShowBetInfo. The
     * price helpers fall back to them when given null, and several click handlers read them when
     * clicked rather than capturing them, so those handlers act on whichever bet dialog was built
     * last.
     */
    private TextView globalTotalAmountText = null;
    private List<BetInfo> globalBetInfoList = null;
    private LinearLayout globalContentLayout = null;

    // 上期中奖号码与结果
    private List<LotteryDraw> lotteryHistoryResult = new ArrayList<>();

    private RecordingStatusView recordingStatusView;
    /**
     * recordingTimeRunnable reposts itself every 1000 ms on recordingTimeHandler while isRecording
     * is true; updateRecordingUI replaces it on each start and removes it on stop, and onDestroy
     * empties the handler's whole queue.
     */
    private Runnable recordingTimeRunnable;
    private Handler recordingTimeHandler;

    // 支持的彩票类型
    private static final String[] SUPPORTED_LOTTERY_TYPES = {"pl5", "dlt", "qxc", "ssq", "fc3d", "kl8"};

    /**
     * Forces the text layer to draw over every other layer: Z 300 is above the 200 that onCreate
     * gives the event layer, and for drawing order the Z value outranks the child index that
     * bringToFront changes. onCreate calls it at its end and again in its post runnable, and the
     * add-text dialog calls it after confirming, so the text layer's final Z is 300, not the 150
     * set in onCreate.
     */
    private void ensureTextLayerVisibility() {
        // 确保文本层可见
        if (textLayerView != null) {
            Log.d(TAG, "确保文本图层可见性: 开始");

            // 确保Z顺序正确
            textLayerView.bringToFront();
            textLayerView.setZ(300f);

            // 确保可见性
            textLayerView.setVisibility(View.VISIBLE);

            // 强制重新布局
            ViewGroup parent = (ViewGroup) textLayerView.getParent();
            // Requesting layout on the parent re-measures the text layer together with its sibling
            // layers; with no parent the view is not attached and only the invalidate below runs.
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


    /**
     * Order matters here. The theme is applied and pen settings are read before setContentView,
     * while every view field is still null, so loadPenSettings can only set currentColor.
     * initViews must precede every setup call, since each dereferences view fields, and
     * setupUndoManager must precede loadLatestSave, which fills the undo history. Work needing
     * measured sizes is deferred to rootLayout.post.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 初始化屏幕常亮超时检测
        screenTimeoutHandler = new Handler();
        // Posted by resetScreenTimeout with a 30-minute delay; when it runs it only lifts the
        // keep-on flag, and the next resetScreenTimeout call adds the flag back.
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
        // Theme type 0 is used when nothing was stored; onResume reads the same key again, so a
        // theme chosen in settings is applied on return.
        int themeType = prefs.getInt("theme_type", 0);
        ThemeManager.applyTheme(this, themeType);

        // 初始化PenManager
        penManager = PenManager.getInstance(this);
        // Runs before setContentView, so mPaint, mTextPaint and drawingView are still null and
        // only currentColor takes the PenManager color; initPaint calls loadPenSettings again
        // later, when the paints and drawingView exist.
        loadPenSettings();

        setContentView(R.layout.activity_drawing_rules_edit);

        lotteryType = getIntent().getStringExtra("lottery_type");
        // Without the extra the display name "排列5" is used; getNormalizedLotteryType and
        // setupNumberGrid both send names they do not list to their pl5 default, so this opens the
        // pl5 grid and reads pl5.json.
        if (lotteryType == null) {
            lotteryType = "排列5"; // 默认彩票类型
        }
        lotteryTypeTitle = lotteryType; // 赋值给新变量用于显示

        initPermissionLauncher();
        // Every later setup step reads the view fields bound here, so this call must stay ahead of
        // them.
        initViews();
        setupToolbar();
        // Sets MODE_FREE and wires the side buttons; the mode is switched to MODE_SMART a few
        // calls below.
        setupDrawingTools(); // 设置绘图工具
        setupNumberGrid();
        setupScrollView(); // 设置ScrollView
        // Creates the recorder and its status listener; onActivityResult later swaps in a fresh
        // recorder with an identical listener.
        setupScreenRecorder();
        initPaint();

        // Must run before loadLatestSave, which calls clearHistory and loadHistoryFromJson, or
        // recordOperation, on this manager.
        setupUndoManager();

        // 初始化主题动画管理器
        themeAnimationManager = ThemeAnimationManager.getInstance();
        // The manager is bound to rootLayout here; onResume asks it whether to animate a theme
        // change, and onDestroy cleans it up.
        themeAnimationManager.init(this, rootLayout);

        // 初始化锁定状态
        gridLayerView.setLocked(isLocked);
        // setupToolbar already pushed the lock state to all five layers; these two calls repeat it
        // for the grid and drawing views.
        drawingView.setLocked(isLocked); // 初始化绘图层锁定状态

        // The scroll view and frame layout get the lock state here, after the layers.
        updateScrollViewLockState(); // 更新ScrollView状态

        // 初始绘图模式设为画线模式，确保绘图功能可用
        drawingView.setDrawMode(DrawingView.MODE_SMART);
        // Overrides the MODE_FREE set in setupDrawingTools; the tool button already shows
        // ic_smart_pen from that method, so icon and mode agree.
        currentDrawMode = DrawingView.MODE_SMART;
        drawingView.setVisibility(View.VISIBLE);

        // Runs after the undo manager exists and before the post runnable below, so restored
        // paths, balls and text are already in the layers when that runnable redraws them.
        loadLatestSave();

        // 创建图层 - 调整顺序，确保各层正确叠加
        gridLayerView.setZ(1);      // 最底层是表格
        // Z decides both drawing order and which child is offered a touch first, outranking child
        // index; the grid sits at the bottom and the event layer on top. The text layer's 150 is
        // later raised to 300 by ensureTextLayerVisibility, and the elevation of 10 given to
        // drawingView earlier does not change its final Z of 50, because setZ sets translation to
        // reach exactly the given value.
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
            // This runs inside rootLayout.post, after layout, because measured heights are 0
            // before the first measure pass. The number layer is sized to the grid's measured
            // height and then given the grid's cell height, so ball rows line up with grid rows
            // over the whole height.
            if (params != null) {
                params.height = gridLayerView.getMeasuredHeight();
                numberLayerView.setLayoutParams(params);
            }

            // 设置正确的单元格高度，确保数字与期号对齐
            numberLayerView.setCellHeight(gridLayerView.getCellHeight());

            // 强制设置数字图层颜色
            if (numberLayerView != null) {
                // The PenManager color replaces currentColor here. The same eleven ball keys, -2
                // and 0 to 9, are recolored in setupDrawingTools, the pen color dialog and
                // onResume, so a change to that key set must be made in all four places.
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
            // Moves the event layer to the end of the child list; its Z of 200 already puts it
            // above the number layer, and dispatchTouchEvent repeats this move on every touch.
            eventLayerView.bringToFront();

            // 添加所有图层到滚动监听器
            if (numberGridScrollView != null) {
                // Four layers follow scroll changes through these listeners; the event layer is
                // not registered. The badge refresh and ensureTextLayerVisibility at the end of
                // this runnable run after all wiring, the latter leaving the text layer at Z 300.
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
            
            ensureTextLayerVisibility();
        });

        // 录制状态视图
        recordingStatusView = findViewById(R.id.recording_status_view);
        // Looked up again after initViews already found and hid it; it stays hidden while
        // recording too, because updateRecordingUI sets it GONE in both states and shows seconds
        // on the record button's label instead.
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
            // getDarkerColor scales each RGB channel by 0.8 with rounding and keeps alpha:
            // 0xFF2196F3 becomes R 33→26, G 150→120, B 243→194, that is 0xFF1A78C2. The same
            // factor is used in setupToolbar, updateRecordingUI and updateButtonColors, so the
            // record icon keeps one tint in every state.
            int darkerColor = getDarkerColor(primaryColor, 0.8f);
            btnRecord.setColorFilter(darkerColor);
            
            btnRecord.invalidate();
        } else {
            Log.e(TAG, "录制按钮为空，无法设置图标");
        }

        // 在Activity初始化完成后确保文本图层可见性
        ensureTextLayerVisibility();
    }

    /**
     * Binds every view field, then links the grid, number and text layers to the drawing view's
     * smart pen calculator. That linking is skipped as a whole if any of the four layers is
     * missing, and the calculator is shared with the number layer only when the drawing view
     * created one.
     */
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
            // Receives lotteryType unnormalized, possibly a display name; setupNumberGrid and
            // loadLatestSave later call updateSmartPenState with the normalized code.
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
     * Each toolbar action's click handler sits on its container, and the child button is made
     * non-clickable so a tap on the icon falls through to the container. This method also pushes
     * the initial lock state to all five layers and installs the lock toggle.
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
        // The save container checks image permission on every tap, locked or not. Without
        // permission it only launches the request; the grant callback in initPermissionLauncher
        // just logs, so the image is written on the next tap.
        View saveContainer = findViewById(R.id.btn_save_toolbar_container);
        View recordContainer = findViewById(R.id.btn_record_container);
        View moreContainer = findViewById(R.id.btn_more_container);

        // 撤回按钮
        undoContainer.setOnClickListener(v -> {
            // Only a successful undo marks the drawing dirty and refreshes the badge; with nothing
            // to undo the tap changes nothing.
            if (undoManager.undo()) {
                hasUnsavedChanges = true;
                updateUndoCount(); // 更新撤回计数
            }
        });
        btnUndo.setColorFilter(Color.WHITE); // 统一图标颜色为白色
        btnUndo.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击
        
        // 清空全部按钮
        clearAllContainer.setOnClickListener(v -> {
            // Clears layers, grid highlights and ball selection, then empties the undo history so
            // the clear itself cannot be undone. hasUnsavedChanges is not touched here, so whether
            // the empty state is written on exit depends on edits made earlier.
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
            // Toggles on isRecording: a running recording is stopped at once, otherwise the
            // with/without audio choice is offered.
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
        // The record icon gets the darkened primary color while the other toolbar icons are white;
        // updateRecordingUI and updateButtonColors reapply this same darkened color.
        btnRecord.setColorFilter(iconColor);
        btnRecord.setClickable(false); // 禁用子按钮的点击事件，让容器处理点击

        // 设置更多按钮
        moreContainer.setOnClickListener(v -> {
            // 跳转到设置页面
            Intent intent = new Intent(this, SettingsActivity.class);
            // Opening settings pauses this activity, so onPause saves a dirty drawing and stops a
            // running recording; onResume reapplies theme and pen settings on return.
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
        // Dark themes tint the lock white and light themes use the primary color; the toggle below
        // and updateButtonColors repeat this same rule.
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
            int lockColor;
            // The lock tint is recomputed on each toggle so a theme change since the last toggle
            // is honored.
            if (ThemeManager.isDarkTheme(this)) {
                // 暗色主题下使用白色
                lockColor = Color.WHITE;
            } else {
                // 白色主题下使用主题色而不是白色
                lockColor = ThemeManager.getPrimaryColor(this);
            }
            btnLock.setColorFilter(lockColor);

            // 显示提示
            String message = isLocked ? "已锁定，进入画图模式" : "已解锁，进入滚动模式，不可绘图";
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
        // Disables nested scrolling while locked, hands the scroll view the drawing, grid and
        // number layers, and passes the lock to the scroll and frame views. Without a scroll view
        // nothing is updated, not even the frame layout. It runs from onCreate and on each toggle
        // and re-reads the issue column width every time.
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

    /**
     * 设置绘图工具
     */
    private void setupDrawingTools() {
        // 单击模式
        drawingView.setDrawMode(DrawingView.MODE_FREE);
        // MODE_FREE here is temporary: onCreate switches to MODE_SMART a few calls later, and the
        // tool icon set below is already ic_smart_pen.
        currentDrawMode = DrawingView.MODE_FREE;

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

        // Replaces the toolbox listener set in setupToolbar with one that does the same.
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
        // The elevation set here does not survive as-is: the setZ(50) in onCreate adjusts
        // translation so the view's Z totals 50.
        drawingView.setElevation(10f);

        // 初始化画笔设置 - 使用PenManager
        currentColor = penManager.getPenColor();
        float penSize = penManager.getPenSize();

        drawingView.setColor(currentColor);
        drawingView.setStrokeWidth(penSize);

        // Besides drawing the swatch, updateColorIndicator writes the color back to currentColor
        // and PenManager, here the same value just read.
        updateColorIndicator(currentColor);

        // 更新圆球图标以反映当前模式
        btnDrawingTools.setImageResource(R.drawable.ic_smart_pen);

        // Balls start in the pen color; the same eleven keys are set in onCreate, the color dialog
        // and onResume.
        if (numberLayerView != null) {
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
        // Writes one file per normalized code, drawings/<code>.json under the app's external files
        // directory, replacing the previous save with the lottery code, save time, paths, balls,
        // text layer and undo history. Any exception is logged and swallowed; hasUnsavedChanges is
        // cleared only after the write returns, so a failed save leaves the screen dirty and is
        // attempted again on the next pause or back press.
        try {
            // 标准化彩票类型
            String normalizedLotteryType = getNormalizedLotteryType(lotteryType);

            // 创建保存目录
            File saveDir = new File(getExternalFilesDir(null), "drawings");
            // If the directory cannot be created, opening the FileWriter below throws and the
            // catch logs it.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // 创建文件
            String fileName = normalizedLotteryType + ".json";
            File file = new File(saveDir, fileName);

            JSONObject jsonData = new JSONObject();
            jsonData.put("lotteryType", normalizedLotteryType);

            // Written for reference only; loadLatestSave judges age by the file's modification
            // time, not by this field.
            String saveTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            jsonData.put("saveTime", saveTime);

            JSONArray paths = drawingView.getPathsAsJson();
            jsonData.put("paths", paths);
            Log.d("DrawingRulesEditActivity", "保存绘图路径数量: " + paths.length());

            jsonData.put("balls", numberLayerView.getBallsAsJson());

            jsonData.put("textLayer", textLayerView.getTextAsJson());

            // Storing the undo history lets undo continue after the screen is reopened;
            // loadLatestSave restores it when present.
            jsonData.put("undoManager", undoManager.getHistoryAsJson());


            // 写入文件
            FileWriter writer = new FileWriter(file);
            // JSONObject.toString() produces compact JSON on one line; loadLatestSave reads it
            // back line by line and joins the lines without separators.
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
        // Lowercases before matching, so codes are case-insensitive and "福彩3D" becomes "福彩3d",
        // which matches; Chinese characters are unaffected by lowercasing. null, unknown names and
        // "排列5" written with a digit all fall to pl5. Examples: "DLT" → "dlt", "七星彩" → "qxc",
        // "排列5" → "pl5" through the default.
        if (type == null) return "pl5";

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
        // Restores drawings/<code>.json into the layers when it exists and passes
        // isFileWithinValidPeriod. The paths, balls, textLayer and undoManager sections are each
        // optional and loaded independently; a missing one is logged and skipped. An exception at
        // any point stops the remaining steps but keeps what was already loaded, and leaves
        // hasUnsavedChanges and the badge untouched.
        try {
            // 标准化彩票类型
            String normalizedLotteryType = getNormalizedLotteryType(lotteryType);

            // 检查保存目录
            File saveDir = new File(getExternalFilesDir(null), "drawings");
            // No directory means no save was ever written; the layers keep their empty state.
            if (!saveDir.exists()) {
                Log.d("DrawingRulesEditActivity", "保存目录不存在，无法加载");
                return;
            }

            // 检查文件
            String fileName = normalizedLotteryType + ".json";
            File file = new File(saveDir, fileName);
            if (!file.exists() || !isFileWithinValidPeriod(file)) {
                Log.d("DrawingRulesEditActivity", "保存文件不存在或已过期，无法加载");
                return;
            }

            // 读取文件
            StringBuilder jsonStringBuilder = new StringBuilder();
            // Lines are joined without newlines; the JSON that saveDrawing writes is a single
            // line, so this rebuilds it as written.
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
                // Called straight after the text layer is filled and before the undo history is
                // replaced below.
                textLayerView.clearLoadedTextOperations();
            } else {
                Log.d("DrawingRulesEditActivity", "JSON中没有找到textLayer数据");
            }

            // With a saved history, the current history is cleared and replaced by it. A save
            // without one instead gets two placeholder entries, one drawing and one ball operation
            // built from the literal arguments below, so such a load still shows a badge of 2 and
            // the toast further down.
            if (jsonData.has("undoManager")) {
                JSONObject undoData = jsonData.getJSONObject("undoManager");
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
                // Runs for every successful read, whatever sections the file had, with the same
                // normalized code that setupNumberGrid used.
                drawingView.updateSmartPenState(normalizedLotteryType);
                Log.d("DrawingRulesEditActivity", "已更新智能笔状态，彩票类型: " + normalizedLotteryType);
            }

            // Cleared after all layers are filled, so change callbacks the loads may raise do not
            // leave the screen marked as edited.
            hasUnsavedChanges = false;

            // The toast depends on the history size, not on which sections were found in the file.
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
        // Age is truncated to whole days by integer division by 86,400,000 ms before the
        // comparison with MAX_SAVE_DAYS, so any file under 72 hours old passes. A modification
        // time in the future gives a negative difference and also passes.
        if (!file.exists()) {
            return false;
        }

        long lastModified = file.lastModified();
        long currentTime = System.currentTimeMillis();

        // 计算天数差
        int diffInDays = (int) ((currentTime - lastModified) / (1000L * 60 * 60 * 24));

        return diffInDays <= MAX_SAVE_DAYS;
    }

    /**
     * 更新选中的绘图工具背景
     */
    private void setSelectedDrawTool(ImageButton selectedButton) {
        // 设置选中按钮的背景
        GradientDrawable selectedBg = (GradientDrawable) getDrawable(R.drawable.bg_circle_button_selected);
        // The cast above expects bg_circle_button_selected to inflate to a GradientDrawable; the
        // background is applied only when getDrawable returns one.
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
        
        // lotteryType is non-null here because onCreate defaulted it. The match is exact and
        // case-sensitive against display names only; any other value, including short codes, takes
        // the default branch and gets the pl5 grid, while normalizedLotteryType always tracks the
        // type the grid was given.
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

        // Runs when the grid reports its data loaded: it relinks the number layer, copies the
        // issue column width to the drawing view and scroll view, scrolls to the bottom and
        // redraws all four layers.
        gridLayerView.setOnDataLoadedListener(() -> {
            numberLayerView.setNumberGridView(gridLayerView);

            float width = gridLayerView.getIssueColumnWidth();
            Log.d("DrawingRulesEditActivity", "期号列宽度: " + width);
            drawingView.setIssueColumnWidth(width);
            numberGridScrollView.setIssueColumnWidth(width);

            // Posted so the scroll happens after the layout pass that includes the newly loaded
            // rows, so it lands at the true bottom of the grid.
            numberGridScrollView.post(() -> {
                numberGridScrollView.fullScroll(View.FOCUS_DOWN);
            });

            gridLayerView.invalidate();
            drawingView.invalidate();
            numberLayerView.invalidate();
            textLayerView.invalidate();

            // After 1.5 s, and only if PenManager already holds a text-size setting, the number
            // layer's current text size is written into PenManager, truncated to int (14.7 becomes
            // 14).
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
        // Does nothing without the scroll view. Otherwise two nested posts wait for the root, then
        // for the grid after a fresh requestLayout, and then size the drawing and number layers to
        // the grid's measured height so all three cover the same rows. The text layer's height is
        // not changed here.
        if (numberGridScrollView != null) {
            rootLayout.post(() -> {
                gridLayerView.requestLayout();

                gridLayerView.post(() -> {
                    int gridHeight = gridLayerView.getMeasuredHeight();
                    Log.d("DrawingRulesEditActivity", "gridLayerView高度: " + gridHeight);

                    ViewGroup.LayoutParams drawingParams = drawingView.getLayoutParams();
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

    /**
     * While recording, nothing happens until the dialog is answered; Yes stops the recording and
     * goes back, and any JSON save then happens in onPause if the drawing is dirty. Not recording,
     * a dirty drawing is saved before going back; this path also runs while a fragment such as the
     * history list is open, since super pops the back stack afterwards.
     */
    @Override
    public void onBackPressed() {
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
            if (hasUnsavedChanges) {
                saveDrawing();
            }
            super.onBackPressed();
        }
    }

    /**
     * Runs whenever the screen leaves the foreground, including when settings, the trend chart or
     * quick pick is opened, so those also save a dirty drawing and stop a running recording.
     * Removing the screen timeout here means it only counts while resumed; onResume starts it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (screenTimeoutHandler != null && screenTimeoutRunnable != null) {
            screenTimeoutHandler.removeCallbacks(screenTimeoutRunnable);
        }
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
        // Runs for every touch event, moves included, before any view receives it: each event
        // restarts the 30-minute timeout and moves the event layer to the end of the child list,
        // where its Z already keeps it on top. lastTouchX holds the X of the latest event.
        lastTouchX = ev.getX();
        if (eventLayerView != null) {
            eventLayerView.bringToFront();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 打印视图层级结构
     */
    private void logViewHierarchy(View view, int level) {
        // Logs one line per view, indented by two dashes per depth, recursing depth first through
        // ViewGroups; onCreate's post runnable calls it once from the root with depth 0.
        StringBuilder sb = new StringBuilder();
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
        // Logs the drawing view's state and re-asserts visibility. bringToFront only changes its
        // child index; its Z of 50 still keeps it under the number, text and event layers.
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
        // Draws the swatch as a white-ringed oval and pulses it to 1.1× for 80 ms and back over
        // another 80 ms, then records the color as currentColor and persists it in PenManager. It
        // does not recolor the drawing view or the balls; callers do that themselves.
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
        currentColor = color;

        penManager.setPenColor(color);
    }
    
    // 颜色和大小选择对话框
    private void showColorSizePickerDialog() {
        // 使用带有主题的BottomSheetDialog
        View view = getLayoutInflater().inflate(R.layout.dialog_color_size_picker, null);
        
        // 使用自定义的ThemedBottomSheetDialogBuilder
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        // Each call inflates a fresh dialog. Swatches are colored from
        // PenManager.PREDEFINED_COLORS by position, indices 0 to 7 in layout order, so each view
        // id names a slot rather than a fixed color. A swatch tap applies the color at once and
        // closes the dialog; the size slider applies and saves each step without closing it.
        builder.setView(view);
        builder.setTitle("颜色和大小");
        builder.setDimAmount(0f); // 设置为0，禁用背景暗化
        builder.setBackgroundAlpha(0.95f); // 设置背景透明度，产生半透明效果
        ThemedBottomSheetDialog dialog = builder.create();
        
        // 设置对话框宽度为屏幕的70%
        if (dialog.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // 70 % of the display width, e.g. 1080 px gives 756 px; the int cast drops any
            // fraction.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7); // 宽度设为屏幕宽度的70%
            dialog.getWindow().setAttributes(lp);
        }
        
        // 获取关闭按钮
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        
        // 获取颜色选择器
        FrameLayout colorRed = view.findViewById(R.id.color_red);
        FrameLayout colorBlue = view.findViewById(R.id.color_blue);
        FrameLayout colorGreen = view.findViewById(R.id.color_green);
        FrameLayout colorCyan = view.findViewById(R.id.color_cyan);
        FrameLayout colorPurple = view.findViewById(R.id.color_purple);
        FrameLayout colorOrange = view.findViewById(R.id.color_orange);
        FrameLayout colorPink = view.findViewById(R.id.color_pink);
        FrameLayout colorBlack = view.findViewById(R.id.color_black);
        
        // 获取颜色板和尺寸板
        LinearLayout colorPanel = view.findViewById(R.id.color_panel);
        LinearLayout sizePanel = view.findViewById(R.id.size_panel);
        
        // 获取当前主题颜色
        int primaryColor = com.belrelin.caiwang.utils.ThemeManager.getPrimaryColor(this);
        int backgroundColor = com.belrelin.caiwang.utils.ThemeManager.getBackgroundColor(this);
        int textColor = com.belrelin.caiwang.utils.ThemeManager.getTextColor(this);
        boolean isDarkTheme = com.belrelin.caiwang.utils.ThemeManager.isDarkTheme(this);
        
        // 根据主题调整图标颜色
        int iconColor = isDarkTheme ? Color.WHITE : primaryColor;
        
        // 应用主题颜色到面板背景
        LinearLayout[] panels = {colorPanel, sizePanel};
        for (LinearLayout panel : panels) {
            if (panel != null) {
                // 设置面板背景
                GradientDrawable background = new GradientDrawable();
                background.setColor(backgroundColor);
                // 240 of 255 keeps each panel slightly translucent over the canvas.
                background.setAlpha(240); // 设置透明度
                background.setCornerRadius(16);
                background.setStroke(2, Color.LTGRAY);
                panel.setBackground(background);
                
                // 设置面板内文字颜色为主题文本颜色
                for (int i = 0; i < panel.getChildCount(); i++) {
                    View child = panel.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(textColor);
                    }
                }
            }
        }
        
        // 应用颜色到圆形按钮
        FrameLayout[] colorButtons = {colorRed, colorBlue, colorGreen, colorCyan, colorPurple, colorOrange, colorPink, colorBlack};
        int[] colorValues = {PenManager.PREDEFINED_COLORS[0], PenManager.PREDEFINED_COLORS[1], 
                           PenManager.PREDEFINED_COLORS[2], PenManager.PREDEFINED_COLORS[3],
                           PenManager.PREDEFINED_COLORS[4], PenManager.PREDEFINED_COLORS[5],
                           PenManager.PREDEFINED_COLORS[6], PenManager.PREDEFINED_COLORS[7]};
        
        // addCheckmarkToColorView creates the hidden check icon on first use and shows it for
        // currentColor; updateColorCheckmarks below then sets all eight again, and its result is
        // the one that stands.
        for (int i = 0; i < colorButtons.length; i++) {
            FrameLayout colorButton = colorButtons[i];
            if (colorButton != null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(colorValues[i]);
                bg.setStroke(2, Color.WHITE);
                colorButton.setBackground(bg);
                
                // 重要：必须向颜色按钮内添加勾选图标
                addCheckmarkToColorView(colorButton, colorValues[i]);
            }
        }
        
        // 更新颜色选择器中的勾选图标
        updateColorCheckmarks(view, currentColor);
        
        // 获取大小设置
        SeekBar sizeSeekBar = view.findViewById(R.id.size_seekbar);
        TextView sizeValueText = view.findViewById(R.id.size_value);
        
        // 设置当前画笔大小
        int currentSize = penManager.getPenSize();
        sizeSeekBar.setProgress(currentSize);
        sizeSeekBar.setMax(penManager.getPenMaxSize());
        sizeValueText.setText(String.valueOf(currentSize));
        
        // 设置进度变化监听器
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeValueText.setText(String.valueOf(progress));
                // Stroke width never goes below 1: dragging to 0 shows "0" in the label but sets
                // and saves a width of 1.
                int sizeToSet = progress < 1 ? 1 : progress;
                drawingView.setStrokeWidth(sizeToSet);
                // Saved on every progress step while dragging, not only on release.
                penManager.setPenSize(sizeToSet);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 不需要处理
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 不需要处理
            }
        });
        
        // 根据当前主题调整SeekBar和其他视图的颜色
        sizeValueText.setTextColor(iconColor);
        
        // 设置SeekBar的颜色 - 暗色模式使用白色，亮色模式使用primaryColor
        boolean useWhiteInDarkMode = com.belrelin.caiwang.utils.ThemeManager.isDarkTheme(this);
        // In a dark theme iconColor is already white, so both branches give the same slider color.
        int sliderColor = useWhiteInDarkMode ? Color.WHITE : iconColor;
        sizeSeekBar.setProgressTintList(android.content.res.ColorStateList.valueOf(sliderColor));
        sizeSeekBar.setThumbTintList(android.content.res.ColorStateList.valueOf(sliderColor));
        
        // 设置进度背景颜色 - 暗色模式使用灰色
        if (useWhiteInDarkMode) {
            sizeSeekBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.GRAY));
        }
        
        if (closeButton != null) {
            closeButton.setColorFilter(textColor);
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        // 设置标题文本颜色
        LinearLayout dialogRoot = (LinearLayout) view;
        if (dialogRoot.getChildCount() > 0) {
            View header = dialogRoot.getChildAt(0);
            if (header instanceof RelativeLayout) {
                for (int i = 0; i < ((RelativeLayout) header).getChildCount(); i++) {
                    View child = ((RelativeLayout) header).getChildAt(i);
                    if (child instanceof TextView) {
                        // 确保标题使用主题文本颜色
                        ((TextView) child).setTextColor(textColor);
                        break; // 一旦找到并设置了就退出循环
                    }
                }
            }
        }
        
        // 设置点击事件：所有颜色按钮共用一个监听器
        View.OnClickListener colorClickListener = v -> {
            // Black, slot 7, is the fallback if the tapped view matches none of the eight
            // swatches.
            int selectedColor = PenManager.PREDEFINED_COLORS[7];
            if (v == colorRed) {
                selectedColor = PenManager.PREDEFINED_COLORS[0];
            } else if (v == colorBlue) {
                selectedColor = PenManager.PREDEFINED_COLORS[1];
            } else if (v == colorGreen) {
                selectedColor = PenManager.PREDEFINED_COLORS[2];
            } else if (v == colorCyan) {
                selectedColor = PenManager.PREDEFINED_COLORS[3];
            } else if (v == colorPurple) {
                selectedColor = PenManager.PREDEFINED_COLORS[4];
            } else if (v == colorOrange) {
                selectedColor = PenManager.PREDEFINED_COLORS[5];
            } else if (v == colorPink) {
                selectedColor = PenManager.PREDEFINED_COLORS[6];
            } else if (v == colorBlack) {
                selectedColor = PenManager.PREDEFINED_COLORS[7];
            }
            // Applies the color to the pen, the indicator (which also saves it) and the balls; the
            // dialog closes only when the second 50 ms step of the 0.9× press animation ends,
            // about 100 ms after the tap.
            drawingView.setColor(selectedColor);
            updateColorIndicator(selectedColor);
            
            // 同步号码球颜色
            if (numberLayerView != null) {
                // The same eleven ball keys as in onCreate, all set to the chosen color.
                numberLayerView.setBallColor(-2, selectedColor);
                for (int i = 0; i < 10; i++) {
                    numberLayerView.setBallColor(i, selectedColor);
                }
                numberLayerView.invalidate();
            }
            
            // 点击缩放动画结束后关闭对话框
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50)
                    .withEndAction(() -> v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50)
                            .withEndAction(() -> dialog.dismiss()).start()).start();
        };
        colorRed.setOnClickListener(colorClickListener);
        colorBlue.setOnClickListener(colorClickListener);
        colorGreen.setOnClickListener(colorClickListener);
        colorCyan.setOnClickListener(colorClickListener);
        colorPurple.setOnClickListener(colorClickListener);
        colorOrange.setOnClickListener(colorClickListener);
        colorPink.setOnClickListener(colorClickListener);
        colorBlack.setOnClickListener(colorClickListener);
        
        // 显示对话框
        dialog.show();
    }
    
    // 更新颜色选择器中的勾选图标
    private void updateColorCheckmarks(View dialogView, int selectedColor) {
        // 找到所有颜色圆形视图
        FrameLayout colorRed = dialogView.findViewById(R.id.color_red);
        // Hides the check icon in each of the eight swatches, then shows the first whose palette
        // slot equals selectedColor by exact ARGB value. A color outside the palette leaves every
        // swatch unchecked, and a swatch without a check icon is skipped.
        FrameLayout colorBlue = dialogView.findViewById(R.id.color_blue);
        FrameLayout colorGreen = dialogView.findViewById(R.id.color_green);
        FrameLayout colorCyan = dialogView.findViewById(R.id.color_cyan);
        FrameLayout colorPurple = dialogView.findViewById(R.id.color_purple);
        FrameLayout colorOrange = dialogView.findViewById(R.id.color_orange);
        FrameLayout colorPink = dialogView.findViewById(R.id.color_pink);
        FrameLayout colorBlack = dialogView.findViewById(R.id.color_black);
        
        // 直接查找每个颜色视图中的勾选图标
        ImageView checkRed = findCheckmarkInColorView(colorRed);
        ImageView checkBlue = findCheckmarkInColorView(colorBlue);
        ImageView checkGreen = findCheckmarkInColorView(colorGreen);
        ImageView checkCyan = findCheckmarkInColorView(colorCyan);
        ImageView checkPurple = findCheckmarkInColorView(colorPurple);
        ImageView checkOrange = findCheckmarkInColorView(colorOrange);
        ImageView checkPink = findCheckmarkInColorView(colorPink);
        ImageView checkBlack = findCheckmarkInColorView(colorBlack);
        
        // 首先隐藏所有勾选图标
        if (checkRed != null) checkRed.setVisibility(View.GONE);
        if (checkBlue != null) checkBlue.setVisibility(View.GONE);
        if (checkGreen != null) checkGreen.setVisibility(View.GONE);
        if (checkCyan != null) checkCyan.setVisibility(View.GONE);
        if (checkPurple != null) checkPurple.setVisibility(View.GONE);
        if (checkOrange != null) checkOrange.setVisibility(View.GONE);
        if (checkPink != null) checkPink.setVisibility(View.GONE);
        if (checkBlack != null) checkBlack.setVisibility(View.GONE);
        
        // 然后显示选中颜色的勾选图标
        if (selectedColor == PenManager.PREDEFINED_COLORS[0] && checkRed != null) {
            checkRed.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[1] && checkBlue != null) {
            checkBlue.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[2] && checkGreen != null) {
            checkGreen.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[3] && checkCyan != null) {
            checkCyan.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[4] && checkPurple != null) {
            checkPurple.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[5] && checkOrange != null) {
            checkOrange.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[6] && checkPink != null) {
            checkPink.setVisibility(View.VISIBLE);
        } else if (selectedColor == PenManager.PREDEFINED_COLORS[7] && checkBlack != null) {
            checkBlack.setVisibility(View.VISIBLE);
        }
    }
    
    // 辅助方法：在颜色视图中查找勾选图标
    private ImageView findCheckmarkInColorView(FrameLayout colorView) {
        // Returns the first ImageView child, which addCheckmarkToColorView has added by the time
        // updateColorCheckmarks runs; null for a missing swatch or one with no ImageView.
        if (colorView == null) return null;
        
        for (int i = 0; i < colorView.getChildCount(); i++) {
            View child = colorView.getChildAt(i);
            if (child instanceof ImageView) {
                return (ImageView) child;
            }
        }
        
        return null;
    }
    
    // 辅助方法：向颜色视图添加勾选图标
    private void addCheckmarkToColorView(FrameLayout colorView, int color) {
        // 检查是否已有勾选图标
        boolean hasCheckmark = false;
        // Adds a centered white check icon, scaled 1.2×, only when the swatch has no ImageView
        // child yet, so repeated calls on the same view never stack icons; its visibility is then
        // set from currentColor.
        for (int i = 0; i < colorView.getChildCount(); i++) {
            if (colorView.getChildAt(i) instanceof ImageView) {
                hasCheckmark = true;
                break;
            }
        }
        
        // 如果没有勾选图标，则添加一个
        if (!hasCheckmark) {
            // 创建勾选图标
            ImageView checkmark = new ImageView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            checkmark.setLayoutParams(params);
            checkmark.setImageResource(R.drawable.ic_check);
            checkmark.setScaleX(1.2f);
            checkmark.setScaleY(1.2f);
            checkmark.setColorFilter(Color.WHITE);
            checkmark.setVisibility(View.GONE); // 默认隐藏
            colorView.addView(checkmark);
        }
        
        // 查找勾选图标，更新可见性
        ImageView checkmark = null;
        for (int i = 0; i < colorView.getChildCount(); i++) {
            View child = colorView.getChildAt(i);
            if (child instanceof ImageView) {
                checkmark = (ImageView) child;
                break;
            }
        }
        
        // 更新勾选图标可见性
        if (checkmark != null) {
            checkmark.setVisibility(currentColor == color ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * 显示画笔工具对话框
     */
    private void showDrawingToolsDialog() {
        // 使用带有主题的BottomSheetDialog
        View view = getLayoutInflater().inflate(R.layout.dialog_drawing_tools, null);
        
        // 使用自定义的ThemedBottomSheetDialogBuilder
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        // Eight tool entries each set the drawing view's mode, currentDrawMode and the tool button
        // icon together, then close the dialog; keep those three in step when adding a mode. The
        // edge-line and dashed-line entries are optional in the layout, while the other six are
        // used without a null check.
        builder.setView(view);
        builder.setTitle("画笔工具");
        builder.setDimAmount(0f); // 设置为0，禁用背景暗化
        builder.setBackgroundAlpha(0.95f); // 设置背景透明度，产生半透明效果
        ThemedBottomSheetDialog dialog = builder.create();
        
        // 设置对话框宽度为屏幕的70%
        if (dialog.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7); // 宽度设为屏幕宽度的70%
            dialog.getWindow().setAttributes(lp);
        }
        
        // 获取关闭按钮
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        
        // 获取当前主题颜色
        int primaryColor = com.belrelin.caiwang.utils.ThemeManager.getPrimaryColor(this);
        com.belrelin.caiwang.utils.ThemeManager.getBackgroundColor(this);
        com.belrelin.caiwang.utils.ThemeManager.getTextColor(this);
        boolean isDarkTheme = com.belrelin.caiwang.utils.ThemeManager.isDarkTheme(this);
        
        // 根据主题调整图标颜色
        int iconColor = isDarkTheme ? Color.WHITE : primaryColor;
        
        // 设置关闭按钮颜色
        if (closeButton != null) {
            closeButton.setColorFilter(iconColor);
        }
        
        // 设置标题颜色
        TextView titleTextView = view.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }
        
        // 获取所有工具项
        View smartPen = view.findViewById(R.id.tool_smart_pen);
        View eraser = view.findViewById(R.id.tool_eraser);
        View line = view.findViewById(R.id.tool_line);
        View freeDraw = view.findViewById(R.id.tool_free_draw);
        View circle = view.findViewById(R.id.tool_circle);
        View rectangle = view.findViewById(R.id.tool_rectangle);
        View edgeLine = view.findViewById(R.id.tool_edge_line);
        View dashedLine = view.findViewById(R.id.tool_dashed_line);
        
        // 设置所有图标和文本颜色
        View[] toolViews = {smartPen, eraser, line, freeDraw, circle, rectangle, edgeLine, dashedLine};
        // Colors the direct TextView and ImageView children of each tool entry; entries that are
        // missing or not ViewGroups are skipped.
        for (View toolView : toolViews) {
            if (toolView != null && toolView instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) toolView;
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(iconColor);
                    } else if (child instanceof ImageView) {
                        // 暗色模式下图标使用纯白色
                        ImageView icon = (ImageView) child;
                        // In a dark theme iconColor is already white, so this gives iconColor
                        // either way.
                        icon.setColorFilter(isDarkTheme ? Color.WHITE : iconColor);
                    }
                }
            }
        }
        
        // 确保对话框标题也使用主题颜色
        dialog.setOnShowListener(dialogInterface -> {
            // Runs on show and recolors both the support title view and the layout's title_text,
            // whichever of them exists.
            if (dialog.getWindow() != null) {
                View titleView = dialog.getWindow().findViewById(androidx.appcompat.R.id.title);
                if (titleView instanceof TextView) {
                    ((TextView) titleView).setTextColor(iconColor);
                }
            }
            
            // 确保标题文本也使用主题颜色
            TextView titleText = dialog.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setTextColor(iconColor);
            }
        });
        
        // 设置关闭按钮点击事件
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        // 设置点击事件
        smartPen.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.MODE_SMART);
            currentDrawMode = DrawingView.MODE_SMART;
            btnDrawingTools.setImageResource(R.drawable.ic_smart_pen);
            dialog.dismiss();
        });
        
        eraser.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.MODE_ERASE);
            currentDrawMode = DrawingView.MODE_ERASE;
            btnDrawingTools.setImageResource(R.drawable.ic_eraser);
            dialog.dismiss();
        });
        
        line.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.MODE_LINE);
            currentDrawMode = DrawingView.MODE_LINE;
            btnDrawingTools.setImageResource(R.drawable.ic_line);
            dialog.dismiss();
        });
        
        freeDraw.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.MODE_FREE);
            currentDrawMode = DrawingView.MODE_FREE;
            btnDrawingTools.setImageResource(R.drawable.ic_free_draw);
            dialog.dismiss();
        });
        
        circle.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.MODE_CIRCLE);
            currentDrawMode = DrawingView.MODE_CIRCLE;
            btnDrawingTools.setImageResource(R.drawable.ic_circle);
            dialog.dismiss();
        });
        
        rectangle.setOnClickListener(v -> {
            drawingView.setDrawMode(DrawingView.MODE_RECTANGLE);
            currentDrawMode = DrawingView.MODE_RECTANGLE;
            btnDrawingTools.setImageResource(R.drawable.ic_rectangle);
            dialog.dismiss();
        });
        
        // 设置线和虚线模式点击事件
        if (edgeLine != null) {
            edgeLine.setOnClickListener(v -> {
                drawingView.setDrawMode(DrawingView.MODE_EDGE_LINE);
                currentDrawMode = DrawingView.MODE_EDGE_LINE;
                btnDrawingTools.setImageResource(R.drawable.ic_edge_line);
                dialog.dismiss();
            });
        }
        
        if (dashedLine != null) {
            dashedLine.setOnClickListener(v -> {
                drawingView.setDrawMode(DrawingView.MODE_DASHED_LINE);
                currentDrawMode = DrawingView.MODE_DASHED_LINE;
                btnDrawingTools.setImageResource(R.drawable.ic_dashed_line);
                dialog.dismiss();
            });
        }
        
        // 显示对话框
        dialog.show();
    }

    /**
     * Saves the band from calculateStartY() down to the grid's bottom edge as a PNG in
     * DCIM/BelreLinCaiWang/images, then calls saveDrawing() only if no exception came first. The two
     * early returns (insert failed, mkdirs failed) skip saveDrawing as well.
     */
    private void saveAsImage() {
        // Export example: a grid 3000 px tall with 50 px cells and no stroke above the last 20
        // rows gives startY 2000 and an image 1000 px tall. The JSON save at the end runs after
        // every completed export, whether or not hasUnsavedChanges is set.
        try {
            // 创建图片文件名
            String fileName = getNormalizedLotteryType(lotteryType) + "_" + 
                new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(new java.util.Date()) + ".png";

            // 计算有图像内容的区域
            int startY = calculateStartY();
            int endY = gridLayerView.getMeasuredHeight();
            // A grid shorter than 20 rows gives a negative startY, e.g. 600 px tall with 50 px
            // cells gives startY −400 and height 1000, so the image is taller than the grid with
            // white space above it.
            int height = endY - startY;

            // 记录保存区域信息
            Log.d("DrawingRulesEditActivity", "保存图片区域: startY=" + startY + ",, height=" + height);

            // API 29 and up insert the image through MediaStore under DCIM with a relative path;
            // older versions write the file directly into the public DCIM directory and then ask
            // the media scanner to index it. Both branches render the bitmap the same way.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10及以上版本使用MediaStore API
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, 
                          android.os.Environment.DIRECTORY_DCIM + "/BelreLinCaiWang/images");
                
                android.net.Uri imageUri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Returning here skips both the image and the JSON save.
                if (imageUri == null) {
                    Toast.makeText(this, "创建图片文件失败", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 创建带有网格线的Bitmap，只包含有内容的区域
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    frameLayout.getWidth(), height, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                // White is painted first, so transparent parts of the layers come out white in the
                // PNG.
                canvas.drawColor(Color.WHITE);
                
                // 平移画布以只显示有内容的区域
                canvas.save();
                // Shifting up by startY puts the layers' content at y = startY on the bitmap's top
                // edge.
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
                if (outputStream != null) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream);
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
        // Chooses the image's top edge: by default the top of the last 20 rows (grid height minus
        // 20 × cell height, the product truncated), or the top of the highest stroke when that
        // lies at or above the default. Example: height 3000 and cell 50 give 2000; a stroke
        // snapped to y 1500 moves the top to 1500, while one at 2500 leaves 2000.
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
        
        // No points means no strokes, and -1 tells calculateStartY to keep its default.
        if (allPoints.isEmpty()) {
            return -1;
        }
        
        // Linear scan for the smallest y over all stroke points, keeping the x of that point; ties
        // keep the first point found. The point is then snapped to the top of the grid cell
        // containing it, or used raw when no cell contains it. Example: a point at (130, 1523)
        // inside a cell spanning y 1500 to 1550 returns 1500.
        float minY = Float.MAX_VALUE;
        float minX = 0;

        for (Map<String, Float> point : allPoints) {
            float y = point.get("y");
            if (y < minY) {
                minY = y;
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
        // Builds the launcher used by the save button. A grant only logs, so the user taps save
        // again. On denial, if any required permission can still show a rationale, the first
        // settings hint is shown and the loop stops; if none can, the message for permanently
        // disabled permission is shown instead.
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
        // The listener may be called off the main thread, so flag and UI updates go through
        // runOnUiThread; onActivityResult installs the same listener on the recorder that replaces
        // this one.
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
                    // A null output path means there is no file to report, so only the UI is
                    // reset.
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
        // Offers two rows, position 0 with audio and position 1 without, with text colored for the
        // theme. A tap stores the choice in the Intent extras, then asks for the microphone, asks
        // for legacy storage, or goes straight to the capture request.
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
            boolean withAudio = (position == 0);
            Log.d("DrawingRulesEditActivity", "用户选择: " + (withAudio ? "包含音频" : "不包含音频"));
            // Kept until the permission answers come back (onRequestPermissionsResult reads it).
            getIntent().putExtra("with_audio", withAudio);
            
            // When either permission has to be requested, recording does not start from this tap,
            // and the dialog is closed anyway.
            if (withAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 需要请求麦克风权限
                Log.d("DrawingRulesEditActivity", "请求麦克风权限");
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
            } else {
                // 检查存储权限
                if (lacksLegacyStoragePermission()) {
                    // 需要请求存储权限
                    Log.d("DrawingRulesEditActivity", "请求存储权限");
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                } else {
                    // 开始录制
                    Log.d("DrawingRulesEditActivity", "开始屏幕录制");
                    startScreenRecording(withAudio);
                }
            }
            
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
        // Stores the audio choice again, since the permission path may have turned it off, and
        // asks the recorder for capture permission; the answer arrives in onActivityResult, which
        // starts the service and then the recording.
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
        // Acts only when the recorder reports an active recording; isRecording itself is reset by
        // onRecordingStopped, not here. The service is stopped inside its own try, so a failure
        // there is only logged.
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
        // Switches the record button between the recording and idle icons and drives the label
        // next to it, which is the first TextView among the button's siblings. While recording the
        // label shows whole seconds since this call, e.g. 2.9 s elapsed shows "2s"; the count is
        // recomputed from the start stamp on each tick, so late reposts do not add up.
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
                    // Removing the previous runnable before creating a new one keeps a single
                    // counter running when this runs twice for one start, as when both
                    // onRecordingStarted and a successful startRecordingDirect report it; the
                    // count then restarts from the later call.
                    recordingTimeHandler.removeCallbacks(recordingTimeRunnable);
                } else {
                    recordingTimeHandler = new Handler();
                }
                
                // 创建新的计时器
                recordingTimeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Stops rescheduling itself once isRecording is false, even if the stop
                        // branch's removeCallbacks has not run yet.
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
                // Restores the label from the record string resource, replacing the seconds text.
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
    
    /**
     * Only REQUEST_SCREEN_CAPTURE is handled. On RESULT_OK with data, the recording service is
     * started (as a foreground service from API 26), a new recorder with the same status listener
     * replaces the old one, and 500 ms later startRecordingDirect receives the capture result and
     * the saved audio choice. A false return shows the failure toast; cancel or missing data shows
     * the permission-required toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DrawingRulesEditActivity", "收到Activity结果: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + (data != null ? "非空" : "空"));
        
        // Any other request code is ignored.
        if (requestCode == REQUEST_SCREEN_CAPTURE) { // 屏幕录制权限请求
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                Log.d("DrawingRulesEditActivity", "用户授予了屏幕录制权限");
                try {
                    // 获取保存的录音选项
                    boolean withAudio = getIntent().getBooleanExtra("with_audio", false);
                    
                    // 启动前台服务
                    Intent serviceIntent = new Intent(this, ScreenRecordingService.class);
                    serviceIntent.setAction("START_RECORDING");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    
                    // 重新创建录制器并设置监听器
                    screenRecorder = new ScreenRecorder(this);
                    // Same listener as in setupScreenRecorder: flag and UI updates on the main
                    // thread, and a toast with the output path when one is reported.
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
                        
                        // On success the state is set here directly as well; if onRecordingStarted
                        // also fires, updateRecordingUI runs a second time and restarts the
                        // counter.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("DrawingRulesEditActivity", "收到权限请求结果: requestCode=" + requestCode);
        // Recording starts only after both the microphone and storage requests have been answered.
        // A refused microphone still goes on to ask for storage and then records without audio.
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // Microphone permission result
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("DrawingRulesEditActivity", "麦克风权限已授予");
                if (lacksLegacyStoragePermission()) {
                    Log.d("DrawingRulesEditActivity", "请求存储权限");
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                } else {
                    startScreenRecording(true);
                }
            } else {
                Log.d("DrawingRulesEditActivity", "麦克风权限被拒绝");
                Toast.makeText(this, R.string.audio_permission_required, Toast.LENGTH_SHORT).show();
                getIntent().putExtra("with_audio", false);
                if (lacksLegacyStoragePermission()) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                } else {
                    startScreenRecording(false);
                }
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Storage permission result
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("DrawingRulesEditActivity", "存储权限已授予");
                // The audio choice made in the options list (false once the microphone is refused).
                startScreenRecording(getIntent().getBooleanExtra("with_audio", false));
            } else {
                // A storage refusal ends the flow; nothing is recorded and the audio extra keeps
                // its value.
                Log.d("DrawingRulesEditActivity", "存储权限被拒绝");
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 仅在Android 10以下需要旧版存储写入权限
    private boolean lacksLegacyStoragePermission() {
        // Example: on API 28 without WRITE_EXTERNAL_STORAGE granted this returns true; on API 29
        // and later it returns false whatever has been granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Cleans up in this order after super: the screen timeout, a running recording, the recorder
     * itself, the seconds counter and the theme animation manager. The handler fields are set to
     * null after their queues are emptied.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.screenTimeoutHandler != null && this.screenTimeoutRunnable != null) {
            this.screenTimeoutHandler.removeCallbacks(this.screenTimeoutRunnable);
            this.screenTimeoutHandler = null;
            this.screenTimeoutRunnable = null;
        }
        if (this.isRecording) {
            stopScreenRecording();
        }
        if (this.screenRecorder != null) {
            this.screenRecorder.release();
        }
        if (this.recordingTimeHandler != null) {
            this.recordingTimeHandler.removeCallbacksAndMessages(null);
            this.recordingTimeHandler = null;
        }
        if (this.themeAnimationManager != null) {
            this.themeAnimationManager.cleanup();
        }
    }

    /**
     * The badge shows the undo history size and is hidden at zero.
     */
    private void updateUndoCount() {
        // Relies on tvUndoCount bound in initViews; every path that records, undoes, clears or
        // loads calls this afterwards.
        int count = this.undoManager.getHistorySize();
        if (count > 0) {
            this.tvUndoCount.setVisibility(View.VISIBLE);
            this.tvUndoCount.setText(String.valueOf(count));
        } else {
            this.tvUndoCount.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the add-text sheet at 80 % of the display width. Font size starts from PenManager and
     * moves in steps of 2; minus works only above 8 and plus only below 72, so from 16 the range
     * is 8 to 72, and from an odd 15 it is 7 to 73. Color starts from lastSelectedTextColor and is
     * remembered only when non-empty text is confirmed.
     */
    private void showTextEditorDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_editor, null);
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        builder.setView(dialogView);
        builder.setTitle("添加文字");
        builder.setDimAmount(0.0f);
        builder.setBackgroundAlpha(0.95f);
        ThemedBottomSheetDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8d);
            dialog.getWindow().setAttributes(layoutParams);
        }
        EditText editText = dialogView.findViewById(R.id.edit_text_input);
        ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_text);
        ImageButton btnFontSizeDecrease = dialogView.findViewById(R.id.btn_font_size_decrease);
        ImageButton btnFontSizeIncrease = dialogView.findViewById(R.id.btn_font_size_increase);
        final TextView tvFontSize = dialogView.findViewById(R.id.tv_font_size);
        RadioGroup radioGroupStyle = dialogView.findViewById(R.id.radio_group_text_style);
        RadioButton radioSolid = dialogView.findViewById(R.id.radio_solid_text);
        RadioButton radioHollow = dialogView.findViewById(R.id.radio_hollow_text);
        View colorRed = dialogView.findViewById(R.id.color_red);
        View colorBlue = dialogView.findViewById(R.id.color_blue);
        View colorGreen = dialogView.findViewById(R.id.color_green);
        View colorCyan = dialogView.findViewById(R.id.color_cyan);
        View colorPurple = dialogView.findViewById(R.id.color_purple);
        View colorOrange = dialogView.findViewById(R.id.color_orange);
        View colorBlack = dialogView.findViewById(R.id.color_black);
        View colorWhite = dialogView.findViewById(R.id.color_white);
        ImageView checkRed = dialogView.findViewById(R.id.check_red);
        ImageView checkBlue = dialogView.findViewById(R.id.check_blue);
        ImageView checkGreen = dialogView.findViewById(R.id.check_green);
        ImageView checkCyan = dialogView.findViewById(R.id.check_cyan);
        ImageView checkPurple = dialogView.findViewById(R.id.check_purple);
        ImageView checkOrange = dialogView.findViewById(R.id.check_orange);
        ImageView checkBlack = dialogView.findViewById(R.id.check_black);
        ImageView checkWhite = dialogView.findViewById(R.id.check_white);
        int bgColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        int primaryColor = ThemeManager.getPrimaryColor(this);
        // In a dark theme, controls are drawn white, because the primary color may not stand out
        // against a dark background.
        int controlColor = ThemeManager.isDarkTheme(this) ? Color.WHITE : primaryColor;
        TextView titleText = dialogView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        if (btnClose != null) {
            btnClose.setColorFilter(controlColor);
        }
        tvFontSize.setTextColor(controlColor);
        TextView labelFontSize = dialogView.findViewById(R.id.label_font_size);
        TextView labelStyle = dialogView.findViewById(R.id.label_style);
        TextView labelColor = dialogView.findViewById(R.id.label_color);
        if (labelFontSize != null) {
            labelFontSize.setTextColor(textColor);
        }
        if (labelStyle != null) {
            labelStyle.setTextColor(textColor);
        }
        if (labelColor != null) {
            labelColor.setTextColor(textColor);
        }
        radioSolid.setButtonTintList(ColorStateList.valueOf(controlColor));
        radioHollow.setButtonTintList(ColorStateList.valueOf(controlColor));
        radioSolid.setTextColor(controlColor);
        radioHollow.setTextColor(controlColor);
        btnConfirm.setBackgroundColor(ThemeManager.isDarkTheme(this) ? Color.parseColor("#333333") : controlColor);
        tvFontSize.setText(String.valueOf(this.penManager.getTextSize()));
        // AtomicInteger serves as a mutable holder that the click lambdas share; every access
        // happens in click handlers on the main thread.
        final AtomicInteger selectedTextColor = new AtomicInteger(lastSelectedTextColor);
        updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        btnFontSizeDecrease.setOnClickListener(v -> {
            // Parses the label's own text, which only these buttons and the initial PenManager
            // value ever set, so it holds an integer.
            int size = Integer.parseInt(tvFontSize.getText().toString());
            if (size > 8) {
                tvFontSize.setText(String.valueOf(size - 2));
            }
        });
        btnFontSizeIncrease.setOnClickListener(v -> {
            int size = Integer.parseInt(tvFontSize.getText().toString());
            if (size < 72) {
                tvFontSize.setText(String.valueOf(size + 2));
            }
        });
        colorRed.setOnClickListener(v -> {
            selectedTextColor.set(Color.RED);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorBlue.setOnClickListener(v -> {
            selectedTextColor.set(Color.BLUE);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorGreen.setOnClickListener(v -> {
            selectedTextColor.set(Color.GREEN);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorCyan.setOnClickListener(v -> {
            selectedTextColor.set(Color.CYAN);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorPurple.setOnClickListener(v -> {
            selectedTextColor.set(Color.parseColor("#9C27B0"));
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorOrange.setOnClickListener(v -> {
            selectedTextColor.set(Color.parseColor("#FF9800"));
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorBlack.setOnClickListener(v -> {
            selectedTextColor.set(Color.BLACK);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        colorWhite.setOnClickListener(v -> {
            selectedTextColor.set(Color.WHITE);
            updateTextColorCheckmarks(dialogView, selectedTextColor.get());
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        // Empty or whitespace-only text just closes the dialog. Otherwise the text goes to the
        // text layer and is recorded through addTextOperation, not the recordOperation used by the
        // layer's own change callbacks, and the badge and dirty flag are updated here.
        btnConfirm.setOnClickListener(v -> {
            String text = editText.getText().toString().trim();
            if (!text.isEmpty()) {
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 开始添加文本，text=" + text);
                int textSize = Integer.parseInt(tvFontSize.getText().toString());
                boolean isHollow = radioHollow.isChecked();
                lastSelectedTextColor = selectedTextColor.get();
                this.penManager.setTextSize(textSize);
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 准备调用textLayerView.addText()");
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: textLayerView=" + (this.textLayerView != null ? "非空" : "空") + ", 可见性=" + (this.textLayerView != null ? this.textLayerView.getVisibility() == View.VISIBLE ? "可见" : "不可见" : "未知"));
                TextLayerView.TextItem textItem = this.textLayerView.addText(text, selectedTextColor.get(), textSize, isHollow, true);
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: textLayerView.addText()调用完成，返回textItem=" + (textItem != null ? textItem.id : "null"));
                UndoManager.TextOperationData textData = new UndoManager.TextOperationData(text, selectedTextColor.get(), textSize, isHollow, textItem);
                this.undoManager.addTextOperation(textData);
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 已添加到撤销管理器");
                updateUndoCount();
                this.hasUnsavedChanges = true;
                this.textLayerView.invalidate();
                Log.d("DrawingRulesEditActivity", "showTextEditorDialog: 已调用textLayerView.invalidate()");
            }
            dialog.dismiss();
            // Runs after every confirm, text added or not, putting the text layer back at Z 300.
            ensureTextLayerVisibility();
        });
        dialog.show();
    }

    /**
     * Opened by the text layer's onTextEdit callback for one existing item. Fields start from the
     * item: size truncated to int (18.6 gives 18), style 0 as solid and anything else as hollow.
     * Unlike the add dialog, minus works only above 10, plus goes up to PenManager's text maximum,
     * and no white swatch handler is attached.
     */
    private void showTextEditorDialog(final TextLayerView.TextItem textItem) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_editor, null);
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        builder.setView(dialogView);
        builder.setTitle("编辑文字");
        builder.setDimAmount(0.0f);
        final EditText editText = dialogView.findViewById(R.id.edit_text_input);
        final TextView tvFontSize = dialogView.findViewById(R.id.tv_font_size);
        ImageButton btnFontSizeDecrease = dialogView.findViewById(R.id.btn_font_size_decrease);
        ImageButton btnFontSizeIncrease = dialogView.findViewById(R.id.btn_font_size_increase);
        final RadioGroup radioGroupStyle = dialogView.findViewById(R.id.radio_group_text_style);
        final RadioButton radioSolid = dialogView.findViewById(R.id.radio_solid_text);
        final RadioButton radioHollow = dialogView.findViewById(R.id.radio_hollow_text);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_text);
        final ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        int bgColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        int primaryColor = ThemeManager.getPrimaryColor(this);
        // In a dark theme the accent for the radio tints becomes white, and the confirm button
        // below turns black instead.
        if (ThemeManager.isDarkTheme(this)) {
            primaryColor = Color.WHITE;
        }
        dialogView.setBackgroundColor(bgColor);
        TextView titleText = dialogView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        if (btnClose != null) {
            btnClose.setColorFilter(textColor);
        }
        TextView labelFontSize = dialogView.findViewById(R.id.label_font_size);
        TextView labelStyle = dialogView.findViewById(R.id.label_style);
        TextView labelColor = dialogView.findViewById(R.id.label_color);
        TextView[] labels = {labelFontSize, labelStyle, labelColor};
        for (int i = 0; i < 3; i++) {
            TextView label = labels[i];
            if (label != null) {
                label.setTextColor(textColor);
            }
        }
        tvFontSize.setTextColor(textColor);
        if (btnFontSizeDecrease != null) {
            btnFontSizeDecrease.setColorFilter(textColor);
        }
        if (btnFontSizeIncrease != null) {
            btnFontSizeIncrease.setColorFilter(textColor);
        }
        radioSolid.setButtonTintList(ColorStateList.valueOf(primaryColor));
        radioHollow.setButtonTintList(ColorStateList.valueOf(primaryColor));
        radioSolid.setTextColor(textColor);
        radioHollow.setTextColor(textColor);
        btnConfirm.setBackgroundColor(ThemeManager.isDarkTheme(this) ? Color.BLACK : primaryColor);
        final View btnRed = dialogView.findViewById(R.id.color_red);
        final View btnBlue = dialogView.findViewById(R.id.color_blue);
        final View btnGreen = dialogView.findViewById(R.id.color_green);
        final View btnCyan = dialogView.findViewById(R.id.color_cyan);
        final View btnPurple = dialogView.findViewById(R.id.color_purple);
        final View btnOrange = dialogView.findViewById(R.id.color_orange);
        final View btnBlack = dialogView.findViewById(R.id.color_black);
        final ImageView checkRed = dialogView.findViewById(R.id.check_red);
        final ImageView checkBlue = dialogView.findViewById(R.id.check_blue);
        final ImageView checkGreen = dialogView.findViewById(R.id.check_green);
        final ImageView checkCyan = dialogView.findViewById(R.id.check_cyan);
        final ImageView checkPurple = dialogView.findViewById(R.id.check_purple);
        final ImageView checkOrange = dialogView.findViewById(R.id.check_orange);
        final ImageView checkBlack = dialogView.findViewById(R.id.check_black);
        editText.setText(textItem.text);
        tvFontSize.setText(String.valueOf((int) textItem.size));
        final int[] selectedColor = {textItem.color};
        if (textItem.style == 0) {
            radioSolid.setChecked(true);
        } else {
            radioHollow.setChecked(true);
        }
        final ThemedBottomSheetDialog dialog = builder.create();
        btnFontSizeDecrease.setOnClickListener(v -> {
            int size = Integer.parseInt(tvFontSize.getText().toString());
            if (size > 10) {
                tvFontSize.setText(String.valueOf(size - 2));
            }
        });
        btnFontSizeIncrease.setOnClickListener(v -> {
            int size = Integer.parseInt(tvFontSize.getText().toString());
            if (size < this.penManager.getTextMaxSize()) {
                tvFontSize.setText(String.valueOf(size + 2));
            }
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        final Runnable hideAllCheckmarks = () -> {
            checkRed.setVisibility(View.GONE);
            checkBlue.setVisibility(View.GONE);
            checkGreen.setVisibility(View.GONE);
            checkCyan.setVisibility(View.GONE);
            checkPurple.setVisibility(View.GONE);
            checkOrange.setVisibility(View.GONE);
            checkBlack.setVisibility(View.GONE);
        };
        // Only one checkmark is visible at a time. A color not in this list, such as white, leaves
        // none checked. Colors are compared by exact ARGB value; purple and orange are the add
        // dialog's.
        final Consumer<Integer> updateColorSelection = color -> {
            hideAllCheckmarks.run();
            if (color == Color.RED) {
                checkRed.setVisibility(View.VISIBLE);
            } else if (color == Color.BLUE) {
                checkBlue.setVisibility(View.VISIBLE);
            } else if (color == Color.GREEN) {
                checkGreen.setVisibility(View.VISIBLE);
            } else if (color == Color.CYAN) {
                checkCyan.setVisibility(View.VISIBLE);
            } else if (color == Color.parseColor("#9C27B0")) {
                checkPurple.setVisibility(View.VISIBLE);
            } else if (color == Color.parseColor("#FF9800")) {
                checkOrange.setVisibility(View.VISIBLE);
            } else if (color == Color.BLACK) {
                checkBlack.setVisibility(View.VISIBLE);
            }
        };
        updateColorSelection.accept(selectedColor[0]);
        View.OnClickListener colorClickListener = v -> {
            int newColor;
            // The else branch covers the black swatch, the only other view this listener is
            // attached to.
            if (v == btnRed) {
                newColor = Color.RED;
            } else if (v == btnBlue) {
                newColor = Color.BLUE;
            } else if (v == btnGreen) {
                newColor = Color.GREEN;
            } else if (v == btnCyan) {
                newColor = Color.CYAN;
            } else if (v == btnPurple) {
                newColor = Color.parseColor("#9C27B0");
            } else if (v == btnOrange) {
                newColor = Color.parseColor("#FF9800");
            } else {
                newColor = Color.BLACK;
            }
            selectedColor[0] = newColor;
            updateColorSelection.accept(newColor);
        };
        btnRed.setOnClickListener(colorClickListener);
        btnBlue.setOnClickListener(colorClickListener);
        btnGreen.setOnClickListener(colorClickListener);
        btnCyan.setOnClickListener(colorClickListener);
        btnPurple.setOnClickListener(colorClickListener);
        btnOrange.setOnClickListener(colorClickListener);
        btnBlack.setOnClickListener(colorClickListener);
        btnConfirm.setOnClickListener(v -> {
            String newText = editText.getText().toString().trim();
            // Empty text keeps the dialog open with a prompt, whereas the add dialog simply
            // closes.
            if (newText.isEmpty()) {
                Toast.makeText(this, "请输入文字", Toast.LENGTH_SHORT).show();
                return;
            }
            int newSize = Integer.parseInt(tvFontSize.getText().toString());
            int newStyle = radioSolid.isChecked() ? 0 : 1;
            lastSelectedTextColor = selectedColor[0];
            this.penManager.setTextSize(newSize);
            // This dialog records nothing in the undo history or the dirty flag itself; any
            // recording depends on updateTextItem raising the layer's onTextChanged callback.
            this.textLayerView.updateTextItem(textItem, newText, selectedColor[0], newSize, newStyle);
            dialog.dismiss();
        });
        if (dialogView.getParent() instanceof View) {
            ((View) dialogView.getParent()).setBackgroundColor(bgColor);
        }
        // Width is set after show() because window attributes can be replaced while the dialog is
        // shown.
        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    private void setupUndoManager() {
        // The manager holds the three layers it restores on undo. Each change callback below marks
        // the screen dirty, records one entry and refreshes the badge; drawing changes are
        // recorded as an empty DrawingOperationData, while ball and text callbacks hand over their
        // own data.
        this.undoManager = new UndoManager(this.drawingView, this.numberLayerView, this.textLayerView);

        // This activity receives both the text layer's change and edit callbacks, onTextChanged
        // and onTextEdit below.
        this.textLayerView.setOnTextChangedListener(this);

        this.drawingView.setOnDrawingChangedListener(() -> {
            hasUnsavedChanges = true;
            UndoManager.DrawingOperationData drawingData = new UndoManager.DrawingOperationData();
            this.undoManager.recordOperation(drawingData);
            updateUndoCount();
        });

        this.numberLayerView.setOnBallsChangedListener(data -> {
            hasUnsavedChanges = true;
            this.undoManager.recordOperation(data);
            updateUndoCount();
        });
    }

    @Override
    public void onTextChanged(UndoManager.TextOperationData data) {
        hasUnsavedChanges = true;
        this.undoManager.recordOperation(data);
        updateUndoCount();
    }

    @Override
    public void onTextEdit(TextLayerView.TextItem textItem) {
        showTextEditorDialog(textItem);
    }

    /**
     * 清除所有内容
     */
    private void clearAll() {
        // 清除画布
        drawingView.clearCanvas();
        // 清除所有彩球
        numberLayerView.clearAllBalls();
        // 清除所有文字
        textLayerView.clearAllText();

        // 清除网格中所有高亮显示
        clearAllHighlightsInGrid();

        // 清空已选彩球数据
        selectedLotteryNumbers.clear();
        // With both selections emptied, the next ball dialog opens with nothing preselected; the
        // clear button's handler empties the undo history separately.
        selectedNumberColors.clear();
    }

    /**
     * 显示彩球选择对话框
     */
    private void showLotteryBallDialog() {
        android.util.Log.d("DrawingRulesEditActivity", "showLotteryBallDialog: 开始显示号码走势对话框");

        // 获取标准化的彩票类型
        String normalizedType = getNormalizedLotteryType(lotteryType);
        android.util.Log.d("DrawingRulesEditActivity", "showLotteryBallDialog: 彩票类型=" + lotteryType + ", 标准化类型=" + normalizedType);

        // Builds the ball dialog for the normalized code, prefilled with the current selection.
        // Its callback replaces the stored selection, sets the trend type on the number layer and
        // redraws the grid highlights. Any exception while building or showing the dialog is
        // reported in a toast instead of propagating.
        try {
            // 使用BottomSheetDialog实现
            com.belrelin.caiwang.dialog.LotteryNumberBallBottomSheetDialog dialog =
                    new com.belrelin.caiwang.dialog.LotteryNumberBallBottomSheetDialog(this, normalizedType);

            android.util.Log.d("DrawingRulesEditActivity", "showLotteryBallDialog: 对话框实例已创建");

            // 设置对话框背景透明度为0，使画布内容完全可见
            dialog.setDimAmount(0.0f);

            // 先设置已选号码和颜色，再显示对话框
            dialog.setSelectedNumbersAndColors(selectedLotteryNumbers, selectedNumberColors);

            // 设置号码选择监听器
            dialog.setOnNumberSelectedListener((selectedNumbers, numberColors, trendType) -> {
                android.util.Log.d("DrawingRulesEditActivity", "onNumberSelected: 已选择" + selectedNumbers.size() + "个号码");
                // 保存已选中的彩球号码列表
                selectedLotteryNumbers.clear();
                selectedLotteryNumbers.addAll(selectedNumbers);

                // 保存已选中的彩球颜色映射
                selectedNumberColors.clear();
                selectedNumberColors.putAll(numberColors);

                // 设置走势线类型
                numberLayerView.setTrendType(trendType);

                // 在网格中高亮显示选中的号码
                highlightSelectedNumbersInGrid(selectedNumbers, numberColors);
            });

            // 显示对话框
            dialog.show();
            android.util.Log.d("DrawingRulesEditActivity", "showLotteryBallDialog: 对话框显示方法已调用");
        } catch (Exception e) {
            android.util.Log.e("DrawingRulesEditActivity", "showLotteryBallDialog: 显示对话框时出错", e);
            android.widget.Toast.makeText(this, "显示号码走势对话框失败: " + e.getMessage(),
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 在网格中高亮显示选中的号码
     * @param selectedNumbers 选中的号码列表
     * @param numberColors 号码对应的颜色映射，用于设置不同选中号码的不同颜色
     */
    private void highlightSelectedNumbersInGrid(List<Integer> selectedNumbers, Map<Integer, Integer> numberColors) {
        // 首先清除所有已高亮的单元格
        clearAllHighlightsInGrid();

        // 如果没有选中任何号码，直接返回
        if (selectedNumbers == null || selectedNumbers.isEmpty()) {
            // Highlights were already cleared above, so an empty or null selection leaves the grid
            // with none.
            return;
        }

        // 获取GridLayerView的行数
        int rowCount = gridLayerView.getRowCount();

        // 遍历网格中的每个单元格，对于选中的号码进行高亮
        for (int row = 0; row < rowCount; row++) {
            // Each row reads getNumber for col from 0 up to columns − 2 (columns − 1 without a sum
            // column), exclusive, and keys a match with col shifted by that same 2 or 1; -1 marks
            // a cell with no number. Example: with a sum column and 7 columns, cols 0 to 4 are
            // read, and a match at col 3 is keyed "row,5".
            int columns = gridLayerView.getColumns();
            boolean hasSumValue = gridLayerView.isSumValue();

            // 确定最后一列的索引，如果有和值列，则要跳过它
            int lastColumn = columns - (hasSumValue ? 2 : 1);

            // 遍历除和值列外的所有有效列
            for (int col = 0; col < lastColumn; col++) {
                // 获取该单元格中的数字
                int number = gridLayerView.getNumber(row, col);

                // 如果该数字在选中列表中，则进行高亮
                if (number != -1 && selectedNumbers.contains(number)) {
                    // gridLayerView中的col从0开始，但highlightCell中的col是包含了和值的总列数
                    // 所以实际高亮的列索引应该是col + (hasSumValue ? 2 : 1)
                    String cellKey = row + "," + (col + (hasSumValue ? 2 : 1));

                    // 获取该号码对应的颜色，如果没有指定颜色则使用默认红色
                    int highlightColor = numberColors.containsKey(number) ?
                            numberColors.get(number) : Color.RED;

                    // 添加到高亮单元格映射中
                    gridLayerView.highlightCell(number, cellKey, highlightColor);

                    Log.d("DrawingRulesEditActivity", cellKey);
                }
            }
        }

        // 触发重绘以显示高亮效果
        gridLayerView.invalidate();
    }

    /**
     * 清除网格中所有已高亮的单元格
     */
    private void clearAllHighlightsInGrid() {
        // 清除GridLayerView中的所有高亮显示
        gridLayerView.clearAllHighlights();
        // Invalidated here so the cleared state shows even when no new highlight follows.
        gridLayerView.invalidate();
    }

    /**
     * 加载画笔设置
     */
    private void loadPenSettings() {
        // Copies PenManager's color, width and text size into whichever of mPaint, mTextPaint and
        // the drawing view exist yet, and into currentColor in every case. Called before
        // setContentView (when only currentColor is set), from initPaint and from onResume.
        int color = penManager.getPenColor();
        int size = penManager.getPenSize();
        int textSize = penManager.getTextSize();

        // 更新画笔对象
        if (mPaint != null) {
            mPaint.setColor(color);
            mPaint.setStrokeWidth(size);
        }

        if (mTextPaint != null) {
            // The stored text size is multiplied by the display density: 16 at density 2.75 gives
            // 44 px.
            mTextPaint.setTextSize(textSize * getResources().getDisplayMetrics().density);
        }

        // 更新DrawingView
        currentColor = color;
        if (drawingView != null) {
            drawingView.setColor(color);
            drawingView.setStrokeWidth(size);
        }
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        // Round joins and caps for strokes and a fill style for text; loadPenSettings at the end
        // fills in color, width and text size.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // 初始化文本画笔
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setStyle(Paint.Style.FILL);

        // 加载保存的画笔设置
        loadPenSettings();
    }

    /**
     * Also runs right after onCreate. It restarts the screen timeout, reapplies the stored theme,
     * reloads pen settings so changes made in settings reach the pen, indicator and balls,
     * recolors background, grid, toolbar and buttons, and finally lets the theme animation manager
     * decide whether to animate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 重置屏幕超时计时器
        resetScreenTimeout();

        // 读取主题设置
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        final int themeType = sharedPreferences.getInt("theme_type", 0);

        // 应用主题颜色
        com.belrelin.caiwang.utils.ThemeManager.applyTheme(this, themeType);

        // 重新加载画笔设置
        penManager.reloadSettings();
        // reloadSettings comes first so the copy below sees values saved elsewhere, such as in the
        // settings screen; updateColorIndicator then writes that reloaded color back to
        // PenManager.
        loadPenSettings();

        // 更新颜色指示器
        updateColorIndicator(penManager.getPenColor());

        // 确保彩球颜色与当前画笔颜色一致
        if (numberLayerView != null) {
            // 设置编号-2的彩球颜色
            numberLayerView.setBallColor(-2, currentColor);
            // 设置0-9号彩球颜色
            for (int i = 0; i < 10; i++) {
                numberLayerView.setBallColor(i, currentColor);
            }
            // 强制重绘以确保颜色更新立即生效
            numberLayerView.invalidate();
        }

        // 更新背景颜色
        View rootLayout = findViewById(R.id.root_layout);
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(com.belrelin.caiwang.utils.ThemeManager.getBackgroundColor(this));
        }

        // 更新网格颜色
        if (gridLayerView != null) {
            gridLayerView.setGridColor(com.belrelin.caiwang.utils.ThemeManager.getGridColor(this));
            gridLayerView.invalidate();
        }

        // 更新工具栏颜色
        if (toolbar != null) {
            toolbar.setBackgroundColor(com.belrelin.caiwang.utils.ThemeManager.getPrimaryColor(this));
            // 更新工具栏文字颜色
            int textColor = com.belrelin.caiwang.utils.ThemeManager.getTextColor(this);
            // Only direct TextView children of the toolbar are recolored.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(textColor);
                }
            }
        }

        // 更新所有按钮颜色
        updateButtonColors();

        // 重新应用主题以确保所有元素颜色同步
        ThemeManager.applyThemeWithoutRecreate(this, themeType);

        // 检查是否需要播放主题切换动画
        if (themeAnimationManager != null) {
            themeAnimationManager.checkAndStartThemeAnimation();
        }
    }

    /**
     * 更新所有按钮颜色
     */
    private void updateButtonColors() {
        // Reapplies icon tints and oval primary-color backgrounds after a theme change. Toolbar
        // icons are white, the lock follows the dark/light rule with 4 px elevation in dark
        // themes, the record icon uses the 0.8 darkened primary color, and the undo badge becomes
        // a primary-color oval with white text. The text tool is styled twice with the same
        // result.
        int primaryColor = ThemeManager.getPrimaryColor(this);

        // 更新工具栏按钮颜色（白色图标）
        ImageButton[] toolbarButtons = {
                btnBack, btnUndo, btnClearAll, btnSaveToolbar, btnMore, btnToolbox
        };

        for (ImageButton button : toolbarButtons) {
            if (button != null) {
                // 默认工具栏按钮使用白色图标
                button.setColorFilter(Color.WHITE);
            }
        }

        // 更新锁定按钮颜色（浅色主题使用主色调图标，深色主题使用白色图标并增加阴影效果）
        if (btnLock != null) {
            boolean isDarkTheme = ThemeManager.isDarkTheme(this);
            if (isDarkTheme) {
                // 深色主题下使用白色图标，并增加阴影效果
                btnLock.setColorFilter(Color.WHITE);
                btnLock.setElevation(4f); // 增加阴影高度
            } else {
                // 浅色主题下使用主色调图标，无阴影
                btnLock.setColorFilter(ThemeManager.getPrimaryColor(this));
                btnLock.setElevation(0f);
            }
        }

        // 更新画笔工具按钮颜色，背景设置为强调色
        if (btnDrawingTools != null) {
            btnDrawingTools.setColorFilter(Color.WHITE);
            // 设置背景颜色为强调色
            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setShape(GradientDrawable.OVAL);
            bgDrawable.setColor(primaryColor); // 设置为强调色
            bgDrawable.setStroke(2, Color.parseColor("#20000000"));
            btnDrawingTools.setBackground(bgDrawable);
        }

        // 更新文字工具按钮颜色，背景设置为主题色
        if (btnTextTool != null) {
            btnTextTool.setColorFilter(Color.WHITE);
            // 设置背景图形 - 圆形样式
            GradientDrawable textToolBgDrawable = new GradientDrawable();
            textToolBgDrawable.setShape(GradientDrawable.OVAL);
            textToolBgDrawable.setColor(primaryColor); // 设置为主题色
            textToolBgDrawable.setStroke(2, Color.parseColor("#20000000"));
            btnTextTool.setBackground(textToolBgDrawable);
        }

        // 更新颜色选择器按钮颜色
        if (btnColorPicker != null) {
            btnColorPicker.setColorFilter(Color.WHITE);
        }

        // 更新颜色选择器容器背景
        if (colorPickerContainer != null) {
            // 创建圆形背景
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(primaryColor); // 设置为强调色
            drawable.setStroke(2, Color.parseColor("#20000000"));
            colorPickerContainer.setBackground(drawable);
        }

        // 更新彩球按钮颜色（浮动按钮使用强调色背景+白色图标）
        if (btnLotteryBallContainer != null) {
            // 设置容器背景为强调色
            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setShape(GradientDrawable.OVAL);
            bgDrawable.setColor(primaryColor); // 强调色背景
            bgDrawable.setStroke(2, Color.parseColor("#20000000"));
            btnLotteryBallContainer.setBackground(bgDrawable);

            // 更新容器内的ImageView颜色
            for (int i = 0; i < btnLotteryBallContainer.getChildCount(); i++) {
                View child = btnLotteryBallContainer.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(Color.WHITE); // 白色图标
                } else if (child instanceof TextView) {
                    // 如果包含文本，也设置白色
                    ((TextView) child).setTextColor(Color.WHITE);
                }
            }
        }

        // 更新撤回计数颜色
        if (tvUndoCount != null) {
            tvUndoCount.setTextColor(Color.WHITE);
            // 设置背景图形 - 圆形样式
            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setShape(GradientDrawable.OVAL);
            bgDrawable.setColor(primaryColor);
            tvUndoCount.setBackground(bgDrawable);
        }

        // 强制刷新工具栏
        if (toolbar != null) {
            toolbar.invalidate();
        }

        // 更新记录按钮颜色
        if (btnRecord != null) {
            int darkerColor = getDarkerColor(primaryColor, 0.8f); // 使用0.8f作为明暗因子
            btnRecord.setColorFilter(darkerColor);
            // 找到记录按钮对应的文本视图并设置颜色
            if (btnRecord.getParent() != null && btnRecord.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) btnRecord.getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(Color.WHITE);
                        break;
                    }
                }
            }
        }

        // 更新文字工具按钮颜色
        if (btnTextTool != null) {
            btnTextTool.setColorFilter(Color.WHITE);
            // 创建圆形背景
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(primaryColor); // 设置为强调色
            drawable.setStroke(2, Color.parseColor("#20000000")); // 添加细边框
            btnTextTool.setBackground(drawable);
        }

        // 更新工具箱图标颜色
        if (btnToolbox != null) {
            btnToolbox.setColorFilter(Color.WHITE);
            // 创建圆形背景
            GradientDrawable toolboxDrawable = new GradientDrawable();
            toolboxDrawable.setShape(GradientDrawable.OVAL);
            toolboxDrawable.setColor(primaryColor); // 设置为强调色
            toolboxDrawable.setStroke(2, Color.parseColor("#20000000")); // 添加细边框
            btnToolbox.setBackground(toolboxDrawable);
        }
    }

    /**
     * 更新文本颜色选择器中的复选标记状态
     * @param textColorPicker 文本颜色选择器视图
     * @param textColor 当前选中的文字颜色
     */
    private void updateTextColorCheckmarks(View textColorPicker, int textColor) {
        // 隐藏所有复选标记
        ImageView checkRed = textColorPicker.findViewById(R.id.check_red);
        // Used by the add-text dialog: hides all eight check icons, then shows the one matching
        // textColor by exact ARGB value, with purple and orange compared against the same parsed
        // literals the color buttons use. All eight ids must exist in the layout, since none is
        // null-checked.
        ImageView checkBlue = textColorPicker.findViewById(R.id.check_blue);
        ImageView checkGreen = textColorPicker.findViewById(R.id.check_green);
        ImageView checkCyan = textColorPicker.findViewById(R.id.check_cyan);
        ImageView checkPurple = textColorPicker.findViewById(R.id.check_purple);
        ImageView checkOrange = textColorPicker.findViewById(R.id.check_orange);
        ImageView checkBlack = textColorPicker.findViewById(R.id.check_black);
        ImageView checkWhite = textColorPicker.findViewById(R.id.check_white);

        checkRed.setVisibility(View.GONE);
        checkBlue.setVisibility(View.GONE);
        checkGreen.setVisibility(View.GONE);
        checkCyan.setVisibility(View.GONE);
        checkPurple.setVisibility(View.GONE);
        checkOrange.setVisibility(View.GONE);
        checkBlack.setVisibility(View.GONE);
        checkWhite.setVisibility(View.GONE);

        // 根据当前文字颜色显示相应的复选标记
        if (textColor == Color.RED) {
            checkRed.setVisibility(View.VISIBLE);
        } else if (textColor == Color.BLUE) {
            checkBlue.setVisibility(View.VISIBLE);
        } else if (textColor == Color.GREEN) {
            checkGreen.setVisibility(View.VISIBLE);
        } else if (textColor == Color.CYAN) {
            checkCyan.setVisibility(View.VISIBLE);
        } else if (textColor == Color.parseColor("#9C27B0")) {
            checkPurple.setVisibility(View.VISIBLE);
        } else if (textColor == Color.parseColor("#FF9800")) {
            checkOrange.setVisibility(View.VISIBLE);
        } else if (textColor == Color.BLACK) {
            checkBlack.setVisibility(View.VISIBLE);
        } else if (textColor == Color.WHITE) {
            checkWhite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据给定颜色获得更深的颜色
     * @param color 原始颜色
     * @param factor 颜色因子(0-1)，值越小颜色越深
     * @return 更深的颜色
     */
    private int getDarkerColor(int color, float factor) {
        // 各颜色通道按因子缩放，透明度保持不变
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor), Math.round(Color.blue(color) * factor));
    }

    /**
     * 显示绘图工具箱bottom sheet
     */
    private void showDrawingToolbox() {
        // 创建themed bottom sheet dialog
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);

        // 加载布局
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_toolbox, null);
        // Sheet with eight tools. Controls are white in a dark theme and the primary color
        // otherwise; tool handlers come from setupToolboxClickListeners, and most of them close
        // the sheet after acting.
        builder.setView(bottomSheetView);

        // 设置对话框背景透明度为0，确保画布内容完全可见
        builder.setDimAmount(0.0f);

        // 获取当前主题颜色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        ThemeManager.getTextColor(this);

        // 在深色主题下使用白色，在浅色主题下使用强调色
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        int controlColor = isDarkTheme ? Color.WHITE : primaryColor;

        // 应用主题颜色到标题
        TextView toolboxTitle = bottomSheetView.findViewById(R.id.toolbox_title);
        if (toolboxTitle != null) {
            toolboxTitle.setTextColor(controlColor);
        }

        // 创建对话框
        ThemedBottomSheetDialog bottomSheetDialog = builder.create();

        // 设置bottom sheet的背景色
        if (bottomSheetDialog.getWindow() != null) {
            // Looked up before show; if the sheet view cannot be found yet, its background stays
            // as the theme left it.
            View bottomSheet = bottomSheetDialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);
            }
        }

        // 应用主题颜色到关闭按钮
        ImageButton btnClose = bottomSheetView.findViewById(R.id.btn_close_toolbox);
        if (btnClose != null) {
            btnClose.setColorFilter(controlColor);
            btnClose.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }

        // 应用主题颜色到所有图标
        applyThemeToToolboxIcons(bottomSheetView, primaryColor, controlColor);

        // 设置各个工具的点击事件
        setupToolboxClickListeners(bottomSheetView, bottomSheetDialog);

        bottomSheetDialog.show();

        // 设置对话框显示监听器，确保背景色正确应用
        bottomSheetDialog.setOnShowListener(dialog -> {
            View bottomSheet = bottomSheetDialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);

                // 添加向下滑动关闭功能
                com.google.android.material.bottomsheet.BottomSheetBehavior<View> behavior =
                    com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet);
                behavior.addBottomSheetCallback(new com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View sheet, int newState) {
                        // 当状态变为完全隐藏时关闭对话框
                        if (newState == com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN) {
                            bottomSheetDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSlide(View sheet, float slideOffset) {
                    }
                });
            }

            // 确保标题颜色正确应用
            TextView title = bottomSheetView.findViewById(R.id.toolbox_title);
            if (title != null) {
                title.setTextColor(controlColor);
            }
        });
    }

    /**
     * 应用主题颜色到工具箱图标
     */
    private void applyThemeToToolboxIcons(View bottomSheetView, int primaryColor, int textColor) {
        // 在深色主题下使用白色，在浅色主题下使用强调色
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        // Tints direct ImageView children of each tool and colors their TextViews with textColor,
        // which the caller passes as its control color; primaryColor only matters in a light
        // theme.
        int iconColor = isDarkTheme ? Color.WHITE : primaryColor;

        // 获取所有工具项
        int[] toolIds = {
                R.id.tool_last_year, R.id.tool_notepad, R.id.tool_trend, R.id.tool_calculator,
                R.id.tool_statistics, R.id.tool_filter, R.id.tool_history, R.id.tool_more
        };

        for (int id : toolIds) {
            View toolItem = bottomSheetView.findViewById(id);
            if (toolItem instanceof ViewGroup) {
                ViewGroup toolContainer = (ViewGroup) toolItem;
                for (int i = 0; i < toolContainer.getChildCount(); i++) {
                    View child = toolContainer.getChildAt(i);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(iconColor);
                    } else if (child instanceof TextView) {
                        ((TextView) child).setTextColor(textColor);
                    }
                }
            }
        }
    }

    /**
     * 设置工具箱各工具的点击事件
     */
    private void setupToolboxClickListeners(View bottomSheetView, ThemedBottomSheetDialog bottomSheetDialog) {
        // 上一年
        bottomSheetView.findViewById(R.id.tool_last_year).setOnClickListener(v -> {
            // Last year: queries the same calendar date in earlier years for the normalized code;
            // results arrive asynchronously and open their own dialog.
            String normalizedType = getNormalizedLotteryType(lotteryType);
            queryHistoricalLotteryData(normalizedType);
            bottomSheetDialog.dismiss();
        });

        // 记事本
        bottomSheetView.findViewById(R.id.tool_notepad).setOnClickListener(v -> {
            // The sheet is dismissed after the notepad dialog is shown; the notepad is a separate
            // dialog and stays open.
            showNotepadDialog();
            bottomSheetDialog.dismiss();
        });

        // 走势
        bottomSheetView.findViewById(R.id.tool_trend).setOnClickListener(v -> {
            // Trend chart, quick pick and history all receive the normalized code, not the raw
            // extra.
            String normalizedType = getNormalizedLotteryType(lotteryType);
            Intent intent = new Intent(this, TrendChartActivity.class);
            intent.putExtra("lottery_type", normalizedType);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });

        // 计算器
        bottomSheetView.findViewById(R.id.tool_calculator).setOnClickListener(v -> {
            showCalculatorDialog();
            bottomSheetDialog.dismiss();
        });

        // 统计 - 暂未实现
        bottomSheetView.findViewById(R.id.tool_statistics).setOnClickListener(v -> {
            // Statistics and filter only show a toast and leave the sheet open.
            Toast.makeText(this, "查看统计分析,暂未实现", Toast.LENGTH_SHORT).show();
        });

        // 过滤 - 暂未实现
        bottomSheetView.findViewById(R.id.tool_filter).setOnClickListener(v -> {
            Toast.makeText(this, "条件过滤,暂未实现", Toast.LENGTH_SHORT).show();
        });

        // 历史彩票
        bottomSheetView.findViewById(R.id.tool_history).setOnClickListener(v -> {
            String normalizedType = getNormalizedLotteryType(lotteryType);
            // Added over the whole content area with a back-stack entry, so Back removes it; this
            // activity's onBackPressed still runs first and may save or ask about recording.
            LotteryHistoryFragment fragment = LotteryHistoryFragment.newInstance(normalizedType);
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
            bottomSheetDialog.dismiss();
        });

        // 更多 - 跳转到机选器
        bottomSheetView.findViewById(R.id.tool_more).setOnClickListener(v -> {
            String normalizedType = getNormalizedLotteryType(lotteryType);
            Intent intent = new Intent(this, QuickPickActivity.class);
            intent.putExtra("lottery_type", normalizedType);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });
    }
    
    /**
     * String-building calculator: expression holds the input, and openBrackets and closeBrackets,
     * single-element arrays so the lambdas can update them, count parentheses. Digits and the dot
     * append and re-evaluate through Calculator.calculate on each press, an error leaving the last
     * result shown. Equals replaces the expression with its result, so further input continues
     * from it.
     */
    private void showCalculatorDialog() {
        ThemedBottomSheetDialogBuilder builder = new ThemedBottomSheetDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_calculator, null);
        builder.setView(dialogView);
        
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        
        ThemedBottomSheetDialog dialog = builder.create();
        
        if (dialog.getWindow() != null) {
            View bottomSheet = dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);
            }
        }
        
        ImageButton closeButton = dialogView.findViewById(R.id.btn_close_calculator);
        if (closeButton != null) {
            closeButton.setColorFilter(isDarkTheme ? Color.WHITE : primaryColor);
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        TextView calculatorTitle = dialogView.findViewById(R.id.calculator_title);
        if (calculatorTitle != null) {
            calculatorTitle.setTextColor(primaryColor);
        }
        
        TextView tvExpression = dialogView.findViewById(R.id.tv_expression);
        TextView tvResult = dialogView.findViewById(R.id.tv_result);
        
        tvExpression.setTextColor(textColor);
        tvResult.setTextColor(textColor);
        
        LinearLayout expressionLayout = (LinearLayout) tvExpression.getParent();
        if (expressionLayout != null) {
            expressionLayout.setBackgroundColor(Color.parseColor(isDarkTheme ? "#2A2A2A" : "#F5F5F5"));
        }
        
        StringBuilder expression = new StringBuilder();
        
        int[] openBrackets = {0};
        int[] closeBrackets = {0};
        
        View.OnClickListener numberListener = v -> {
            Button button = (Button) v;
            String buttonText = button.getText().toString();
            
            expression.append(buttonText);
            tvExpression.setText(expression.toString());
            
            try {
                String result = Calculator.calculate(expression.toString());
                tvResult.setText(result);
            } catch (Exception e) {
                Log.e("DrawingRulesEditActivity", "计算错误: " + e.getMessage());
            }
        };
        
        View.OnClickListener operatorListener = v -> {
            Button button = (Button) v;
            String operator = button.getText().toString();
            
            // An empty expression accepts only a leading minus.
            if (expression.length() == 0 && !"-".equals(operator)) {
                return;
            }
            
            if (expression.length() > 0) {
                char lastChar = expression.charAt(expression.length() - 1);
                // A trailing operator is replaced by the new one: "5+" followed by × gives "5×".
                if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷' || lastChar == '%') {
                    if (operator.equals("(") || operator.equals(")")) {
                        // 允许输入括号
                    } else {
                        expression.deleteCharAt(expression.length() - 1);
                    }
                }
            }
            
            expression.append(operator);
            tvExpression.setText(expression.toString());
        };
        
        dialogView.findViewById(R.id.btn_0).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_1).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_2).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_3).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_4).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_5).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_6).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_7).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_8).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_9).setOnClickListener(numberListener);
        dialogView.findViewById(R.id.btn_dot).setOnClickListener(numberListener);
        
        dialogView.findViewById(R.id.btn_add).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_subtract).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_multiply).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_divide).setOnClickListener(operatorListener);
        dialogView.findViewById(R.id.btn_percent).setOnClickListener(operatorListener);
        
        dialogView.findViewById(R.id.btn_bracket).setOnClickListener(v -> {
            // Opens a bracket when the counts are equal, the expression is empty, or it ends in an
            // operator or "("; otherwise closes one. Example: "(3+4" has one open and none closed
            // and ends in a digit, so ")" is added. Evaluation errors here are ignored and the
            // previous result stays.
            if (openBrackets[0] == closeBrackets[0] || expression.length() == 0 || 
                "+-×÷%(".indexOf(expression.charAt(expression.length() - 1)) != -1) {
                expression.append("(");
                openBrackets[0]++;
            } else {
                expression.append(")");
                closeBrackets[0]++;
            }
            tvExpression.setText(expression.toString());
            
            try {
                String result = Calculator.calculate(expression.toString());
                tvResult.setText(result);
            } catch (Exception e) {
            }
        });
        
        dialogView.findViewById(R.id.btn_clear).setOnClickListener(v -> {
            expression.setLength(0);
            tvExpression.setText("");
            tvResult.setText("0");
            openBrackets[0] = 0;
            closeBrackets[0] = 0;
        });
        
        dialogView.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            if (expression.length() > 0) {
                // Deleting a bracket also takes it off its counter, so later open/close decisions
                // match the remaining text.
                if (expression.charAt(expression.length() - 1) == '(') {
                    openBrackets[0]--;
                } else if (expression.charAt(expression.length() - 1) == ')') {
                    closeBrackets[0]--;
                }
                
                expression.deleteCharAt(expression.length() - 1);
                tvExpression.setText(expression.toString());
                
                // Deleting the last character resets the result to 0 rather than evaluating an
                // empty expression.
                if (expression.length() == 0) {
                    tvResult.setText("0");
                } else {
                    try {
                        String result = Calculator.calculate(expression.toString());
                        tvResult.setText(result);
                    } catch (Exception e) {
                    }
                }
            }
        });
        
        dialogView.findViewById(R.id.btn_equals).setOnClickListener(v -> {
            if (expression.length() > 0) {
                try {
                    // On error the expression is kept, the result shows an error text and the
                    // message is toasted; on success both counters are reset.
                    String finalResult = Calculator.calculate(expression.toString());
                    tvResult.setText(finalResult);
                    
                    expression.setLength(0);
                    expression.append(finalResult);
                    tvExpression.setText(expression.toString());
                    
                    openBrackets[0] = 0;
                    closeBrackets[0] = 0;
                } catch (Exception e) {
                    tvResult.setText("错误");
                    Toast.makeText(this, "计算错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        dialog.show();
        
        dialog.setOnShowListener(dialogInterface -> {
            View bottomSheet = dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);
            }
            
            TextView titleView = dialogView.findViewById(R.id.calculator_title);
            if (titleView != null) {
                titleView.setTextColor(primaryColor);
            }
        });
    }
    
    /**
     * One note per normalized code, loaded from NotepadManager when the dialog opens and saved
     * whenever it is dismissed. Clear, calculate and add-numbers buttons are built in code and
     * appended to the layout's bottom bar, or to a new bar added at the end when the layout has
     * none. Calculate passes the note's whole text to calculateAndShowBetInfo.
     */
    private void showNotepadDialog() {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_notepad, null);
        builder.setView(dialogView);
        builder.setDimAmount(0.0f);
        
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        
        ThemedDialog dialog = builder.create();
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // 设置窗口背景为透明
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Translucent);
        }
        
        ImageButton closeButton = dialogView.findViewById(R.id.btn_close_notepad);
        if (closeButton != null) {
            closeButton.setColorFilter(isDarkTheme ? Color.WHITE : primaryColor);
            closeButton.setOnClickListener(v -> dialog.dismiss());
        }
        
        TextView notepadTitle = dialogView.findViewById(R.id.notepad_title);
        if (notepadTitle != null) {
            notepadTitle.setTextColor(primaryColor);
        }
        
        EditText notepadEditText = dialogView.findViewById(R.id.et_notepad_content);
        notepadEditText.setTextColor(textColor);
        notepadEditText.setHintTextColor(Color.GRAY);
        
        if (isDarkTheme) {
            notepadEditText.setBackgroundResource(R.drawable.bg_edit_text_dark);
        }
        
        NotepadManager notepadManager = NotepadManager.getInstance(this);
        String normalizedLotteryType = getNormalizedLotteryType(lotteryType);
        
        String savedNote = notepadManager.loadNote(normalizedLotteryType);
        notepadEditText.setText(savedNote);
        // The cursor starts at the end of the loaded note, so add-numbers inserts there unless the
        // user moves it.
        notepadEditText.setSelection(savedNote.length());
        
        // 底部按钮布局
        LinearLayout bottomButtonsLayout = dialogView.findViewById(R.id.notepad_bottom_buttons);
        if (bottomButtonsLayout == null) {
            // 如果布局中没有底部按钮布局，创建一个
            bottomButtonsLayout = new LinearLayout(this);
            bottomButtonsLayout.setId(View.generateViewId());
            bottomButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            bottomButtonsLayout.setLayoutParams(bottomParams);
            bottomButtonsLayout.setPadding(16, 16, 16, 16);
            
            // 将底部按钮布局添加到对话框视图中
            if (dialogView instanceof ViewGroup) {
                ((ViewGroup) dialogView).addView(bottomButtonsLayout);
            }
        }
        
        // 创建清空按钮
        Button btnClear = new Button(this);
        btnClear.setText("清空");
        btnClear.setBackgroundColor(primaryColor);
        btnClear.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        clearParams.setMargins(0, 0, 8, 0);
        btnClear.setLayoutParams(clearParams);
        
        // 创建计算按钮
        Button btnCalculate = new Button(this);
        btnCalculate.setText("计算");
        btnCalculate.setBackgroundColor(primaryColor);
        btnCalculate.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams calculateParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        calculateParams.setMargins(0, 0, 8, 0);
        btnCalculate.setLayoutParams(calculateParams);
        
        // 创建添加号码按钮
        Button btnAddNumbers = new Button(this);
        btnAddNumbers.setText("添加号码");
        btnAddNumbers.setBackgroundColor(primaryColor);
        btnAddNumbers.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams addNumbersParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        addNumbersParams.setMargins(8, 0, 0, 0);
        btnAddNumbers.setLayoutParams(addNumbersParams);
        
        // 只有排列5、福彩3D和七星彩显示添加号码按钮
        String normalizedType = getNormalizedLotteryType(lotteryType);
        // Add numbers is shown only for pl5, fc3d and qxc, the types showAddNumbersDialog has
        // digit counts for.
        btnAddNumbers.setVisibility(!"pl5".equals(normalizedType) && !"fc3d".equals(normalizedType)
                && !"qxc".equals(normalizedType) ? View.GONE : View.VISIBLE);
        
        // 设置计算按钮的点击事件
        btnCalculate.setOnClickListener(v -> {
            // The whole note goes to the bet calculator, where lines without digits are dropped.
            String content = notepadEditText.getText().toString();
            if (!content.isEmpty()) {
                calculateAndShowBetInfo(content);
            } else {
                Toast.makeText(this, "记事本内容为空", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置清空按钮的点击事件
        btnClear.setOnClickListener(v -> {
            notepadEditText.setText("");
        });
        
        // 设置添加号码按钮的点击事件
        btnAddNumbers.setOnClickListener(v -> {
            showAddNumbersDialog(normalizedType, notepadEditText);
        });
        
        // 添加按钮到底部按钮布局
        bottomButtonsLayout.addView(btnClear);
        bottomButtonsLayout.addView(btnCalculate);
        bottomButtonsLayout.addView(btnAddNumbers);
        
        // 设置对话框父视图的背景颜色
        if (dialogView.getParent() instanceof View) {
            ((View) dialogView.getParent()).setBackgroundColor(backgroundColor);
        }
        
        // Saving on dismiss covers the close button, outside taps and back alike; the clear button
        // only empties the field, and that empty text is then saved on dismiss.
        dialog.setOnDismissListener(dialogInterface -> {
            String content = notepadEditText.getText().toString();
            notepadManager.saveNote(normalizedLotteryType, content);
        });
        
        dialog.show();
        
        // 设置对话框宽度为屏幕宽度
        if (dialog.getWindow() != null) {
            // Full screen width, set after show().
            android.view.WindowManager.LayoutParams layoutParams = new android.view.WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Builds a digit picker with one row of 0 to 9 per position (5 positions for pl5, 3 for fc3d,
     * 7 for qxc, 5 otherwise), and two rows of 0 to 14 for qxc's last position; the selection
     * array is 15 wide so that position fits. On confirm it checks the rules, turns the selection
     * into one line of text and inserts it at the notepad cursor on a line of its own.
     */
    private void showAddNumbersDialog(String lotteryType, EditText notepadEditText) {
        // 根据彩票类型设置位数
        int digitCount;
        switch (lotteryType) {
            case "pl5":
                digitCount = 5;
                break;
            case "fc3d":
                digitCount = 3;
                break;
            case "qxc":
                digitCount = 7;
                break;
            default:
                digitCount = 5;
        }

        // 创建对话框构建器
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("添加号码");
        builder.setDimAmount(0.0f);

        // 创建对话框视图
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_numbers, null);
        
        // 获取主题颜色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        int textColor = ThemeManager.getTextColor(this);
        // Unselected circles are always filled white in createNumberRow, so a dark theme uses
        // black digits instead of the theme text color.
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        
        // 对于深色主题，使用黑色文本
        int numberTextColor = isDarkTheme ? Color.BLACK : textColor;

        // 使用布局文件中的ScrollView和LinearLayout
        LinearLayout container = null;
        // Uses the inflated ScrollView's first LinearLayout child when there is one; otherwise
        // builds its own scroll view and container and uses that as the dialog view.
        if (dialogView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) dialogView;
            if (scrollView.getChildCount() > 0 && scrollView.getChildAt(0) instanceof LinearLayout) {
                container = (LinearLayout) scrollView.getChildAt(0);
            }
        }
        if (container == null) {
            // 布局文件中没有可用的容器时，创建新的ScrollView和LinearLayout
            ScrollView scrollView = new ScrollView(this);
            container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            container.setPadding(16, 16, 16, 16);
            scrollView.addView(container);
            dialogView = scrollView;
        }

        // 存储每个位置选中的数字
        boolean[][] selectedNumbers = new boolean[digitCount][15]; // 最大15个数字（0-14）

        // 为每位创建号码行
        for (int i = 0; i < digitCount; i++) {
            // 添加位标题
            TextView positionTitle = new TextView(this);
            positionTitle.setText("第" + (i + 1) + "位");
            positionTitle.setTextColor(primaryColor);
            positionTitle.setTextSize(16);
            positionTitle.setPadding(0, 16, 0, 8);
            container.addView(positionTitle);

            // 彩7的最后一位（第7位）0-14
            boolean isLastPositionInQxc = "qxc".equals(lotteryType) && (i == digitCount - 1);
            
            if (isLastPositionInQxc) {
                // 彩7最后一位，显示15个数字，分两行
                createNumberRow(container, selectedNumbers, i, 0, 10, primaryColor, numberTextColor);
                createNumberRow(container, selectedNumbers, i, 10, 15, primaryColor, numberTextColor);
            } else {
                // 其他位数，显示10个数字
                createNumberRow(container, selectedNumbers, i, 0, 10, primaryColor, numberTextColor);
            }
        }

        // 添加按钮
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, 24, 0, 0);

        Button returnButton = new Button(this);
        returnButton.setText("取消");
        returnButton.setTextColor(Color.WHITE);
        returnButton.setBackgroundColor(primaryColor);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        layoutParams.setMargins(8, 0, 8, 0);
        returnButton.setLayoutParams(layoutParams);

        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackgroundColor(primaryColor);
        layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        layoutParams.setMargins(8, 0, 8, 0);
        confirmButton.setLayoutParams(layoutParams);

        buttonLayout.addView(returnButton);
        buttonLayout.addView(confirmButton);
        container.addView(buttonLayout);

        builder.setView(dialogView);
        // The dialog is created here because the cancel and confirm handlers below dismiss it.
        ThemedDialog dialog = builder.create();

        returnButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        final int finalDigitCount = digitCount;
        // Counts selected digits per position; a position with any selection counts as valid, and
        // one with several is a multi-digit position.
        confirmButton.setOnClickListener(v -> {
            // 构建被选中的数字字符串
            boolean[][] finalNumbers = new boolean[finalDigitCount][1];
            boolean[] validNumbers = new boolean[finalDigitCount];
            int[] count = new int[finalDigitCount];
            int validCount = 0;

            // 检查每个位置是否有有效选择
            for (int i = 0; i < finalDigitCount; i++) {
                boolean hasSelection = false;
                int selectedCount = 0;
                
                // 彩7最后一位（第7位）0-14，其他位置0-9
                int maxNum = ("qxc".equals(lotteryType) && i == finalDigitCount - 1) ? 15 : 10;
                
                for (int j = 0; j < maxNum; j++) {
                    if (selectedNumbers[i][j]) {
                        hasSelection = true;
                        selectedCount++;
                    }
                }
                
                count[i] = selectedCount;
                if (hasSelection) {
                    validNumbers[i] = true;
                    validCount++;
                    
                    // 选中多个数字时标记该位为多选
                    if (selectedCount > 1) {
                        finalNumbers[i][0] = true;
                    }
                }
            }

            // 检查有效选择是否符合要求
            if ("fc3d".equals(lotteryType)) {
                // 福彩3D：每位至少选择一个号码
                if (validCount < finalDigitCount) {
                    Toast.makeText(DrawingRulesEditActivity.this, "福彩3D每个位至少选择一个号码", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if ("pl5".equals(lotteryType) || "qxc".equals(lotteryType)) {
                // 排列5/彩7：前4位至少选择2位
                int selectedInFront4 = 0;
                // pl5 and qxc need at least two positions chosen among the first four; fc3d,
                // checked just above, needs all three; any other type passes unchecked.
                for (int i = 0; i < Math.min(4, finalDigitCount); i++) {
                    if (validNumbers[i]) {
                        selectedInFront4++;
                    }
                }
                if (selectedInFront4 < 2) {
                    Toast.makeText(DrawingRulesEditActivity.this, "前4位至少需要选择2位", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 构建最终号码字符串
            StringBuilder finalNumberString = new StringBuilder();
            
            // 检查是否所有位置都是单选
            boolean allSingleSelection = true;
            // Every position chosen with exactly one digit gives the plain number: pl5 picks 1, 2,
            // 3, 4, 5 give "12345".
            for (int i = 0; i < finalDigitCount; i++) {
                if (!validNumbers[i] || count[i] > 1) {
                    allSingleSelection = false;
                    break;
                }
            }
            
            if (allSingleSelection) {
                // 所有位置都是单选，生成单个号码
                for (int i = 0; i < finalDigitCount; i++) {
                    // 彩7最后一位（第7位）0-14，其他位置0-9
                    int maxNum = ("qxc".equals(lotteryType) && i == finalDigitCount - 1) ? 15 : 10;
                    for (int j = 0; j < maxNum; j++) {
                        if (selectedNumbers[i][j]) {
                            finalNumberString.append(j);
                            break;
                        }
                    }
                }
            } else {
                // 有未选择的位置时只生成前4位，未选择的位置显示"x"
                int positionLimit = finalDigitCount;
                
                // 检查是否需要分隔显示（任意位置选择多个号码）
                boolean needMultiLine = false;
                // Any empty position cuts the output to the first four positions, and any
                // multi-digit position switches to slash-separated form. Examples for pl5: 1 and 2
                // in the first two positions only give "12xx"; {1,2}, {3} and nothing else give
                // "12/3/x/x". For fc3d, {1,2}, {3}, {4} give "12/3/4". qxc's last position appends
                // values 10 to 14 as two characters.
                for (int i = 0; i < finalDigitCount; i++) {
                    if (!validNumbers[i]) {
                        positionLimit = 4;
                    }
                    if (count[i] > 1) {
                        needMultiLine = true;
                    }
                }
                
                // 逐位生成号码
                for (int i = 0; i < positionLimit; i++) {
                    StringBuilder lineBuilder = new StringBuilder();
                    
                    // 彩7最后一位（第7位）0-14，其他位置0-9
                    int maxNum = ("qxc".equals(lotteryType) && i == finalDigitCount - 1) ? 15 : 10;
                    for (int j = 0; j < maxNum; j++) {
                        if (selectedNumbers[i][j]) {
                            lineBuilder.append(j);
                        }
                    }
                    
                    // 即使没有选择号码，也显示"x"
                    if (lineBuilder.length() == 0) {
                        if (needMultiLine) {
                            // 分隔模式下，该位置显示"x"
                            finalNumberString.append("x");
                            
                            // 如果不是最后一位，添加分隔符
                            if (i < positionLimit - 1) {
                                finalNumberString.append("/");
                            }
                        } else {
                            // 连续模式下，继续显示"x"
                            finalNumberString.append("x");
                        }
                    } else {
                        // 该位置有选择号码
                        if (needMultiLine) {
                            // 分隔模式下，添加该位号码
                            finalNumberString.append(lineBuilder);
                            
                            // 如果不是最后一位，添加分隔符
                            if (i < positionLimit - 1) {
                                finalNumberString.append("/");
                            }
                        } else {
                            // 连续模式下，添加该位置号码
                            finalNumberString.append(lineBuilder);
                        }
                    }
                }
            }

            // 添加到记事本内容中
            if (notepadEditText != null && finalNumberString.length() > 0) {
                // 在光标位置插入
                int cursorPos = notepadEditText.getSelectionStart();
                String currentContent = notepadEditText.getText().toString();
                
                // 检查是否需要在前面添加换行符
                String prefix = "";
                // A newline is added before the insertion unless the cursor is at the start or
                // just after a newline, and after it unless the cursor is at the end or just
                // before a newline. Example: "123|45" with the cursor at 3 gives "123", a line
                // break, the number, a line break, then "45", and the cursor moves past the
                // inserted text.
                if (cursorPos > 0 && currentContent.charAt(cursorPos - 1) != '\n') {
                    prefix = "\n";
                }
                
                // 检查是否需要在后面添加换行符
                String suffix = "";
                if (cursorPos < currentContent.length() && currentContent.charAt(cursorPos) != '\n') {
                    suffix = "\n";
                }
                
                String newContent = currentContent.substring(0, cursorPos) + prefix + finalNumberString + suffix + 
                                     currentContent.substring(cursorPos);
                notepadEditText.setText(newContent);
                // 将光标移动到插入的内容之后
                notepadEditText.setSelection(cursorPos + prefix.length() + finalNumberString.length() + suffix.length());
            }

            dialog.dismiss();
        });

        dialog.show();
    }
    
    /**
     * Adds one centered row of round toggles for values start to end − 1; each flips
     * selectedNumbers[positionIndex][value] and restyles itself, primary fill with white text when
     * on, white fill with a light grey ring when off. end must not exceed 15, the array's width.
     */
    private void createNumberRow(LinearLayout container, boolean[][] selectedNumbers, int positionIndex, int start, int end, int primaryColor, int numberTextColor) {
        // 创建一行数字
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        rowLayout.setGravity(Gravity.CENTER);

        for (int i = start; i < end; i++) {
            TextView numberButton = new TextView(this);
            numberButton.setText(String.valueOf(i));
            numberButton.setGravity(Gravity.CENTER);
            
            // 设置正常状态文字颜色（使用计算好的颜色）
            numberButton.setTextColor(numberTextColor);
            
            // 设置初始背景（未选中状态）
            android.graphics.drawable.GradientDrawable normalDrawable = new android.graphics.drawable.GradientDrawable();
            normalDrawable.setShape(GradientDrawable.OVAL);
            normalDrawable.setColor(Color.WHITE);
            normalDrawable.setStroke(1, Color.LTGRAY);
            numberButton.setBackground(normalDrawable);
            
            // 设置点击状态（选中状态）
            int number = i;
            numberButton.setOnClickListener(v -> {
                selectedNumbers[positionIndex][number] = !selectedNumbers[positionIndex][number];
                if (selectedNumbers[positionIndex][number]) {
                    // 选中状态：主题颜色背景，白色文字
                    android.graphics.drawable.GradientDrawable selectedDrawable = new android.graphics.drawable.GradientDrawable();
                    selectedDrawable.setShape(GradientDrawable.OVAL);
                    selectedDrawable.setColor(primaryColor);
                    numberButton.setBackground(selectedDrawable);
                    numberButton.setTextColor(Color.WHITE);
                } else {
                    // 未选中状态：白色背景，正常样式
                    android.graphics.drawable.GradientDrawable normalDrawable2 = new android.graphics.drawable.GradientDrawable();
                    normalDrawable2.setShape(GradientDrawable.OVAL);
                    normalDrawable2.setColor(Color.WHITE);
                    normalDrawable2.setStroke(1, Color.LTGRAY);
                    numberButton.setBackground(normalDrawable2);
                    numberButton.setTextColor(numberTextColor);
                }
            });
            
            // 设置布局参数
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
            // Each toggle is 28 dp square, e.g. 77 px at density 2.75, with 2 px margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(2, 2, 2, 2);
            numberButton.setLayoutParams(params);
            
            rowLayout.addView(numberButton);
        }
        
        container.addView(rowLayout);
    }

    // 查询历史同期开奖数据
    private void queryHistoricalLotteryData(String lotteryType) {
        // 获取当前日期
        Calendar calendar = Calendar.getInstance();
        // Uses today if it is a draw day for the code, otherwise the next draw day within six
        // days, then lists that calendar date in each of the previous 20 years and queries them
        // one by one. Only month and day carry over, so past dates need not fall on a draw
        // weekday. The shared result list is cleared before the new adapter is built on it, and
        // for a code outside the switch the search ends six days ahead.
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1; // Calendar月份从0开始
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        
        // 寻找最近的开奖日（如果今天不是开奖日，就找下一个开奖日）
        boolean isDrawDay = false;
        switch (lotteryType.toLowerCase()) {
            case "ssq": // 双色球，周二、四、日开奖（calendar中是1周日、2周一...）
                isDrawDay = (currentDayOfWeek == Calendar.TUESDAY || 
                           currentDayOfWeek == Calendar.THURSDAY || 
                           currentDayOfWeek == Calendar.SUNDAY);
                break;
            case "dlt": // 大乐透，周一、三、六开奖
                isDrawDay = (currentDayOfWeek == Calendar.MONDAY || 
                           currentDayOfWeek == Calendar.WEDNESDAY || 
                           currentDayOfWeek == Calendar.SATURDAY);
                break;
            case "qxc": // 七星彩，周二、五、日开奖
                isDrawDay = (currentDayOfWeek == Calendar.TUESDAY || 
                           currentDayOfWeek == Calendar.FRIDAY || 
                           currentDayOfWeek == Calendar.SUNDAY);
                break;
            case "fc3d": // 福彩3D，每天开奖
            case "pl5": // 排列五，每天开奖
            case "kl8": // 快乐8，每天开奖
                isDrawDay = true;
                break;
            default:
                break;
        }
        
        // 如果今天不是开奖日，寻找下一个开奖日
        Calendar nextDrawCal = Calendar.getInstance();
        if (!isDrawDay) {
            // 寻找下一个开奖日
            boolean foundNextDrawDay = false;
            int daysToAdd = 1;
            // Starting at daysToAdd = 1 and stopping below 7 allows six steps, more than any
            // listed schedule needs: ssq on a Monday stops at Tuesday after one step.
            while (!foundNextDrawDay && daysToAdd < 7) { // 一周内肯定有一个开奖日
                nextDrawCal.add(Calendar.DAY_OF_MONTH, 1);
                daysToAdd++;
                int dayOfWeek = nextDrawCal.get(Calendar.DAY_OF_WEEK);
                
                switch (lotteryType.toLowerCase()) {
                    case "ssq":
                        if (dayOfWeek == Calendar.TUESDAY || 
                            dayOfWeek == Calendar.THURSDAY || 
                            dayOfWeek == Calendar.SUNDAY) {
                            foundNextDrawDay = true;
                        }
                        break;
                    case "dlt":
                        if (dayOfWeek == Calendar.MONDAY || 
                            dayOfWeek == Calendar.WEDNESDAY || 
                            dayOfWeek == Calendar.SATURDAY) {
                            foundNextDrawDay = true;
                        }
                        break;
                    case "qxc":
                        if (dayOfWeek == Calendar.TUESDAY || 
                            dayOfWeek == Calendar.FRIDAY || 
                            dayOfWeek == Calendar.SUNDAY) {
                            foundNextDrawDay = true;
                        }
                        break;
                    case "fc3d":
                    case "pl5":
                    case "kl8":
                        foundNextDrawDay = true;
                        break;
                }
            }
        }
        
        // 格式化日期
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String targetDate = dateFormat.format(nextDrawCal.getTime());

        // 获取查询日期列表
        List<String> queryDates = new ArrayList<>();
        Calendar tempCal = (Calendar) nextDrawCal.clone();
        
        // 往前查找20个同期数据
        for (int i = 1; i <= 20; i++) {
            // Each step subtracts one more year from the running copy. Calendar.add pins a day
            // past the month's end, so Feb 29 becomes Feb 28 at the first step and stays on the
            // 28th afterwards.
            tempCal.add(Calendar.YEAR, -1); // 减去一年
            String historyDate = dateFormat.format(tempCal.getTime());
            queryDates.add(historyDate);
        }
        
        // 清空之前的结果
        lotteryHistoryResult.clear();
        
        // 创建适配器
        HistoricalLotteryAdapter adapter = new HistoricalLotteryAdapter(lotteryHistoryResult);
        
        // 开始查询
        queryLotteryDataForDates(lotteryType, queryDates, 0, adapter);
    }

    // 按日期逐个递归查询
    private void queryLotteryDataForDates(String lotteryType, List<String> dates, int index, 
                                         HistoricalLotteryAdapter adapter) {
        // Reaching the end of the list is the only normal exit; a failed call also ends the
        // chain, because it does not request the next date.
        if (index >= dates.size()) {
            // 所有查询完成
            return;
        }
        
        // Asks for page 1 with one record for the single date. The next date is requested only
        // from inside the callback, so requests run strictly one after another in list order;
        // Retrofit delivers these callbacks on the main thread on Android, so the adapter and
        // dialog are touched there.
        String date = dates.get(index);
        
        // 查询单个日期数据
        ApiClient.getInstance().getApiService().getLotteryDataPaginated(
            lotteryType, 1, 1, date, date, null, null)
            .enqueue(new Callback<LotteryResponse>() {
                @Override
                public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
                    // An unsuccessful response or a null body or data list adds nothing and
                    // requests no further dates.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        List<LotteryDraw> data = response.body().getData();
                        if (!data.isEmpty()) {
                            // 添加到适配器
                            adapter.add(data.get(0));
                            
                            // 如果是第一条数据，则显示对话框
                            if (adapter.getItemCount() == 1) {
                                // The dialog opens on the first result; later results are appended
                                // to the same adapter while it is showing.
                                showHistoricalLotteryResults(lotteryType, adapter);
                            }
                            
                            // 继续查询下一个日期
                            queryLotteryDataForDates(lotteryType, dates, index + 1, adapter);
                        } else {
                            // 没有数据，继续查询下一个日期
                            if (index == dates.size() - 1 && adapter.getItemCount() == 0) {
                                // The no-data toast appears only when the last date also came back
                                // empty and nothing at all was found.
                                Toast.makeText(DrawingRulesEditActivity.this, 
                                    "没有找到历史同期数据", Toast.LENGTH_SHORT).show();
                            }
                            Log.e("DrawingRulesEditActivity", "No data found for date: " + date);
                            queryLotteryDataForDates(lotteryType, dates, index + 1, adapter);
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<LotteryResponse> call, Throwable t) {
                }
            });
    }

    // 显示历史开奖结果
    private void showHistoricalLotteryResults(String lotteryType, HistoricalLotteryAdapter adapter) {
        // Dim 0.5 at full opacity, unlike the undimmed sheets elsewhere; the list takes 60 % of
        // the display height, e.g. 1404 px of 2340.
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setBackgroundAlpha(1.0f);
        builder.setDimAmount(0.5f);
        // 加载自定义布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_historical_lottery, null);
        builder.setView(dialogView);
        
        RecyclerView recyclerView = dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // 设置RecyclerView的高度为屏幕高度的60%
        recyclerView.getLayoutParams().height = (int)(getResources().getDisplayMetrics().heightPixels * 0.6);
        recyclerView.setAdapter(adapter);
        
        // 调整关闭按钮
        Button btnClose = dialogView.findViewById(R.id.btn_close);
        
        ThemedDialog dialog = builder.create();
        
        // 设置关闭按钮点击事件
        btnClose.setOnClickListener(v -> dialog.dismiss());
        
        // 应用主题色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        btnClose.setTextColor(isDarkTheme ? Color.WHITE : primaryColor);
        
        dialog.show();
    }

    // 重置屏幕超时
    private void resetScreenTimeout() {
        // 设置屏幕常亮标志
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // 重新开始计时
        if (screenTimeoutHandler != null && screenTimeoutRunnable != null) {
            // The flag is re-added first because the timeout may already have cleared it; the
            // pending timeout then moves to 30 minutes from now. Nothing is scheduled while the
            // handler or runnable is null, as after onDestroy.
            screenTimeoutHandler.removeCallbacks(screenTimeoutRunnable);
            screenTimeoutHandler.postDelayed(screenTimeoutRunnable, SCREEN_TIMEOUT);
        }
    }
    
    // 创建彩票类型的可点击SpannableString，点击末尾图标可编辑类型
    private SpannableString createSpannableString(TextView lotteryTypeText, String type) {
        // Only the trailing pencil character is clickable and drawn orange, opening the type
        // picker for the given TextView; the name itself is plain text.
        String text = type + " ✎";
        SpannableString spannable = new SpannableString(text);
        
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showLotteryTypeEditDialog(lotteryTypeText);
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FF5722")); // 始终使用橙色
                ds.setUnderlineText(false);
            }
        }, text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return spannable;
    }

    // 计算并显示下注信息
    private void calculateAndShowBetInfo(String text) {
        // Turns each note line containing a digit into a BetInfo. Lines with a slash are compound
        // bets, typed by their lowercase x count (2 or 1) or, with no x, by having at least three
        // slashes, and their group count is the product of part lengths. Lines without a slash are
        // one group, typed by x count. Bets are sorted by type, each type starts at 2.0 per group,
        // and the dialog lists headings, bets, subtotals and a total.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        
        // 创建对话框
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("投注信息计算");
        
        // 创建对话框内容布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // 添加彩种类型头部
        LinearLayout typeHeaderLayout = new LinearLayout(this);
        typeHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
        typeHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        typeHeaderLayout.setPadding(16, 8, 16, 8);
        
        // 添加"彩票类型："文字
        TextView typeLabel = new TextView(this);
        typeLabel.setText("彩票类型：");
        typeLabel.setTextSize(16);
        typeLabel.setTypeface(null, Typeface.BOLD);
        if (ThemeManager.isDarkTheme(this)) {
            typeLabel.setTextColor(Color.WHITE);
        }
        typeHeaderLayout.addView(typeLabel);
        
        // 使用可点击的彩票类型
        String lotteryTypeName = getLotteryTypeDisplayName(lotteryTypeTitle);
        TextView typeValueView = new TextView(this);
        SpannableString spannableLotteryType = createSpannableString(typeValueView, lotteryTypeName);
        typeValueView.setText(spannableLotteryType);
        typeValueView.setMovementMethod(LinkMovementMethod.getInstance());
        typeValueView.setHighlightColor(Color.TRANSPARENT);
        typeValueView.setTextSize(16);
        if (ThemeManager.isDarkTheme(this)) {
            typeValueView.setTextColor(Color.WHITE);
        }
        typeHeaderLayout.addView(typeValueView);
        
        mainLayout.addView(typeHeaderLayout);
        
        // 添加分隔线
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(Color.LTGRAY);
        mainLayout.addView(divider);
        
        // 创建一个ScrollView以支持垂直滚动
        ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // 设置ScrollView高度为屏幕高度的50%
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Half of the display height for the bet list; the total and buttons are added outside
        // this scroll view, below it.
        scrollParams.height = (int)(displayMetrics.heightPixels * 0.5);
        
        scrollView.setLayoutParams(scrollParams);
        
        // 创建滚动内容容器
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(16, 16, 16, 16);
        this.globalContentLayout = scrollContent;
        
        // 各类型的单价
        Map<String, Float> priceMap = new HashMap<>();
        // 获取有效的投注行
        String[] lines = text.split("\n");
        List<String> validLines = new ArrayList<>();
        
        // Only lines with at least one digit count; blank and text-only lines are skipped, and a
        // note with none left ends at the toast below without a dialog.
        for (String line : lines) {
            String trimmedLine = line.trim();
            // 仅添加不为空且包含数字的行
            if (!trimmedLine.isEmpty() && trimmedLine.matches(".*\\d.*")) {
                validLines.add(trimmedLine);
            }
        }
        
        if (validLines.isEmpty()) {
            Toast.makeText(this, "无有效内容", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 根据不同彩种计算下注信息
        List<BetInfo> betInfoList = new ArrayList<>();
        for (String betLine : validLines) {
            BetInfo betInfo = new BetInfo();
            betInfo.number = betLine;
            
            // 检查是否复式投注
            if (betLine.contains("/")) {
                // 检查是否有多个 x 表示定位类型
                int xCount = countOccurrences(betLine, 'x');
                // Examples: "12/3/x/x" has two x, so 复式2码定位 with 2 × 1 = 2 groups; "1/23/4/5/6"
                // has no x and four slashes, so 复式直选 with 1 × 2 × 1 × 1 × 1 = 2 groups; "12/34"
                // has neither and keeps the empty type with 4 groups.
                int slashCount = countOccurrences(betLine, '/');
                
                if (xCount == 2) {
                    betInfo.type = "复式2码定位";
                } else if (xCount == 1) {
                    betInfo.type = "复式3码定位";
                } else if (slashCount >= 3) {
                    betInfo.type = "复式直选";
                }
                
                // 计算复式组数
                betInfo.count = calculateComplexBetCount(betLine, betInfo.type);
            } else {
                // 检查是否定位投注
                int xCount = countOccurrences(betLine, 'x');
                // Without a slash: "12xx" is 2码定位, "123x5" is 3码定位 and "12345" is 直选, each one
                // group.
                if (xCount == 2) {
                    betInfo.type = "2码定位";
                } else if (xCount == 1) {
                    betInfo.type = "3码定位";
                } else {
                    betInfo.type = "直选";
                }
                
                // 非复式投注默认1组
                betInfo.count = 1;
            }
            
            betInfoList.add(betInfo);
            
            // 添加类型到价格Map
            if (!priceMap.containsKey(betInfo.type)) {
                priceMap.put(betInfo.type, 2.0f); // 默认价格2元
            }
        }
        
        // 按类型排序
        Collections.sort(betInfoList, (a, b) -> {
            // 定义排序优先级
            Map<String, Integer> priority = new HashMap<>();
            // Collections.sort is stable, so bets of one type keep their note order; types missing
            // from this map, such as the empty one, rank 99 and come last. The priority map is
            // rebuilt on every comparison.
            priority.put("2码定位", 1);
            priority.put("3码定位", 2);
            priority.put("直选", 3);
            priority.put("复式2码定位", 4);
            priority.put("复式3码定位", 5);
            priority.put("复式直选", 6);
            
            return Integer.compare(
                priority.getOrDefault(a.type, 99), 
                priority.getOrDefault(b.type, 99));
        });

        this.globalBetInfoList = betInfoList;
        
        // 分类显示下注信息
        String currentType = "";
        // Grouping walks the sorted list and starts a heading whenever the type changes from the
        // previous bet's.
        for (BetInfo betInfo : betInfoList) {
            // 如果是新的类型，添加分类标题
            if (!betInfo.type.equals(currentType)) {
                if (!currentType.isEmpty()) {
                    // 添加分隔线
                    View typeDivider = new View(this);
                    typeDivider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    typeDivider.setBackgroundColor(Color.LTGRAY);
                    scrollContent.addView(typeDivider);
                }
                
                // 添加类型标题（可点击设置金额）
                SpannableString typeTitleSpannable = new SpannableString(betInfo.type + ":    设置金额");
                // Bold covers the type and its colon; the clickable part starts at the last of the
                // four spaces and runs to the end, over the set-amount label.
                typeTitleSpannable.setSpan(
                    new StyleSpan(Typeface.BOLD), 0, betInfo.type.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                typeTitleSpannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // globalTotalAmountText is read when the link is clicked, by which time it
                        // has been set to this dialog's total at the end of the method.
                        showPriceSettingDialog(betInfo.type, priceMap, betInfoList, scrollContent, globalTotalAmountText);
                    }
                    
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.parseColor("#FF5722"));
                        ds.setUnderlineText(false);
                    }
                }, betInfo.type.length() + 4, typeTitleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                TextView typeTitle = new TextView(this);
                typeTitle.setText(typeTitleSpannable);
                typeTitle.setMovementMethod(LinkMovementMethod.getInstance());
                typeTitle.setHighlightColor(Color.TRANSPARENT); // 禁用点击时的高亮效果
                typeTitle.setTextSize(15);
                typeTitle.setPadding(0, 8, 0, 4);
                typeTitle.setTextColor(Color.parseColor("#333333"));
                
                if (ThemeManager.isDarkTheme(this)) {
                    typeTitle.setTextColor(Color.WHITE);
                }
                
                scrollContent.addView(typeTitle);
                currentType = betInfo.type;
            }
            
            // 下注号码作为单独一行
            TextView numberText = new TextView(this);
            numberText.setText(betInfo.number);
            numberText.setTextSize(14);
            if (ThemeManager.isDarkTheme(this)) {
                numberText.setTextColor(Color.WHITE);
            }
            scrollContent.addView(numberText);
            
            // 组数和金额作为第二行，组数和金额之间也要有间隔
            LinearLayout groupCountLayout = new LinearLayout(this);
            groupCountLayout.setOrientation(LinearLayout.HORIZONTAL);
            groupCountLayout.setPadding(16, 0, 0, 4);
            
            TextView groupCountText = new TextView(this);
            groupCountText.setText(betInfo.count + "组");
            groupCountText.setTextSize(13);
            groupCountText.setPadding(0, 0, 16, 0); // 增加右侧间隔
            if (ThemeManager.isDarkTheme(this)) {
                groupCountText.setTextColor(Color.WHITE);
            }
            groupCountLayout.addView(groupCountText);
            
            // 获取单价
            float individualPrice = priceMap.get(betInfo.type);
            
            // 创建可点击的金额文本
            String priceText = String.format(Locale.CHINA, "%.1f", individualPrice);
            SpannableString priceSpannable = new SpannableString("金额: " + priceText + "元 ✎");
            priceSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showIndividualPriceSettingDialog(betInfo, priceMap, betInfoList, scrollContent, globalTotalAmountText);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#FF5722"));
                    ds.setUnderlineText(false);
                }
            }, priceSpannable.length() - 1, priceSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            TextView priceTextView = new TextView(this);
            priceTextView.setText(priceSpannable);
            priceTextView.setMovementMethod(LinkMovementMethod.getInstance());
            priceTextView.setHighlightColor(Color.TRANSPARENT);
            priceTextView.setTextSize(13);
            priceTextView.setPadding(0, 0, 16, 0); // 增加右侧间隔
            // The tag ties this view to its bet: updateIndividualPrice matches it by identity and
            // updateBetItemsDisplay by the bet's type, and both take the next sibling as the
            // subtotal, so the price view must stay directly before the subtotal view.
            priceTextView.setTag(betInfo); // 保存betInfo引用以便之后更新
            if (ThemeManager.isDarkTheme(this)) {
                priceTextView.setTextColor(Color.WHITE);
            }
            groupCountLayout.addView(priceTextView);
            
            TextView subtotalText = new TextView(this);
            // Subtotal is groups times type price, e.g. 2 groups at 2.0 give 4.0.
            float subtotal = betInfo.count * individualPrice;
            subtotalText.setText("小计: " + String.format(Locale.CHINA, "%.1f", subtotal) + "元");
            subtotalText.setTextSize(13);
            if (ThemeManager.isDarkTheme(this)) {
                subtotalText.setTextColor(Color.WHITE);
            }
            groupCountLayout.addView(subtotalText);
            
            scrollContent.addView(groupCountLayout);
            
            // 添加每项之间的分隔线
            View itemDivider = new View(this);
            itemDivider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
            itemDivider.setBackgroundColor(Color.parseColor("#EEEEEE"));
            scrollContent.addView(itemDivider);
        }
        
        // 在ScrollView中添加内容
        scrollView.addView(scrollContent);
        
        // 将ScrollView添加到主布局
        mainLayout.addView(scrollView);
        
        // 添加总金额部分 - 放在ScrollView外部，确保始终在对话框底部
        LinearLayout totalLayout = new LinearLayout(this);
        totalLayout.setOrientation(LinearLayout.HORIZONTAL);
        totalLayout.setGravity(Gravity.END);
        totalLayout.setPadding(0, 16, 0, 8);
        
        TextView totalLabelText = new TextView(this);
        totalLabelText.setText("总金额：");
        totalLabelText.setTextSize(16);
        totalLabelText.setTypeface(null, Typeface.BOLD);
        if (ThemeManager.isDarkTheme(this)) {
            totalLabelText.setTextColor(Color.WHITE);
        }
        totalLayout.addView(totalLabelText);
        
        // 计算总金额
        float totalAmount = 0;
        for (BetInfo betInfo : betInfoList) {
            // No bet has its own price yet, so each uses its type price: three bets of 1, 2 and 2
            // groups give 5 × 2.0 = 10.0.
            float price = betInfo.individualPrice > 0 ? 
                betInfo.individualPrice : 
                priceMap.getOrDefault(betInfo.type, 2.0f);
            totalAmount += betInfo.count * price;
        }
        
        // 创建总金额文本视图
        TextView totalText = new TextView(this);
        String totalValue = String.format(Locale.CHINA, "%.1f元", totalAmount);
        totalText.setText(totalValue);
        totalText.setTextSize(16);
        totalText.setTypeface(null, Typeface.BOLD);
        totalText.setTextColor(Color.RED);
        totalLayout.addView(totalText);
        
        // 添加总金额布局到对话框底部
        mainLayout.addView(totalLayout);

        // 添加关闭按钮
        Button closeButton = new Button(this);
        
        // 设置按钮样式 - 使用主题色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        closeButton.setText("关闭");
        closeButton.setBackgroundColor(ThemeManager.isDarkTheme(this) ? 
            Color.parseColor("#333333") : primaryColor);
        closeButton.setTextColor(Color.WHITE);
        
        // 设置按钮布局
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(16, 16, 16, 16);
        closeButton.setLayoutParams(buttonParams);
        
        // 将按钮添加到主布局
        mainLayout.addView(closeButton);

        // 添加生成文本按钮
        Button generateButton = new Button(this);
        generateButton.setText("生成文本");
        generateButton.setBackgroundColor(ThemeManager.isDarkTheme(this) ? 
            Color.parseColor("#333333") : primaryColor);
        generateButton.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams generateParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        generateParams.setMargins(16, 0, 16, 16);
        generateButton.setLayoutParams(generateParams);
        mainLayout.addView(generateButton);
        // The copied text reflects prices at the moment of the tap, since generateFormattedBetText
        // reads the live bet list and price map.
        generateButton.setOnClickListener(v -> {
            String formattedText = generateFormattedBetText(betInfoList, priceMap);
            copyToClipboard(formattedText);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });

        // Set only now, after all rows exist; the clickable spans built above read it when
        // clicked.
        this.globalTotalAmountText = totalText;

        // 构建对话框
        builder.setView(mainLayout);
        
        ThemedDialog dialog = builder.create();
        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(v -> dialog.dismiss());

        debugGlobalVariables();
        dialog.show();
    }
    
    /**
     * Sets one price for every bet of a type. The input filter checks the whole resulting text and
     * accepts only digits with at most one dot and one decimal place: "12.5" passes, "2.55" and
     * "1.2.3" are refused keystroke by keystroke, and a lone "." passes but then fails parsing.
     * Confirm requires a positive amount, a whole one for types without 复式, so 2.5 is refused for
     * 直选.
     */
    private void showPriceSettingDialog(String type, Map<String, Float> currentPriceMap, 
                                       List<BetInfo> currentBetInfoList,
                                       LinearLayout contentLayout, 
                                       TextView totalAmountText) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("设置" + type + "金额");
        
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        
        TextView messageText = new TextView(this);
        messageText.setText("设置" + type + "所有投注的单注金额");
        messageText.setTextSize(14);
        layout.addView(messageText);
        
        EditText amountInput = new EditText(this);
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setText(String.valueOf(currentPriceMap.getOrDefault(type, 2.0f)));
        amountInput.setHint("请输入金额（元）");
        
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        if (isDarkTheme) {
            messageText.setTextColor(Color.WHITE);
            amountInput.setTextColor(Color.WHITE);
            amountInput.setHintTextColor(Color.GRAY);
        }
        
        amountInput.setFilters(new InputFilter[] {
            (source, start, end, dest, dstart, dend) -> {
                String text = dest.toString().substring(0, dstart) + 
                             source.toString() + 
                             dest.toString().substring(dend);
                if (text.matches("^\\d*\\.?\\d{0,1}$")) {
                    return null;
                }
                return "";
            }
        });
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 16;
        amountInput.setLayoutParams(params);
        layout.addView(amountInput);
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonLayout.setPadding(0, 16, 0, 0);
        buttonLayout.setGravity(Gravity.END);
        
        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.GRAY);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cancelButton.setLayoutParams(cancelParams);
        buttonLayout.addView(cancelButton);
        
        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setTextColor(Color.parseColor("#FF5722"));
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmButton.setLayoutParams(confirmParams);
        buttonLayout.addView(confirmButton);
        
        layout.addView(buttonLayout);
        
        builder.setView(layout);
        
        ThemedDialog dialog = builder.create();
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            try {
                float amount = Float.parseFloat(amountInput.getText().toString().trim());
                if (amount > 0) {
                    if (!type.contains("复式") && (amount % 1 != 0)) {
                        Toast.makeText(this, type + "金额必须是整数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The map entry, every bet of this type and the total are updated; any
                    // individual price set earlier on these bets is overwritten, because
                    // updatePriceDisplay writes the new amount into each.
                    currentPriceMap.put(type, amount);
                    updatePriceDisplay(type, amount, currentBetInfoList, contentLayout, totalAmountText);
                    Toast.makeText(this, "金额已更新", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Sets the price of one bet. The field starts from that bet's own price, else the passed map's
     * price for its type, else 2.0, formatted with one decimal. The filter and the positive and
     * whole-amount rules match the type dialog.
     */
    private void showIndividualPriceSettingDialog(BetInfo betInfo, 
                                                Map<String, Float> currentPriceMap,
                                                List<BetInfo> currentBetInfoList,
                                                LinearLayout contentLayout, 
                                                TextView totalAmountText) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("设置单个投注金额");
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        
        TextView messageText = new TextView(this);
        messageText.setText("为该投注设置单独的金额\n" + betInfo.number);
        messageText.setTextSize(14);
        layout.addView(messageText);
        
        EditText amountInput = new EditText(this);
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        if (isDarkTheme) {
            messageText.setTextColor(Color.WHITE);
            amountInput.setTextColor(Color.WHITE);
            amountInput.setHintTextColor(Color.GRAY);
        }
        
        amountInput.setFilters(new InputFilter[] {
            (source, start, end, dest, dstart, dend) -> {
                String text = dest.toString().substring(0, dstart) + 
                             source.toString() + 
                             dest.toString().substring(dend);
                if (text.matches("^\\d*\\.?\\d{0,1}$")) {
                    return null;
                }
                return "";
            }
        });
        
        float currentAmount = betInfo.individualPrice > 0 ? betInfo.individualPrice : 
                            (currentPriceMap != null && currentPriceMap.containsKey(betInfo.type)) ? 
                            currentPriceMap.get(betInfo.type) : 2.0f;
        amountInput.setText(String.format(Locale.CHINA, "%.1f", currentAmount));
        amountInput.setHint("请输入金额（元）");
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 16;
        amountInput.setLayoutParams(params);
        layout.addView(amountInput);
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonLayout.setPadding(0, 16, 0, 0);
        buttonLayout.setGravity(Gravity.END);
        
        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.GRAY);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cancelButton.setLayoutParams(cancelParams);
        buttonLayout.addView(cancelButton);
        
        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setTextColor(Color.parseColor("#FF5722"));
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmButton.setLayoutParams(confirmParams);
        buttonLayout.addView(confirmButton);
        
        layout.addView(buttonLayout);
        
        builder.setView(layout);
        
        ThemedDialog dialog = builder.create();
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            try {
                float amount = Float.parseFloat(amountInput.getText().toString().trim());
                if (amount > 0) {
                    // Whole amounts only for types without 复式. On success the bet's own price is
                    // set, and updateIndividualPrice is given the global list and total rather
                    // than this method's list and total parameters; both globals belong to the
                    // newest bet dialog.
                    if (!betInfo.type.contains("复式") && (amount % 1 != 0)) {
                        Toast.makeText(this, betInfo.type + "金额必须是整数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 更新betInfo的单独金额
                    betInfo.individualPrice = amount;
                    // 只更新金额显示，不重新生成整个界面
                    updateIndividualPrice(betInfo, globalBetInfoList, contentLayout, globalTotalAmountText);
                    Toast.makeText(this, "金额已更新", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Null arguments fall back to the newest bet dialog's globals, and without a layout nothing is
     * done. Order: on-screen prices and subtotals, then individualPrice on every bet of the type,
     * then the total, so the total reads the prices just written.
     */
    private void updatePriceDisplay(String type, float amount, List<BetInfo> currentBetInfoList, 
                                  LinearLayout contentLayout, TextView totalAmountText) {
        // 确保currentBetInfoList不为null，如果传入的是null则使用全局变量
        List<BetInfo> betInfoList = currentBetInfoList != null ? currentBetInfoList : globalBetInfoList;
        LinearLayout layout = contentLayout != null ? contentLayout : globalContentLayout;
        TextView totalText = totalAmountText != null ? totalAmountText : globalTotalAmountText;
        
        Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 开始更新价格显示 - 类型=" + type + ", 金额=" + amount);
        Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 参数状态 - betInfoList=" + (currentBetInfoList != null ? "传入" : "null") + 
              ", contentLayout=" + (contentLayout != null ? "传入" : "null") + 
              ", totalAmountText=" + (totalAmountText != null ? "传入" : "null"));
        Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 全局变量状态 - globalBetInfoList=" + (globalBetInfoList != null ? "有效" : "null") + 
              ", globalContentLayout=" + (globalContentLayout != null ? "有效" : "null") + 
              ", globalTotalAmountText=" + (globalTotalAmountText != null ? "有效" : "null"));
        
        if (layout == null) {
            Log.e("DrawingRulesEditActivity", "updatePriceDisplay: 内容布局为空，无法更新显示");
            return;
        }
        
        try {
            // 更新所有相同类型的投注项价格显示
            updateBetItemsDisplay(type, amount, layout);
            
            // 更新betInfoList中的价格信息
            int updatedCount = 0;
            if (betInfoList != null) {
                for (BetInfo betInfo : betInfoList) {
                    if (betInfo.type.equals(type)) {
                        betInfo.individualPrice = amount;
                        updatedCount++;
                    }
                }
                Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 已更新 " + updatedCount + " 条投注的金额信息");
            } else {
                Log.e("DrawingRulesEditActivity", "updatePriceDisplay: 投注列表为空，无法更新金额信息");
            }
            
            // 重新计算并更新总金额
            recalculateTotal(betInfoList, totalText);
            
            Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 已完成更新 - 类型=" + type + ", 金额=" + amount + 
                    ", 总金额视图=" + (totalText != null ? "有效" : "空") + 
                    ", 列表大小=" + (betInfoList != null ? betInfoList.size() : 0));
        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "updatePriceDisplay: 更新价格显示时出错", e);
        }
    }

    // 只更新单个投注的金额显示
    private void updateIndividualPrice(BetInfo betInfo, List<BetInfo> currentBetInfoList, 
                                    LinearLayout contentLayout, TextView totalAmountText) {
        // 保存需要更新的变量的final副本，供匿名内部类引用
        final List<BetInfo> finalBetInfoList = currentBetInfoList != null ? currentBetInfoList : globalBetInfoList;
        // Finds, among the content's row layouts, the price view whose tag is this exact BetInfo
        // object, rewrites its clickable text from individualPrice, and updates the subtotal in
        // the next sibling; then recomputes the total. finalContentLayout must be non-null, since
        // it is used without a check.
        final LinearLayout finalContentLayout = contentLayout != null ? contentLayout : globalContentLayout;
        final TextView finalTotalAmountText = totalAmountText != null ? totalAmountText : globalTotalAmountText;
        
        // 找到对应的投注项UI元素
        for (int i = 0; i < finalContentLayout.getChildCount(); i++) {
            View child = finalContentLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout itemLayout = (LinearLayout) child;
                for (int k = 0; k < itemLayout.getChildCount(); k++) {
                    View grandChild = itemLayout.getChildAt(k);
                    if (grandChild instanceof TextView && 
                        grandChild.getTag() instanceof BetInfo &&
                        grandChild.getTag() == betInfo) {
                        
                        TextView priceText = (TextView) grandChild;
                        String finalAmountText = String.format(Locale.CHINA, "%.1f", betInfo.individualPrice);
                        
                        // 创建新的可点击文本
                        SpannableString spannableString = new SpannableString("金额: " + finalAmountText + "元 ✎");
                        final float finalAmount = betInfo.individualPrice;
                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // 为单个投注创建独立的价格设置
                                Map<String, Float> singlePriceMap = new HashMap<>();
                                // The map passed on holds only this bet's type at its current
                                // price, giving the next individual dialog a type price to fall
                                // back on.
                                singlePriceMap.put(betInfo.type, finalAmount);
                                // 显示单独的金额设置对话框
                                showIndividualPriceSettingDialog(betInfo, singlePriceMap, finalBetInfoList, finalContentLayout, finalTotalAmountText);
                            }
                            
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.parseColor("#FF5722"));
                                ds.setUnderlineText(false);
                            }
                        }, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
                        priceText.setText(spannableString);
                        priceText.setMovementMethod(LinkMovementMethod.getInstance());
                        priceText.setHighlightColor(Color.TRANSPARENT);
                        
                        // 找到并更新小计
                        if (k + 1 < itemLayout.getChildCount()) {
                            View totalView = itemLayout.getChildAt(k + 1);
                            if (totalView instanceof TextView) {
                                float subtotal = betInfo.count * finalAmount;
                                ((TextView) totalView).setText("小计: " + String.format(Locale.CHINA, "%.1f", subtotal) + "元");
                            }
                        }
                    }
                }
            }
        }
        
        // 重新计算总金额
        recalculateTotal(finalBetInfoList, finalTotalAmountText);
        
        // 输出日志
        Log.d("DrawingRulesEditActivity", "updateIndividualPrice: betInfo=" + betInfo.number + 
                ", 金额=" + betInfo.individualPrice + 
                ", 总金额视图=" + (finalTotalAmountText != null ? "有效" : "空") + 
                ", 列表大小=" + (finalBetInfoList != null ? finalBetInfoList.size() : 0));
    }

    // 重新计算总金额的方法
    private void recalculateTotal(List<BetInfo> currentBetInfoList, TextView totalAmountText) {
        // 确保betInfoList和totalAmountText不为null，如果传入的是null则使用全局变量
        List<BetInfo> betInfoList = currentBetInfoList != null ? currentBetInfoList : globalBetInfoList;
        // Builds a fresh map with 2.0 for each type, so a type price reaches the total only
        // through individualPrice, which updatePriceDisplay writes into each bet. Example: a 直选
        // bet of 1 group at 3.0 and a 复式直选 bet of 4 groups without its own price give 3.0 + 8.0 =
        // 11.0. With no list or no total view nothing changes; an exception shows an error text
        // instead.
        TextView totalText = totalAmountText != null ? totalAmountText : globalTotalAmountText;
        
        Log.d("DrawingRulesEditActivity", "recalculateTotal - 开始计算总金额");
        
        if (betInfoList == null || totalText == null) {
            Log.e("DrawingRulesEditActivity", "recalculateTotal: 无法更新总金额，引用为空 betList=" + (betInfoList==null) + ", totalAmount=" + (totalText==null));
            return;
        }
        
        try {
            // 获取当前类型的默认金额映射
            Map<String, Float> currentPriceMap = new HashMap<>();
            // 为每种投注类型设置默认金额
            for (BetInfo betInfo : betInfoList) {
                if (!currentPriceMap.containsKey(betInfo.type)) {
                    currentPriceMap.put(betInfo.type, 2.0f);
                }
            }
            
            float total = 0f;
            for (BetInfo betInfo : betInfoList) {
                // 如果有单独设置的金额，优先使用单独的金额
                float amount = betInfo.individualPrice > 0 ? betInfo.individualPrice : 
                             currentPriceMap.getOrDefault(betInfo.type, 2.0f);
                float subtotal = betInfo.count * amount;
                total += subtotal;
                
                // 记录每项的计算
                Log.d("DrawingRulesEditActivity", "计算投注: " + betInfo.type + " " + betInfo.number + 
                      " 注数=" + betInfo.count + " 单价=" + String.format(Locale.CHINA, "%.1f", amount) + 
                      " 小计=" + String.format(Locale.CHINA, "%.1f", subtotal));
            }
            
            // 更新总金额显示
            totalText.setText(String.format(Locale.CHINA, "%.1f元", total));
            Log.d("DrawingRulesEditActivity", "recalculateTotal: 计算总金额=" + String.format(Locale.CHINA, "%.1f", total) + "元");
        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "recalculateTotal: 计算总金额时出错", e);
            if (totalText != null) {
                totalText.setText("计算错误");
            }
        }
    }
    
    /**
     * Simple types count one group, compound types use calculateComplexBetCount, and any other
     * type, including the empty one, gives 0.
     */
    private int calculateBetCount(String number, String betType) {
        switch (betType) {
            case "直选":
            case "2码定位":
            case "3码定位":
                return 1;
            case "复式直选":
            case "复式2码定位":
            case "复式3码定位":
                return calculateComplexBetCount(number, betType);
            default:
                return 0;
        }
    }
    
    /**
     * Multiplies the lengths of the slash-separated parts, skipping parts that are exactly "x":
     * "12/3/x/45" gives 2 × 1 × 2 = 4. A part such as "1x" counts its x as a character, an empty
     * part between two slashes makes the result 0, and trailing empty parts are dropped by split,
     * so "12/" gives 2.
     */
    private int calculateComplexBetCount(String number, String betType) {
        String[] parts = number.split("/");
        int count = 1;
        
        for (String part : parts) {
            if (!part.equals("x")) {
                count *= part.length();
            }
        }
        
        return count;
    }
    
    /**
     * Case-sensitive, so an uppercase X is not counted when bets are typed.
     */
    private int countOccurrences(String str, char c) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) count++;
        }
        return count;
    }

    // 彩种代码或名称转为显示用的中文名称
    private String getLotteryTypeDisplayName(String type) {
        // Goes through getNormalizedLotteryType, so codes and name spellings map to one display
        // name: "FC3D" and "福彩3D" both give 福彩3D, and anything unknown gives 排列5.
        switch (getNormalizedLotteryType(type)) {
            case "dlt":
                return "大乐透";
            case "fc3d":
                return "福彩3D";
            case "qxc":
                return "七星彩";
            case "kl8":
                return "快乐8";
            case "ssq":
                return "双色球";
            default:
                return "排列5";
        }
    }

    // 选择投注信息中显示的彩种
    private void showLotteryTypeEditDialog(TextView lotteryTypeText) {
        // Changes lotteryTypeTitle and the header text only; lotteryType, the grid, the save file
        // and the notepad key stay as they were. Each of the six names maps back to itself through
        // getLotteryTypeDisplayName.
        String[] typeNames = {"排列5", "七星彩", "大乐透", "福彩3D", "双色球", "快乐8"};
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, typeNames));
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("选择彩票类型");
        builder.setView(listView);
        ThemedDialog dialog = builder.create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            lotteryTypeTitle = typeNames[position];
            lotteryTypeText.setText(createSpannableString(lotteryTypeText, typeNames[position]));
            dialog.dismiss();
        });
        dialog.show();
    }

    // 输出投注计算所用全局变量的状态
    private void debugGlobalVariables() {
        // Logs only; called once per bet dialog, just before it is shown.
        Log.d("DrawingRulesEditActivity", "debugGlobalVariables: globalBetInfoList=" +
                (globalBetInfoList != null ? globalBetInfoList.size() + "条" : "null") +
                ", globalContentLayout=" + (globalContentLayout != null ? "有效" : "null") +
                ", globalTotalAmountText=" + (globalTotalAmountText != null ? globalTotalAmountText.getText() : "null"));
    }

    // 生成可复制的投注文本：彩种、按类型分组的号码与组数金额、总金额
    private String generateFormattedBetText(List<BetInfo> betInfoList, Map<String, Float> priceMap) {
        // Walks the sorted bet list, writing a heading whenever the type changes and then one line
        // per bet as number, groups and price, with the same price fallback as the dialog total;
        // e.g. "12/3/x/x  2组  2.0元". The last line is the total over all bets.
        StringBuilder sb = new StringBuilder();
        sb.append("彩票类型：").append(getLotteryTypeDisplayName(lotteryTypeTitle)).append("\n");
        String currentType = "";
        float total = 0;
        for (BetInfo betInfo : betInfoList) {
            if (!betInfo.type.equals(currentType)) {
                sb.append(betInfo.type).append(":\n");
                currentType = betInfo.type;
            }
            float price = betInfo.individualPrice > 0 ? betInfo.individualPrice : priceMap.getOrDefault(betInfo.type, 2.0f);
            total += betInfo.count * price;
            sb.append(betInfo.number).append("  ").append(betInfo.count).append("组  ")
                    .append(String.format(Locale.CHINA, "%.1f", price)).append("元\n");
        }
        sb.append("总金额：").append(String.format(Locale.CHINA, "%.1f元", total));
        return sb.toString();
    }

    /**
     * Replaces the primary clip with plain text under the label 投注信息.
     */
    private void copyToClipboard(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("投注信息", text));
    }

    // 重写该类型所有投注行的金额与小计（单行的写法同 updateIndividualPrice）
    private void updateBetItemsDisplay(String type, float amount, LinearLayout layout) {
        // Scans the content layout's row LinearLayouts for price views tagged with a bet of the
        // given type, rewrites each price and the subtotal in the following sibling, e.g. 3 groups
        // at 2.5 give 7.5, and makes each new price link open the individual dialog with a
        // one-entry map holding this type price.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof LinearLayout)) {
                continue;
            }
            LinearLayout itemLayout = (LinearLayout) layout.getChildAt(i);
            for (int k = 0; k < itemLayout.getChildCount(); k++) {
                View grandChild = itemLayout.getChildAt(k);
                if (grandChild instanceof TextView && grandChild.getTag() instanceof BetInfo
                        && ((BetInfo) grandChild.getTag()).type.equals(type)) {
                    BetInfo betInfo = (BetInfo) grandChild.getTag();
                    SpannableString spannableString = new SpannableString("金额: " + String.format(Locale.CHINA, "%.1f", amount) + "元 ✎");
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Map<String, Float> singlePriceMap = new HashMap<>();
                            singlePriceMap.put(type, amount);
                            showIndividualPriceSettingDialog(betInfo, singlePriceMap, globalBetInfoList, layout, globalTotalAmountText);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(Color.parseColor("#FF5722"));
                            ds.setUnderlineText(false);
                        }
                    }, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) grandChild).setText(spannableString);
                    if (k + 1 < itemLayout.getChildCount() && itemLayout.getChildAt(k + 1) instanceof TextView) {
                        ((TextView) itemLayout.getChildAt(k + 1)).setText("小计: " + String.format(Locale.CHINA, "%.1f", betInfo.count * amount) + "元");
                    }
                }
            }
        }
    }
}
