/*
 * Shows a bottom-sheet grid of lottery number balls for one lottery type. The user can toggle
 * balls, pick one of four trend modes, and hand the picks to a listener on Confirm. The
 * constructor restores the last confirmed trend mode from a static field. onCreate inflates the
 * layout, styles it through applyThemeColors, binds the controls in initViews, and then fills the
 * grid through generateNumberButtons from the numbers the generator returns. The grid builder, the
 * per-ball click handlers and the Clear and Confirm buttons all share selectedNumbers,
 * numberColors and numberButtons. Theme colors come from ThemeManager and are reapplied at create
 * and show time.
 */
package com.belrelin.caiwang.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.LotteryNumberGenerator;
import com.belrelin.caiwang.utils.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 彩票号码底部表单对话框
 */
public class LotteryNumberBallBottomSheetDialog extends ThemedBottomSheetDialog {

    // 日志标签
    private static final String TAG = "LotteryDialog";

    // 彩票类型
    public static final String SSQ = "ssq";  // 双色球
    /**
     * lotteryType is compared with these exact lowercase keys in the size, margin, text-size and
     * column switches. Only getLotteryTypeName lowercases its input first, so a key that differs
     * in case gets a proper title but the default layout values.
     */
    public static final String DLT = "dlt";  // 大乐透
    public static final String FC3D = "fc3d"; // 3D
    public static final String QXC = "qxc";  // 七星彩
    public static final String PL5 = "pl5";  // 排列五
    public static final String KL8 = "kl8";  // 快乐8

    // 走势类型常量
    public static final int TREND_TYPE_NUMBER = 0;  // 号码走势
    /**
     * These values are stored in currentTrendType and passed unchanged to the listener.
     * updateTrendButtonStates maps each one to one of the four toggle buttons, and any value
     * outside 0 to 3 leaves none of them highlighted.
     */
    public static final int TREND_TYPE_BIG_SMALL = 1;  // 大小走势
    public static final int TREND_TYPE_ODD_EVEN = 2;   // 单双走势
    public static final int TREND_TYPE_PRIME_COMPOSITE = 3;  // 质合走势

    // 静态变量，用于跨实例保存走势类型
    private static int scurrentTrendType = TREND_TYPE_NUMBER;

    // 控件
    private TextView tvTitle;
    /**
     * Bound in initViews, but generateNumberButtons looks it up itself when it is still null. That
     * case arises because onCreate calls applyThemeColors, which builds the grid, before initViews
     * runs.
     */
    private GridLayout gridNumbers;

    /**
     * Kept from the constructor and used for theme lookups, new TextViews and resources.
     * getAdaptiveButtonSize and getAdaptiveButtonMargin use getContext() instead.
     */
    private final Context context;
    private final String lotteryType;
    /**
     * Numbers currently picked, in the order they were added. The field is final, so
     * setSelectedNumbersAndColors refills this same list, and Confirm hands this exact object to
     * the listener.
     */
    private final List<Integer> selectedNumbers;
    /**
     * Color per number. An entry is written when a ball is drawn selected or tapped on, but
     * deselecting only removes the number from selectedNumbers. The old color therefore stays here
     * and returns when the ball is picked again. The map can hold entries for numbers that are no
     * longer selected, and only Clear, clearAllSelections or a non-null preset map empties it.
     */
    private Map<Integer, Integer> numberColors;
    private OnNumberSelectedListener onNumberSelectedListener;
    private LotteryNumberGenerator currentGenerator;
    /**
     * Ball view per number, rebuilt on every grid generation and walked by Clear to reset each
     * ball. If the generator returns the same number twice, only the last view is kept under that
     * key.
     */
    private Map<Integer, TextView> numberButtons;
    /**
     * Working trend mode for this instance, changed by the four trend buttons. It is copied back
     * to the static field only when Confirm runs with a listener set, so closing or cancelling
     * leaves the saved mode unchanged for the next dialog.
     */
    private int currentTrendType = TREND_TYPE_NUMBER;  // 默认为号码走势

    // 号码球配色
    private final int[] COLORS = {
            Color.parseColor("#FF5252"), // 红色球
            Color.parseColor("#2196F3"), // 蓝色球
            Color.parseColor("#4CAF50"), // 绿色球
            Color.parseColor("#FF9800"), // 橙色
            Color.parseColor("#9C27B0"), // 紫色
            Color.parseColor("#009688"), // 青色
            Color.parseColor("#FF4081"), // 粉色
            Color.parseColor("#FFC107"), // 琥珀色
            Color.parseColor("#795548"), // 棕色
            Color.parseColor("#607D8B")  // 蓝灰色
    };

    /**
     * Receives the dialog's own selectedNumbers list and numberColors map, not copies. trendType
     * is one of the TREND_TYPE values.
     */
    public interface OnNumberSelectedListener {
        void onNumberSelected(List<Integer> selectedNumbers, Map<Integer, Integer> numberColors, int trendType);
    }

    /**
     * Copies the static trend mode into this instance before any view exists, so the first
     * updateTrendButtonStates call highlights the last confirmed mode.
     */
    public LotteryNumberBallBottomSheetDialog(Context context, String lotteryType) {
        super(context, R.style.BottomSheetDialogTheme);
        this.context = context;
        this.lotteryType = lotteryType;
        this.selectedNumbers = new ArrayList<>();
        this.numberColors = new HashMap<>();
        this.numberButtons = new HashMap<>();
        this.currentTrendType = scurrentTrendType; // 从静态变量恢复走势类型

        Log.d(TAG, "构造函数: 彩票类型=" + lotteryType + ", 走势类型=" + currentTrendType);

        // 设置底部表单属性
        setExpandedByDefault(true);  // 默认展开
        setSkipCollapsed(true);      // 跳过折叠状态
        setDimAmount(0.3f);        // 设置背景变暗程度
        setBackgroundAlpha(0.95f);   // 设置背景透明度

        // 使用ThemeManager获取当前主题颜色
        int themeType = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getInt("theme_type", 0);
        int backgroundColor = ThemeManager.getBackgroundColor(context);
        int textColor = ThemeManager.getTextColor(context);
        int primaryColor = ThemeManager.getPrimaryColor(context);
        
        Log.d(TAG, "构造函数: 主题类型=" + themeType);
        Log.d(TAG, "构造函数: 主题颜色 - 背景RGB=" + Color.red(backgroundColor) + "," + Color.green(backgroundColor) + "," + Color.blue(backgroundColor) + 
              ", 十六进制=" + Integer.toHexString(backgroundColor) + 
              ", 文本=" + Integer.toHexString(textColor) + 
              ", 主色=" + Integer.toHexString(primaryColor));

        Log.d(TAG, "构造函数: 底部表单属性设置完成");
    }

    // 保存原始监听器的引用
    private DialogInterface.OnShowListener originalShowListener;

    /**
     * A null argument leaves that collection as it is, while an empty one clears it. The grid
     * reads both only inside generateNumberButtons. Calling this before the dialog is created
     * makes the presets appear on first show; later calls take effect at the next rebuild, such as
     * a trend switch.
     */
    public void setSelectedNumbersAndColors(List<Integer> numbers, Map<Integer, Integer> colors) {
        if (numbers != null) {
            selectedNumbers.clear();
            selectedNumbers.addAll(numbers);
        }
        if (colors != null) {
            numberColors.clear();
            numberColors.putAll(colors);
        }
    }

    /**
     * The Confirm handler reads this field at click time rather than capturing it in initViews.
     * The listener can therefore be set or replaced after the dialog has been created.
     */
    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        this.onNumberSelectedListener = listener;
    }

    /**
     * The order matters here. applyThemeColors runs before initViews, so tvTitle is still null
     * there and the title color is set later in initViews; applyThemeColors also creates the
     * generator and builds the grid once. The generator is then fetched again and the grid rebuilt
     * with gridNumbers bound. Any exception is logged and swallowed, which can leave the dialog
     * partly built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: 开始创建对话框");

        try {
            // 设置内容视图
            setContentView(R.layout.dialog_lottery_number_selection);
            Log.d(TAG, "onCreate: 内容视图设置完成");

            // 获取当前主题颜色
            int backgroundColor = ThemeManager.getBackgroundColor(context);
            int textColor = ThemeManager.getTextColor(context);
            int primaryColor = ThemeManager.getPrimaryColor(context);

            // 应用主题颜色
            applyThemeColors(backgroundColor, textColor, primaryColor);
            Log.d(TAG, "onCreate: 已应用主题颜色");

            // 初始化视图
            initViews();
            Log.d(TAG, "onCreate: 视图初始化完成");

            // 初始化号码生成器
            currentGenerator = LotteryNumberGenerator.getGenerator(lotteryType);
            Log.d(TAG, "onCreate: 号码生成器初始化完成，类型=" +
                    (currentGenerator != null ? currentGenerator.getLotteryTypeName() : "null"));

            // 生成号码按钮
            generateNumberButtons();
            Log.d(TAG, "onCreate: 号码按钮生成完成");

            // 设置对话框显示监听器
            super.setOnShowListener(dialog -> {
                // Dialog keeps a single show listener, so whichever setOnShowListener call runs
                // last before showing is the one invoked. This one forwards to
                // originalShowListener first and then forces the sheet open.
                Log.d(TAG, "onShow: 对话框显示");

                // 调用原始监听器
                if (originalShowListener != null) {
                    originalShowListener.onShow(dialog);
                }

                // 确保底部表单展开
                View bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
                // design_bottom_sheet is the Material container around the layout.
                // BottomSheetBehavior.from needs that view, and STATE_EXPANDED shows the whole
                // grid instead of a peeked part.
                if (bottomSheet != null) {
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    Log.d(TAG, "onShow: 已设置为展开状态");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "onCreate: 创建对话框时出错", e);
        }
    }

    /**
     * Sets a rounded window background before showing, then calls super.show(), which also runs
     * onCreate the first time. If the sheet container is not found yet, styling, expanding and a
     * rerun of applyThemeColors are deferred to a show listener. Exceptions are logged and
     * swallowed.
     */
    @Override
    public void show() {
        try {
            Log.d(TAG, "show: 开始显示对话框");

            // 在显示前设置窗口属性
            if (getWindow() != null) {
                Context ctx = getContext();
                int themeType = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .getInt("theme_type", 0);
                int cBackgroundColor = ThemeManager.getBackgroundColor(ctx);
                Log.d(TAG, "show: 主题类型=" + themeType);
                Log.d(TAG, "show: 原始背景颜色=" + Integer.toHexString(cBackgroundColor) + 
                      " (R=" + Color.red(cBackgroundColor) + ", G=" + Color.green(cBackgroundColor) + 
                      ", B=" + Color.blue(cBackgroundColor) + ")");

                // GradientDrawable corner radii are in pixels, so 16 is not scaled by density.
                // Only the alpha byte changes, to 245 of 255 (about 96% opaque); for example,
                // 0xFFFAFAFA becomes 0xF5FAFAFA.
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(16);
                int red = Color.red(cBackgroundColor);
                int green = Color.green(cBackgroundColor);
                int blue = Color.blue(cBackgroundColor);
                int alpha = 245;
                int newColor = Color.argb(alpha, red, green, blue);
                background.setColor(newColor);
                Log.d(TAG, "show: 设置窗口背景 - RGB=" + red + "," + green + "," + blue + 
                      ", Alpha=" + alpha + ", 十六进制=" + Integer.toHexString(newColor));
                getWindow().setBackgroundDrawable(background);
            }

            // 确保底部表单视图存在
            final View bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // The container is looked up before super.show(). When it is missing, the work moves
            // into the listener below, which runs once the dialog's views are attached.
            if (bottomSheet == null) {
                Log.d(TAG, "show: 底部表单视图尚未创建，将在显示后设置背景");

                // 设置一个监听器，在对话框显示后再设置背景
                super.setOnShowListener(dialog -> {
                    final View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    if (sheet != null) {
                        Context ctx = getContext();
                        int themeType = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                                .getInt("theme_type", 0);
                        int cBackgroundColor = ThemeManager.getBackgroundColor(ctx);
                        Log.d(TAG, "onShow: 主题类型=" + themeType);
                        Log.d(TAG, "onShow: 原始背景颜色=" + Integer.toHexString(cBackgroundColor) + 
                              " (R=" + Color.red(cBackgroundColor) + ", G=" + Color.green(cBackgroundColor) + 
                              ", B=" + Color.blue(cBackgroundColor) + ")");

                        GradientDrawable background = new GradientDrawable();
                        background.setCornerRadius(16);
                        int red = Color.red(cBackgroundColor);
                        int green = Color.green(cBackgroundColor);
                        int blue = Color.blue(cBackgroundColor);
                        int alpha = 245;
                        int newColor = Color.argb(alpha, red, green, blue);
                        background.setColor(newColor);
                        // Here the same rounded, translucent fill goes on the sheet view itself
                        // rather than on the window.
                        sheet.setBackground(background);
                        Log.d(TAG, "onShow: 已设置底部表单背景 - RGB=" + red + "," + green + "," + blue + 
                              ", Alpha=" + alpha + ", 十六进制=" + Integer.toHexString(newColor));

                        // 确保底部表单展开
                        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                        // 应用主题颜色
                        int textColor = ThemeManager.getTextColor(ctx);
                        int primaryColor = ThemeManager.getPrimaryColor(ctx);
                        // applyThemeColors also recreates every ball view and the trend button
                        // styles, and it registers another show listener, which only runs on a
                        // later show.
                        applyThemeColors(cBackgroundColor, textColor, primaryColor);
                    }
                });
            }

            // 显示对话框
            super.show();
            Log.d(TAG, "show: 对话框显示完成");
        } catch (Exception e) {
            Log.e(TAG, "show: 显示对话框时出错", e);
        }
    }

    /**
     * Binds the close, cancel, clear and confirm controls and the four trend buttons. Each missing
     * view is logged and skipped rather than failing. The trend toggles are highlighted before
     * their handlers are attached, so the restored mode is visible at once. Exceptions are logged
     * and swallowed.
     */
    private void initViews() {
        try {
            ImageView ivClose = findViewById(R.id.iv_close);
            tvTitle = findViewById(R.id.tv_title);
            gridNumbers = findViewById(R.id.grid_numbers);
            AppCompatButton btnCancel = findViewById(R.id.btn_cancel);
            AppCompatButton btnConfirm = findViewById(R.id.btn_confirm);
            AppCompatButton btnClear = findViewById(R.id.btn_clear);

            // 走势类型按钮
            AppCompatButton btnNumber = findViewById(R.id.btn_number);
            AppCompatButton btnBigSmall = findViewById(R.id.btn_big_small);
            AppCompatButton btnOddEven = findViewById(R.id.btn_odd_even);
            AppCompatButton btnPrimeComposite = findViewById(R.id.btn_prime_composite);

            Log.d(TAG, "按钮状态: btnNumber=" + (btnNumber != null) +
                    ", btnBigSmall=" + (btnBigSmall != null) +
                    ", btnOddEven=" + (btnOddEven != null) +
                    ", btnPrimeComposite=" + (btnPrimeComposite != null));

            // 初始化按钮状态
            updateTrendButtonStates();

            // 设置走势类型切换按钮
            if (btnNumber != null) {
                btnNumber.setOnClickListener(v -> {
                    Log.d(TAG, "号码按钮被点击");
                    // Tapping the active mode does nothing; switching redraws the toggles and
                    // rebuilds the grid. generateNumbers takes no trend argument, so the same
                    // numbers come back, and existing picks are redrawn from selectedNumbers and
                    // numberColors. The other three handlers follow the same pattern.
                    if (currentTrendType != TREND_TYPE_NUMBER) {
                        currentTrendType = TREND_TYPE_NUMBER;
                        updateTrendButtonStates();
                        // 重新生成号码按钮
                        generateNumberButtons();
                    }
                });
            } else {
                Log.e(TAG, "号码按钮为null");
            }

            if (btnBigSmall != null) {
                btnBigSmall.setOnClickListener(v -> {
                    Log.d(TAG, "大小按钮被点击");
                    if (currentTrendType != TREND_TYPE_BIG_SMALL) {
                        currentTrendType = TREND_TYPE_BIG_SMALL;
                        updateTrendButtonStates();
                        // 重新生成号码按钮
                        generateNumberButtons();
                    }
                });
            } else {
                Log.e(TAG, "大小按钮为null");
            }

            if (btnOddEven != null) {
                btnOddEven.setOnClickListener(v -> {
                    Log.d(TAG, "单双按钮被点击");
                    if (currentTrendType != TREND_TYPE_ODD_EVEN) {
                        currentTrendType = TREND_TYPE_ODD_EVEN;
                        updateTrendButtonStates();
                        // 重新生成号码按钮
                        generateNumberButtons();
                    }
                });
            } else {
                Log.e(TAG, "单双按钮为null");
            }

            if (btnPrimeComposite != null) {
                btnPrimeComposite.setOnClickListener(v -> {
                    Log.d(TAG, "质合按钮被点击");
                    if (currentTrendType != TREND_TYPE_PRIME_COMPOSITE) {
                        currentTrendType = TREND_TYPE_PRIME_COMPOSITE;
                        updateTrendButtonStates();
                        // 重新生成号码按钮
                        generateNumberButtons();
                    }
                });
            } else {
                Log.e(TAG, "质合按钮为null");
            }

            if (ivClose != null) {
                ivClose.setOnClickListener(v -> dismiss());
            } else {
                Log.e(TAG, "关闭按钮为null");
            }

            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> dismiss());
            } else {
                Log.e(TAG, "取消按钮为null");
            }

            if (btnClear != null) {
                btnClear.setOnClickListener(v -> {
                    // 清除所有选中的号码
                    selectedNumbers.clear();
                    // Colors are dropped too, so a ball picked after Clear gets its default
                    // palette color rather than its earlier one. The balls are restyled in place,
                    // and their selected flags reset, without rebuilding the grid.
                    numberColors.clear();

                    // 获取主题颜色
                    int ballUnselectedColor = ThemeManager.getBallUnselectedColor(context);
                    int ballTextColor = ThemeManager.getBallTextColor(context);

                    // 更新所有按钮的状态为未选中
                    for (Map.Entry<Integer, TextView> entry : numberButtons.entrySet()) {
                        TextView button = entry.getValue();
                        if (button != null) {
                            button.setSelected(false);
                            // 使用GradientDrawable确保圆形
                            android.graphics.drawable.GradientDrawable deselectedShape = new android.graphics.drawable.GradientDrawable();
                            deselectedShape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                            deselectedShape.setColor(ballUnselectedColor);
                            button.setBackground(deselectedShape);
                            button.setTextColor(ballTextColor);
                        }
                    }
                });
                btnClear.setClickable(true);
                btnClear.setFocusable(true);
            } else {
                Log.e(TAG, "清除按钮为null");
            }

            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(v -> {
                    // The static trend mode is saved only in this branch. Without a listener,
                    // Confirm just closes the dialog, because dismiss runs in both cases.
                    if (onNumberSelectedListener != null) {
                        // 保存当前选中的走势类型到静态变量
                        scurrentTrendType = currentTrendType;
                        Log.d(TAG, "确认时的走势类型: " + currentTrendType + ", 保存到静态变量: " + scurrentTrendType);
                        onNumberSelectedListener.onNumberSelected(selectedNumbers, numberColors, currentTrendType);
                    }
                    dismiss();
                });
            } else {
                Log.e(TAG, "确认按钮为null");
            }

            // 设置标题
            if (tvTitle != null) {
                // The title is the display name plus a fixed suffix. It is white in a dark theme
                // and the primary color otherwise, the same rule applyThemeColors uses for its
                // text colors.
                String lotteryTypeName = getLotteryTypeName(lotteryType);
                tvTitle.setText(lotteryTypeName + "号码走势球");

                // 获取当前主题颜色
                int currentTextColor = ThemeManager.isDarkTheme(context) ? Color.WHITE : ThemeManager.getPrimaryColor(context);
                tvTitle.setTextColor(currentTextColor);
            } else {
                Log.e(TAG, "标题为null");
            }

            Log.d(TAG, "初始化视图完成，当前走势类型: " + currentTrendType);
        } catch (Exception e) {
            Log.e(TAG, "初始化视图时出错: " + e.getMessage(), e);
        }
    }

    /**
     * 更新走势类型按钮状态
     */
    private void updateTrendButtonStates() {
        // Looks the buttons up on every call instead of using fields, since applyThemeColors calls
        // this before initViews has run. Flags are cleared and the current mode's button is set.
        // Each button is then painted from its flag: selected buttons get a primary fill with
        // white text and 18 px corners.
        try {
            AppCompatButton btnNumber = findViewById(R.id.btn_number);
            AppCompatButton btnBigSmall = findViewById(R.id.btn_big_small);
            AppCompatButton btnOddEven = findViewById(R.id.btn_odd_even);
            AppCompatButton btnPrimeComposite = findViewById(R.id.btn_prime_composite);

            // 先清除所有按钮的选中状态
            if (btnNumber != null) btnNumber.setSelected(false);
            if (btnBigSmall != null) btnBigSmall.setSelected(false);
            if (btnOddEven != null) btnOddEven.setSelected(false);
            if (btnPrimeComposite != null) btnPrimeComposite.setSelected(false);

            // 根据当前走势类型设置对应按钮的选中状态
            switch (currentTrendType) {
                case TREND_TYPE_NUMBER:
                    if (btnNumber != null) {
                        btnNumber.setSelected(true);
                        Log.d(TAG, "已选中号码按钮");
                    }
                    break;
                case TREND_TYPE_BIG_SMALL:
                    if (btnBigSmall != null) {
                        btnBigSmall.setSelected(true);
                        Log.d(TAG, "已选中大小按钮");
                    }
                    break;
                case TREND_TYPE_ODD_EVEN:
                    if (btnOddEven != null) {
                        btnOddEven.setSelected(true);
                        Log.d(TAG, "已选中单双按钮");
                    }
                    break;
                case TREND_TYPE_PRIME_COMPOSITE:
                    if (btnPrimeComposite != null) {
                        btnPrimeComposite.setSelected(true);
                        Log.d(TAG, "已选中质合按钮");
                    }
                    break;
            }

            // 直接在代码中设置按钮样式，而不仅仅依赖于选择器
            int backgroundColor = ThemeManager.getBackgroundColor(context);
            int textColor = ThemeManager.getTextColor(context);
            int primaryColor = ThemeManager.getPrimaryColor(context);

            // 更新所有按钮的外观
            AppCompatButton[] buttons = {btnNumber, btnBigSmall, btnOddEven, btnPrimeComposite};
            for (AppCompatButton button : buttons) {
                if (button != null) {
                    if (button.isSelected()) {
                        // 选中状态
                        android.graphics.drawable.GradientDrawable selectedDrawable = new android.graphics.drawable.GradientDrawable();
                        selectedDrawable.setCornerRadius(18);  // 设置圆角
                        selectedDrawable.setColor(primaryColor);
                        button.setBackground(selectedDrawable);
                        button.setTextColor(Color.WHITE);
                    } else {
                        // 未选中状态
                        android.graphics.drawable.GradientDrawable unselectedDrawable = new android.graphics.drawable.GradientDrawable();
                        unselectedDrawable.setCornerRadius(18);  // 设置圆角

                        // 根据主题设置未选中状态颜色
                        if (isDarkColor(primaryColor)) {
                            unselectedDrawable.setColor(Color.parseColor("#444444"));
                            unselectedDrawable.setStroke(1, Color.parseColor("#666666"));
                            button.setTextColor(Color.WHITE);
                        } else {
                            unselectedDrawable.setColor(getLighterColor(primaryColor, 0.9f));
                            unselectedDrawable.setStroke(1, Color.LTGRAY);
                            button.setTextColor(Color.BLACK);
                        }
                        button.setBackground(unselectedDrawable);
                    }
                }
            }

            Log.d(TAG, "更新按钮状态完成，当前走势类型: " + currentTrendType);
        } catch (Exception e) {
            Log.e(TAG, "更新按钮状态时出错: " + e.getMessage(), e);
        }
    }

    /**
     * Lowercases the key before matching. A null key and any unknown key both fall back to the PL5
     * display name.
     */
    private String getLotteryTypeName(String lotteryType) {
        if (lotteryType == null) return "排列5";

        switch (lotteryType.toLowerCase()) {
            case SSQ:
                return "双色球";
            case DLT:
                return "大乐透";
            case FC3D:
                return "福彩3D";
            case QXC:
                return "七星彩";
            case PL5:
                return "排列5";
            case KL8:
                return "快乐8";
            default:
                return "排列5";
        }
    }

    /**
     * 获取当前彩票类型的自适应按钮文字大小
     */
    private float getAdaptiveTextSize() {
        // Returns sp values for setTextSize: 11 for KL8, and 14 for any other key. For SSQ and DLT
        // it returns 12 if the grid already holds more than 30 children at the moment of the call,
        // and 13 otherwise.
        switch (lotteryType) {
            case KL8:
                return 11f;  // 快乐8号码多，字体需要更小
            case SSQ:
            case DLT:
                if (gridNumbers != null && gridNumbers.getChildCount() > 30) {
                    return 12f;  // 号码数量超过30个时使用较小字体
                }
                return 13f;  // 默认字体大小
            default:
                return 14f;  // 排列5等其他彩票
        }
    }

    /**
     * 获取当前彩票类型的自适应按钮大小（dp）
     */
    private int getAdaptiveButtonSize() {
        // Converts dp to pixels by multiplying by the display density and truncating. KL8 uses 28
        // dp, SSQ and DLT use 32 or 36 dp depending on the grid's current child count, and others
        // use 40 dp. For example, 36 dp at density 2.75 gives 99 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        float baseSize;

        switch (lotteryType) {
            case KL8:
                baseSize = 28f;  // 快乐8号码多，按钮较小
                break;
            case SSQ:
            case DLT:
                // 根据实际有效号码数量调整按钮大小
                if (gridNumbers != null && gridNumbers.getChildCount() > 30) {
                    baseSize = 32f;  // 号码数量超过30个时使用较小按钮
                } else {
                    baseSize = 36f;  // 默认按钮大小
                }
                break;
            default:
                baseSize = 40f;  // 排列5等其他彩票
                break;
        }

        return (int) (baseSize * density);
    }

    /**
     * 获取当前彩票类型的自适应按钮边距（dp）
     */
    private int getAdaptiveButtonMargin() {
        // Uses the same conversion for the margin on each side of a ball: KL8 3 dp, SSQ and DLT 4
        // or 5 dp by current child count, and others 6 dp. For example, 5 dp at density 2.75 is
        // 13.75, truncated to 13 px, so each ball occupies its size plus 26 px per axis.
        float density = getContext().getResources().getDisplayMetrics().density;
        float baseMargin;

        switch (lotteryType) {
            case KL8:
                baseMargin = 3f;  // 快乐8按钮多，边距需要更小
                break;
            case SSQ:
            case DLT:
                // 根据实际有效号码数量调整边距
                if (gridNumbers != null && gridNumbers.getChildCount() > 30) {
                    baseMargin = 4f;  // 号码数量超过30个时使用较小边距
                } else {
                    baseMargin = 5f;  // 默认边距
                }
                break;
            default:
                baseMargin = 6f;  // 排列5等其他彩票
                break;
        }

        return (int) (baseMargin * density);
    }

    /**
     * 获取当前彩票类型的自适应列数
     */
    private int getAdaptiveButtonCol() {
        // Column count for the grid. As an example, a 7-column SSQ row of 36 dp balls with 5 dp
        // margins spans 7 × (36 + 10) = 322 dp.
        switch (lotteryType) {
            case KL8:
                return 10;  // 快乐8每行放10个
            case SSQ:
            case DLT:
                return 7;   // 红蓝球每行放7个
            default:
                return 5;   // 其他彩票每行放5个
        }
    }

    /**
     * Clears the grid and numberButtons together so the map matches the views, then adds one
     * circular TextView per generated number. It must run after currentGenerator is set. Balls use
     * fixed pixel width and height, so GridLayout does not stretch them. Each ball's handler
     * toggles its own flag and updates selectedNumbers and numberColors.
     */
    private void generateNumberButtons() {
        if (gridNumbers == null) {
            gridNumbers = findViewById(R.id.grid_numbers);
            if (gridNumbers == null) {
                Log.e(TAG, "generateNumberButtons: gridNumbers is null");
                return;
            }
        }

        gridNumbers.removeAllViews();
        numberButtons.clear();

        // 获取号码列表
        List<Integer> numbers = currentGenerator.generateNumbers();

        // 使用自适应列数
        int adaptiveCol = getAdaptiveButtonCol();
        gridNumbers.setColumnCount(adaptiveCol);

        // 获取屏幕密度
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int screenWidth = metrics.widthPixels;

        // 使用自适应尺寸
        int buttonSize = getAdaptiveButtonSize();
        int buttonMargin = getAdaptiveButtonMargin();

        // 根据主题获取球的样式
        int ballUnselectedColor = ThemeManager.getBallUnselectedColor(context);
        int ballTextColor = ThemeManager.getBallTextColor(context);

        for (int number : numbers) {
            // 创建按钮
            final TextView button = new TextView(context);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = buttonSize;
            params.height = buttonSize;
            params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
            params.setGravity(Gravity.CENTER);

            button.setLayoutParams(params);
            button.setText(String.valueOf(number));
            button.setGravity(Gravity.CENTER);

            // 使用自适应字体大小
            float textSize = getAdaptiveTextSize();
            button.setTextSize(textSize);

            // 设置按钮背景为圆形
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setShape(android.graphics.drawable.GradientDrawable.OVAL);

            // 设置按钮背景和文字颜色
            if (selectedNumbers.contains(number)) {
                // A selected ball uses its saved color, or the palette color when none is saved.
                // That color is then written back, so a preset pick without an entry keeps the
                // same color through later taps.
                int color;
                if (numberColors.containsKey(number)) {
                    color = numberColors.get(number);
                } else {
                    color = getColorForNumber(number);
                }
                shape.setColor(color);
                numberColors.put(number, color);
                button.setSelected(true);
                button.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                shape.setColor(ballUnselectedColor);
                button.setTextColor(ballTextColor);
            }
            button.setBackground(shape);

            numberButtons.put(number, button);

            // 设置点击事件
            button.setOnClickListener(v -> {
                // The view's selected flag, not selectedNumbers, decides which branch runs. The
                // grid build and Clear keep the flag in step with the list.
                boolean isSelected = v.isSelected();
                v.setSelected(!isSelected);

                android.graphics.drawable.GradientDrawable clickShape = new android.graphics.drawable.GradientDrawable();
                clickShape.setShape(android.graphics.drawable.GradientDrawable.OVAL);

                // On select, a color saved in numberColors wins over the palette default. On
                // deselect, the number is removed by value through Integer.valueOf, because
                // remove(int) would treat it as an index; its color entry is kept.
                if (!isSelected) {
                    // 选中状态
                    if (!selectedNumbers.contains(number)) {
                        selectedNumbers.add(number);
                        // 优先使用已保存的颜色
                        int numberColor;
                        if (numberColors.containsKey(number)) {
                            numberColor = numberColors.get(number);
                        } else {
                            numberColor = getColorForNumber(number);
                        }
                        numberColors.put(number, numberColor);
                        clickShape.setColor(numberColor);
                        button.setBackground(clickShape);
                        button.setTextColor(context.getResources().getColor(R.color.white));
                    }
                } else {
                    // 未选中状态
                    selectedNumbers.remove(Integer.valueOf(number));
                    clickShape.setColor(ballUnselectedColor);
                    button.setBackground(clickShape);
                    button.setTextColor(ballTextColor);
                }
            });

            gridNumbers.addView(button);
        }
    }

    /**
     * Cycles the ten-color palette by number. For example, 7 maps to index 7 (amber) and 23 to
     * index 3 (orange), so numbers ten apart share a color.
     */
    private int getColorForNumber(int number) {
        return COLORS[number % COLORS.length]; // 循环使用颜色
    }

    /**
     * 将主题颜色应用到对话框
     *
     * @param backgroundColor 当前主题背景颜色
     * @param textColor       当前主题文本颜色（未使用）
     * @param primaryColor    当前主题主色调，用作标题和按钮文字颜色
     */
    public void applyThemeColors(int backgroundColor, int textColor, int primaryColor) {
        // 获取对话框内容和底部表单视图
        View contentView = findViewById(R.id.dialog_content);
        // The content view gets alpha 250 and the sheet container alpha 245, both with 16 px
        // corners. In a dark theme, the title and button texts become white instead of
        // primaryColor, while the close icon follows the background's brightness. This method also
        // creates the generator if needed, rebuilds every ball view (picks survive) and restyles
        // the trend buttons. If no generator exists, it returns before the divider, grid and
        // listener steps.
        View bottomSheetView = findViewById(com.google.android.material.R.id.design_bottom_sheet);

        // 设置背景颜色
        int alphaColor = Color.argb(250, Color.red(backgroundColor),
                Color.green(backgroundColor),
                Color.blue(backgroundColor));

        if (contentView != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(16);
            drawable.setColor(alphaColor);
            contentView.setBackground(drawable);
        }

        if (bottomSheetView != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(16);
            // 底部表单使用更高透明度
            int bottomSheetAlphaColor = Color.argb(245, Color.red(backgroundColor),
                    Color.green(backgroundColor),
                    Color.blue(backgroundColor));
            drawable.setColor(bottomSheetAlphaColor);
            bottomSheetView.setBackground(drawable);
        }

        // 判断背景色是暗色还是亮色
        boolean isDarkBackground = isDarkColor(backgroundColor);

        // 对于黑色主题，确保使用白色文字
        if (ThemeManager.isDarkTheme(context)) {
            primaryColor = Color.WHITE;
        }

        // 设置文字颜色 - 主标题
        if (tvTitle != null) {
            tvTitle.setTextColor(primaryColor);
        }

        // 明确设置底部表单标题的颜色（确保兼容性）
        TextView bottomSheetTitle = findViewById(android.R.id.title);
        if (bottomSheetTitle != null) {
            bottomSheetTitle.setTextColor(primaryColor);
        }

        // 关闭按钮
        ImageView ivClose = findViewById(R.id.iv_close);
        if (ivClose != null) {
            // 暗色背景下使用白色，否则使用主色调
            ivClose.setColorFilter(isDarkBackground ? Color.WHITE : primaryColor);
        }

        // 按钮文字颜色
        AppCompatButton btnClear = findViewById(R.id.btn_clear);
        AppCompatButton btnCancel = findViewById(R.id.btn_cancel);
        AppCompatButton btnConfirm = findViewById(R.id.btn_confirm);

        if (btnClear != null) btnClear.setTextColor(primaryColor);
        if (btnCancel != null) btnCancel.setTextColor(primaryColor);
        if (btnConfirm != null) btnConfirm.setTextColor(primaryColor);

        // 如果currentGenerator为空，主动创建它
        if (currentGenerator == null) {
            currentGenerator = LotteryNumberGenerator.getGenerator(lotteryType);
            if (currentGenerator == null) {
                Log.e(TAG, "applyThemeColors: currentGenerator is null");
                return;
            }
        }

        // 更新分隔线颜色
        View divider = findViewById(R.id.divider);
        // The divider is mid grey on a dark background; otherwise it is the primary color, or
        // white in a dark theme, moved 70% toward white.
        if (divider != null) {
            divider.setBackgroundColor(isDarkBackground ? Color.parseColor("#666666") : getLighterColor(primaryColor, 0.7f));
        }

        // 重新生成号码按钮以适应新主题
        generateNumberButtons();

        // 更新走势类型按钮样式
        updateTrendButtonStates();

        // 重要：确保底部表单标题颜色设置（防止被重置）
        final int finalTextColor = primaryColor;
        // primaryColor is reassigned above, so the lambda needs a final copy. On each show, the
        // listener repaints the window title and the views found in this call, then forwards to
        // originalShowListener.
        super.setOnShowListener(dialog -> {
            if (getWindow() != null) {
                View titleView = getWindow().findViewById(androidx.appcompat.R.id.title);
                if (titleView instanceof TextView) {
                    ((TextView) titleView).setTextColor(finalTextColor);
                }
            }

            // 再次验证所有文本颜色
            if (tvTitle != null) tvTitle.setTextColor(finalTextColor);
            if (btnClear != null) btnClear.setTextColor(finalTextColor);
            if (btnCancel != null) btnCancel.setTextColor(finalTextColor);
            if (btnConfirm != null) btnConfirm.setTextColor(finalTextColor);

            // 调用原始监听器
            if (originalShowListener != null) {
                originalShowListener.onShow(dialog);
            }
        });
    }

    /**
     * 根据颜色亮度计算更亮的颜色版本
     */
    private int getLighterColor(int color, float factor) {
        // Moves each channel toward 255 by the given factor and keeps alpha: a factor of 0 returns
        // the color unchanged and 1 returns white. For 0xFF2196F3 at 0.9, red 33 becomes 33 + 222
        // × 0.9 = 232.8, truncated to 232; green 150 becomes 244 and blue 243 becomes 253.
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = (int) (r + (255 - r) * factor);
        g = (int) (g + (255 - g) * factor);
        b = (int) (b + (255 - b) * factor);

        return Color.argb(a, r, g, b);
    }

    /**
     * 判断颜色是否为暗色
     */
    private boolean isDarkColor(int color) {
        // Weights the 0 to 255 channels with the Rec. 601 luma factors, and a darkness of 0.5 or
        // more counts as dark. White scores 0 and mid grey 128 scores about 0.498 (light). Pure
        // red scores 0.701 and 0xFF2196F3 about 0.507, so both count as dark.
        double darkness = 1 - (0.299 * Color.red(color) +
                0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Resolves one color attribute from the context's theme and recycles the TypedArray before
     * returning. If the attribute holds no color, or the lookup throws, defaultColor is returned.
     */
    private int getThemeColor(Context context, int colorAttr, int defaultColor) {
        int[] attrs = new int[]{colorAttr};
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs);
            int color = typedArray.getColor(0, defaultColor);
            typedArray.recycle();
            return color;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    /**
     * Empties the picks and colors and rebuilds the grid, which draws every ball unselected
     * because selectedNumbers is now empty. The loop then sets the same unselected fill and text
     * color again on each view in numberButtons.
     */
    private void clearAllSelections() {
        selectedNumbers.clear();
        numberColors.clear();
        generateNumberButtons();

        // 获取主题颜色
        int ballUnselectedColor = ThemeManager.getBallUnselectedColor(context);
        int ballTextColor = ThemeManager.getBallTextColor(context);

        // 更新所有按钮的状态为未选中
        for (Map.Entry<Integer, TextView> entry : numberButtons.entrySet()) {
            TextView button = entry.getValue();
            if (button != null) {
                // 使用GradientDrawable确保圆形
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(ballUnselectedColor);
                button.setTextColor(ballTextColor);
                button.setBackground(shape);
            }
        }
    }

    /**
     * Returns the listener that both show listeners in this class forward to after their own work.
     */
    private DialogInterface.OnShowListener getOnShowListener() {
        return originalShowListener;
    }
}
