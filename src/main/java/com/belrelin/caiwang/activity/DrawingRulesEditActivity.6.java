package com.belrelin.caiwang.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialog;
import com.belrelin.caiwang.dialog.ThemedBottomSheetDialogBuilder;
import com.belrelin.caiwang.fragment.LotteryHistoryFragment;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.utils.ThemeAnimationManager;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.GridLayerView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;
import java.util.List;
import java.util.Map;

/**
 * 规则编辑页面
 * 提供手写、文字、画线等功能的绘图板
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {

    // 视图组件
    private DrawingView drawingView;
    private TextLayerView textLayerView;
    private NumberLayerView numberLayerView;
    private GridLayerView gridLayerView; // 网格布局视图作为背景

    // 工具栏
    private Toolbar toolbar;
    private ImageButton btnBack;
    private ImageButton btnClearAll;
    private ImageButton btnSaveToolbar;
    private ImageButton btnMore;
    private ImageButton btnToolbox;

    // 底部功能栏
    private ImageButton btnDrawingTools; // 画笔工具（画笔+橡皮擦选择器）
    private ImageButton btnTextTool;     // 文字工具（文本+橡皮擦选择器）
    private ImageButton btnUndo;         // 撤回操作
    private TextView tvUndoCount;        // 可撤回次数显示
    private ImageButton btnLock;         // 锁定操作
    private ImageView btnColorPicker;    // 颜色选择器按钮
    private FrameLayout colorPickerContainer; // 颜色选择器容器
    private ImageButton btnRecord;

    // 画笔设置
    private PenManager penManager;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private int currentColor;

    // 彩球相关视图
    private LinearLayout btnLotteryBallContainer; // 彩球按钮容器

    // 彩票信息
    private String lotteryType;

    // 已选中的彩球号码
    private List<Integer> selectedLotteryNumbers;

    // 已选中彩球的颜色映射
    private Map<Integer, Integer> selectedNumberColors;

    // 主题动画管理器
    private ThemeAnimationManager themeAnimationManager;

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
            // Any failure while building or showing the dialog is logged and shown as a short
            // toast, so the activity keeps running.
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
            // On a null or empty selection the grid is left fully cleared, and
            // clearAllHighlightsInGrid has already redrawn it.
            return;
        }

        // 获取GridLayerView的行数
        int rowCount = gridLayerView.getRowCount();

        // 遍历网格中的每个单元格，对于选中的号码进行高亮
        for (int row = 0; row < rowCount; row++) {
            // The column count and sum flag are read again on each row, so every row uses the
            // grid's current shape.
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
                    int currentColor = numberColors.containsKey(number) ?
                            numberColors.get(number) : Color.RED;

                    // 添加到高亮单元格映射中
                    gridLayerView.highlightCell(number, cellKey, currentColor);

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
        gridLayerView.invalidate();
    }

    /**
     * 加载画笔设置
     */
    private void loadPenSettings() {
        int color = penManager.getPenColor();
        int size = penManager.getPenSize();
        int textSize = penManager.getTextSize();

        // 更新画笔对象
        if (mPaint != null) {
            mPaint.setColor(color);
            mPaint.setStrokeWidth(size);
        }

        if (mTextPaint != null) {
            // The stored text size is in dp-like units and is scaled by the screen density. For
            // example, 16 on a density-2.0 screen gives a 32px text size.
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

    @Override
    protected void onResume() {
        super.onResume();

        // 重置屏幕超时计时器
        resetScreenTimeout();

        // 读取主题设置
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // Theme type 0 is used when no theme has been saved yet.
        final int themeType = sharedPreferences.getInt("theme_type", 0);

        // 应用主题颜色
        com.belrelin.caiwang.utils.ThemeManager.applyTheme(this, themeType);

        // 重新加载画笔设置
        penManager.reloadSettings();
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
            // The theme animation runs only when the manager exists. The manager decides whether
            // an animation is due.
            themeAnimationManager.checkAndStartThemeAnimation();
        }
    }

    /**
     * 更新所有按钮颜色
     */
    private void updateButtonColors() {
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
                // In the dark theme the lock button gets an elevation of 4 for a shadow, and in
                // the light theme it gets 0.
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
            // Each RGB channel is scaled by 0.8 and rounded. For example, a red channel of 153
            // becomes 122.
            int darkerColor = getDarkerColor(primaryColor, 0.8f); // 使用0.8f作为明暗因子
            btnRecord.setColorFilter(darkerColor);
            // 找到记录按钮对应的文本视图并设置颜色
            if (btnRecord.getParent() != null && btnRecord.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) btnRecord.getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(Color.WHITE);
                        // Only the first TextView next to the record button is recolored.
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
        ImageView checkRed = (ImageView) textColorPicker.findViewById(R.id.check_red);
        ImageView checkBlue = (ImageView) textColorPicker.findViewById(R.id.check_blue);
        ImageView checkGreen = (ImageView) textColorPicker.findViewById(R.id.check_green);
        ImageView checkCyan = (ImageView) textColorPicker.findViewById(R.id.check_cyan);
        ImageView checkPurple = (ImageView) textColorPicker.findViewById(R.id.check_purple);
        ImageView checkOrange = (ImageView) textColorPicker.findViewById(R.id.check_orange);
        ImageView checkBlack = (ImageView) textColorPicker.findViewById(R.id.check_black);
        ImageView checkWhite = (ImageView) textColorPicker.findViewById(R.id.check_white);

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
        builder.setView(bottomSheetView);

        // 设置对话框背景透明度为0，确保画布内容完全可见
        builder.setDimAmount(0.0f);

        // 获取当前主题颜色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        int backgroundColor = ThemeManager.getBackgroundColor(this);
        ThemeManager.getTextColor(this);

        // 在深色主题下使用白色，在浅色主题下使用强调色
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        // Dark themes use white for the title, close button and icons, and light themes use the
        // primary color, so they stay readable on the sheet background.
        int closeButtonColor = isDarkTheme ? Color.WHITE : primaryColor;

        // 应用主题颜色到标题
        TextView toolboxTitle = bottomSheetView.findViewById(R.id.toolbox_title);
        if (toolboxTitle != null) {
            toolboxTitle.setTextColor(closeButtonColor);
        }

        // 创建对话框
        ThemedBottomSheetDialog bottomSheetDialog = builder.create();

        // 设置bottom sheet的背景色
        if (bottomSheetDialog.getWindow() != null) {
            // The sheet background is set only when both the window and the design bottom sheet
            // view are found.
            View bottomSheet = bottomSheetDialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(backgroundColor);
            }
        }

        // 应用主题颜色到关闭按钮
        ImageButton btnClose = bottomSheetView.findViewById(R.id.btn_close_toolbox);
        if (btnClose != null) {
            btnClose.setColorFilter(closeButtonColor);
            btnClose.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }

        // 应用主题颜色到所有图标
        applyThemeToToolboxIcons(bottomSheetView, primaryColor, closeButtonColor);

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
                title.setTextColor(closeButtonColor);
            }
        });
    }

    /**
     * 应用主题颜色到工具箱图标
     */
    private void applyThemeToToolboxIcons(View bottomSheetView, int primaryColor, int textColor) {
        // 在深色主题下使用白色，在浅色主题下使用强调色
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        int iconColor = isDarkTheme ? Color.WHITE : primaryColor;

        // 获取所有工具项
        int[] toolIds = {
                R.id.tool_last_year, R.id.tool_notepad, R.id.tool_trend, R.id.tool_calculator,
                R.id.tool_statistics, R.id.tool_filter, R.id.tool_history, R.id.tool_more
        };

        for (int id : toolIds) {
            View toolItem = bottomSheetView.findViewById(id);
            // Tool ids that do not resolve to a ViewGroup are skipped, and only direct ImageView
            // and TextView children are tinted.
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
            // Each tool normalizes the lottery type at click time, so it uses the value held when
            // it is tapped.
            String normalizedType = getNormalizedLotteryType(lotteryType);
            queryHistoricalLotteryData(normalizedType);
            bottomSheetDialog.dismiss();
        });

        // 记事本
        bottomSheetView.findViewById(R.id.tool_notepad).setOnClickListener(v -> {
            showNotepadDialog();
            bottomSheetDialog.dismiss();
        });

        // 走势
        bottomSheetView.findViewById(R.id.tool_trend).setOnClickListener(v -> {
            String normalizedType = getNormalizedLotteryType(lotteryType);
            Intent intent = new Intent(this, TrendChartActivity.class);
            // The target activities receive the normalized type under the "lottery_type" key.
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
            // This tool stays inside the open sheet and only shows a toast.
            Toast.makeText(this, "查看统计分析,暂未实现", Toast.LENGTH_SHORT).show();
        });

        // 过滤 - 暂未实现
        bottomSheetView.findViewById(R.id.tool_filter).setOnClickListener(v -> {
            Toast.makeText(this, "条件过滤,暂未实现", Toast.LENGTH_SHORT).show();
        });

        // 历史彩票
        bottomSheetView.findViewById(R.id.tool_history).setOnClickListener(v -> {
            String normalizedType = getNormalizedLotteryType(lotteryType);
            LotteryHistoryFragment fragment = LotteryHistoryFragment.newInstance(normalizedType);
            // The history fragment is layered over the content view and added to the back stack,
            // so Back removes it and returns to the canvas.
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

}
