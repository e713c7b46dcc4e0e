/*
 * Shows a number picker whose buttons are built at runtime from the lottery type and column index
 * given at construction. onCreate binds the layout's grids and sections. initNumbersByLotteryType
 * then fills the numbers grid and decides whether the pair and "other" sections appear. Every
 * button comes from createNumberTextView, whose size, text size and margins depend on lotteryType,
 * column and how many buttons the numbers grid already holds. A tap on any generated button passes
 * its text to the selection listener, marks isNumberSelected and dismisses the dialog. show resets
 * that flag and sets the window to 75% of screen width, while showAtLocation also animates the
 * window toward a position derived from a touch point once its real height is known.
 */
package com.belrelin.caiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrelin.caiwang.R;

/**
 * Serves as the click listener for every generated button; the close icon has its own lambda and
 * does not pass through onClick.
 */
public class NumberSelectionDialog extends Dialog implements View.OnClickListener {

    private GridLayout gridNumbers;
    private GridLayout gridPairs;
    private GridLayout gridOthers;
    private TextView tvSelectPairLabel;
    private TextView tvSelectOtherLabel;
    private LinearLayout pairSection;
    private LinearLayout otherSection;

    private OnNumberSelectedListener listener;
    private OnDialogDismissListener dismissListener;
    /**
     * Written only in onClick and reset in show, so the dismiss callback reports whether this
     * particular showing ended with a pick.
     */
    private boolean isNumberSelected = false;

    // 彩票类型常量
    public static final String DLT = "dlt";   // 大乐透
    public static final String SSQ = "ssq";   // 双色球
    public static final String PL5 = "pl5";   // 排列五
    public static final String QXC = "qxc";   // 七星彩
    public static final String FC3D = "fc3d"; // 福彩3D
    public static final String KL8 = "kl8";   // 快乐八

    // 当前彩票类型
    private String lotteryType = PL5;
    // 当前列索引
    private int column = 0;

    // 选中事件监听器接口
    public interface OnNumberSelectedListener {
        /**
         * Receives the exact text of the tapped button, for example "07" for a padded number,
         * "1/6" for a pair, or a single character such as "单".
         */
        void onNumberSelected(String number);
    }

    // 对话框关闭事件监听器接口
    public interface OnDialogDismissListener {
        void onDialogDismiss(boolean isNumberSelected);
    }

    /**
     * Leaves lotteryType at PL5 and column at 0, which yields the 0–9 grid with both the pair and
     * the other sections.
     */
    public NumberSelectionDialog(@NonNull Context context) {
        super(context, R.style.TransparentDialogTheme);
        // The window feature has to be requested before any content is set, and setContentView
        // only runs later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * A column of -2 switches PL5, FC3D and QXC to the 0–36 custom mode; column is also read by
     * every adaptive sizing helper.
     */
    public NumberSelectionDialog(@NonNull Context context, String lotteryType, int column) {
        super(context, R.style.TransparentDialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.lotteryType = lotteryType;
        this.column = column;
    }

    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnDialogDismissListener(OnDialogDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below depend on this layout, and initNumbersByLotteryType needs the grids
        // and sections bound before it runs.
        setContentView(R.layout.dialog_number_selection);

        gridNumbers = findViewById(R.id.grid_numbers);
        gridPairs = findViewById(R.id.grid_pairs);
        gridOthers = findViewById(R.id.grid_others);
        tvSelectPairLabel = findViewById(R.id.tv_select_pair_label);
        tvSelectOtherLabel = findViewById(R.id.tv_select_other_label);
        pairSection = findViewById(R.id.pair_section);
        otherSection = findViewById(R.id.other_section);

        ImageView ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(v -> dismiss());

        // 根据彩票类型初始化号码布局
        initNumbersByLotteryType();

        // 设置对话框取消监听
        setOnCancelListener(dialog -> {
            // A back press or an outside touch arrives here as a cancel and reports the flag as it
            // currently stands.
            if (dismissListener != null) {
                dismissListener.onDialogDismiss(isNumberSelected);
            }
        });

        // 设置对话框消失监听
        setOnDismissListener(dialog -> {
            if (dismissListener != null) {
                dismissListener.onDialogDismiss(isNumberSelected);
            }
        });
    }

    /**
     * Picks the number range and decides whether the extra sections are shown. It must run after
     * the views are bound, because showPairAndOtherOptions touches the section views.
     */
    private void initNumbersByLotteryType() {
        // 清除之前添加的所有视图
        gridNumbers.removeAllViews();

        // 根据不同彩票类型初始化数字按钮
        switch (lotteryType) {
            case DLT: // 大乐透
                // DLT columns 5 and above use 1–12; lower columns use 1–35; both ranges are
                // zero-padded.
                if(column>=5){
                    // 大乐透后区有12个数字 (01-12)
                    initNumbersGrid(1, 12, true);
                }else{
                    // 大乐透前区有35个数字 (01-35)
                    initNumbersGrid(1, 35, true);
                }

                // 大乐透不需要显示对子和其他
                showPairAndOtherOptions(false);
                break;
            
            case SSQ: // 双色球
                // 双色球红球有33个数字 (01-33)
                if(column==6){
                    // Only column 6 of SSQ uses 1–16; every other column uses 1–33.
                    initNumbersGrid(1, 16, true);
                }else{
                    initNumbersGrid(1, 33, true);
                }
                // 双色球不需要显示对子和其他
                showPairAndOtherOptions(false);
                break;
                
            case PL5: // 排列五
            case FC3D: // 福彩3D
                // 排列五和福彩3D每位都有0-9十个数字
                if(column == -2){
                    // Custom mode has 37 unpadded numbers (0–36) fixed at 8 columns, which gives
                    // four full rows plus a fifth row of 5.
                    initNumbersGridWithCustomColumns(0, 36, false, 8);
                    // 显示对子和其他选项
                    showPairAndOtherOptions(true);
                }else{
                    initNumbersGrid(0, 9);
                    // 显示对子和其他选项
                    showPairAndOtherOptions(true);
                }
                break;
                
            case QXC: // 七星彩
                if(column == -2){
                    initNumbersGridWithCustomColumns(0, 36, false, 8);
                    // 显示对子和其他选项
                    showPairAndOtherOptions(true);
                }else{
                    // Column 6 gets 15 numbers (0–14), which the automatic rule lays out in 5
                    // columns, so three rows.
                    if(column == 6){
                        // 七星彩最后一位有15个数字 (0-14)
                        initNumbersGrid(0, 14);
                    }else{
                        // 七星彩其他位有10个数字 (0-9)
                        initNumbersGrid(0, 9);
                    }
                    // 显示对子和其他选项
                    showPairAndOtherOptions(true);
                }
                break;
                
            case KL8: // 快乐八
            
            // KL8 skips the automatic rule, which would pick 7 columns for 80 numbers, and uses 8
            // so that the 80 buttons fill exactly 10 rows.
            initNumbersGridWithCustomColumns(1, 80, true,8);
            
                // 快乐八不需要显示对子和其他
                showPairAndOtherOptions(false);
                break;
                
            // Any unrecognised type string behaves like PL5 at a normal column.
            default: // 默认使用排列五
                initNumbersGrid(0, 9);
                // 默认显示对子和其他选项
                showPairAndOtherOptions(true);
                break;
        }
    }
    
    // 默认格式化方法，不补零
    private void initNumbersGrid(int start, int end) {
        initNumbersGrid(start, end, false);
    }
    
    // 根据起始值、结束值和是否补零初始化数字网格
    private void initNumbersGrid(int start, int end, boolean pad) {    
        // The range is inclusive, so 1–35 gives 35 and 0–9 gives 10.
        int totalNumbers = end - start + 1;
        
        // 根据数字总数决定列数
        int columnCount;
        // Traced: 10 numbers give 5 columns (2 rows), 12 or 16 give 5, 33 or 35 give 6, and
        // anything above 35 gives 7.
        if (totalNumbers <= 10) {
            // 10个及以下数字，固定使用5列
            columnCount = 5;
        } else if (totalNumbers > 20) {
            // 21-35个数字使用6列，超过35个使用7列
            columnCount = totalNumbers > 35 ? 7 : 6;
        } else {
            // 10-20个数字，使用5列
            columnCount = 5;
        }
        
        gridNumbers.setColumnCount(columnCount);
        
        // 添加数字按钮
        for (int i = start; i <= end; i++) {
            String numberText;
            // Only single-digit values are padded, so 7 becomes "07" and 12 stays "12". Callers
            // pass pad=true only with start 1, so "00" is never produced.
            if (pad && i < 10) {
                numberText = "0" + i;
            } else {
                numberText = String.valueOf(i);
            }
            
            TextView tvNumber = createNumberTextView(numberText);
            // Buttons are appended in ascending order, and GridLayout fills each row left to right
            // before wrapping at columnCount.
            gridNumbers.addView(tvNumber);
        }
    }

    // 支持自定义列数
    private void initNumbersGridWithCustomColumns(int start, int end, boolean pad, int columnCount) {
        // 直接设置指定的列数
        gridNumbers.setColumnCount(columnCount);
        
        // 添加数字按钮
        for (int i = start; i <= end; i++) {
            // Uses the same padding rule as initNumbersGrid. This method does not clear the grid
            // itself, so it relies on initNumbersByLotteryType having done that.
            String numberText;
            if (pad && i < 10) {
                numberText = "0" + i;
            } else {
                numberText = String.valueOf(i);
            }
            
            TextView tvNumber = createNumberTextView(numberText);
            gridNumbers.addView(tvNumber);
        }
    }

    /**
     * Builds one round gray button. It is used for numbers, pairs and other options alike, so all
     * three grids share the adaptive sizing and the click handler.
     */
    private TextView createNumberTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        
        // 根据彩票类型自适应文字大小
        float textSize = getAdaptiveTextSize();
        // With a float argument, setTextSize treats the value as sp.
        textView.setTextSize(textSize);
        
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setBackgroundResource(R.drawable.circle_background_gray);
        textView.setGravity(Gravity.CENTER);
        textView.setClickable(true);
        textView.setFocusable(true);
        
        // 设置布局参数
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        // Width and height get the same pixel value so the circle background stays round.
        int buttonSize = getAdaptiveButtonSize();
        params.height = buttonSize;
        params.width = buttonSize;
        
        // 设置边距
        int margin = getAdaptiveButtonMargin();
        params.setMargins(margin, margin, margin, margin);
        textView.setLayoutParams(params);
        
        textView.setOnClickListener(this);
        return textView;
    }
    
    // 获取自适应的文字大小
    private float getAdaptiveTextSize() {
        // 如果是自定义模式，使用固定的文字大小
        if(column == -2) {
            // Custom mode returns 10 regardless of lottery type.
            return 10f;
        }
        
        // 根据彩票类型设置不同的基准大小
        float baseSize;
        
        switch(lotteryType) {
            case KL8:
                baseSize = 11f;
                break;
            case DLT:
            case SSQ:
                // 如果数字较多，使用较小字体
                if(gridNumbers != null && gridNumbers.getChildCount() > 30) {
                    // The child count is read at the moment each button is built, so it counts
                    // only the numbers-grid buttons added so far; pair and other buttons, built
                    // after the numbers grid is complete, see its final count.
                    baseSize = 12f;
                } else {
                    baseSize = 13f;
                }
                break;
            default:
                baseSize = 14f;
                break;
        }
        
        return baseSize;
    }
    
    // 获取自适应的按钮大小
    private int getAdaptiveButtonSize() {
        // 获取屏幕密度
        float density = getContext().getResources().getDisplayMetrics().density;
        
        // Sizes are in dp and converted at the end; for example, 34 dp at density 3.0 becomes 102
        // px.
        int baseSize;
        if(column == -2) {
            // 自定义模式使用较小的按钮
            baseSize = 26;
        } else {
            switch(lotteryType) {
                case KL8:
                    baseSize = 28;
                    break;
                case DLT:
                case SSQ:
                    // 如果数字较多，使用较小的按钮
                    if(gridNumbers != null && gridNumbers.getChildCount() > 30) {
                        // Uses the same running child-count test as the text size.
                        baseSize = 30;
                    } else {
                        baseSize = 32;
                    }
                    break;
                default:
                    baseSize = 34;
                    break;
            }
        }
        
        // 转换为实际像素
        return (int)(baseSize * density);
    }
 
    
    // 获取自适应的按钮边距
    private int getAdaptiveButtonMargin() {
        float density = getContext().getResources().getDisplayMetrics().density;
      
        // The dp margin is converted and truncated; for example, 4 dp at density 2.625 gives 10.5,
        // which becomes 10 px.
        int baseMargin;
        if(column == -2) {
            // 自定义模式使用较小的边距
            baseMargin = 2;
        } else {
            switch(lotteryType) {
                case DLT:
                case SSQ:
                    // 如果数字较多，使用较小的边距
                    if(gridNumbers != null && gridNumbers.getChildCount() > 30) {
                        baseMargin = 3;
                    } else {
                        baseMargin = 4;
                    }
                    break;
                case KL8:
                    baseMargin = 2;
                    break;
                default:
                    baseMargin = 4;
                    break;
            }
        }
        
        // 转换为实际像素
        return (int)(baseMargin * density);
    }
 

    /**
     * Called after the numbers grid is filled. GONE removes a section from layout entirely instead
     * of leaving blank space.
     */
    private void showPairAndOtherOptions(boolean show) {
        if (show) {
            // Custom mode drops the pair section and keeps only the four-option other grid.
            if(column == -2){
                pairSection.setVisibility(View.GONE);
                otherSection.setVisibility(View.VISIBLE);

                // 初始化其他选项
                initOtherGrid();
            }else{
                pairSection.setVisibility(View.VISIBLE);
                otherSection.setVisibility(View.VISIBLE);

                // 初始化对子选项
                initPairGrid();
                // 初始化其他选项
                initOtherGrid();
            }

        } else {
            pairSection.setVisibility(View.GONE);
            otherSection.setVisibility(View.GONE);
        }
    }

    private void initPairGrid() {
        // Clearing first stops repeated calls from stacking duplicate buttons.
        gridPairs.removeAllViews();

        String[] pairs = {
                "0/5", "1/6", "2/7", "3/8", "4/9"
        };

        for (String pair : pairs) {
            TextView tvPair = createNumberTextView(pair);
            // 为每个对子选项设置边距
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) tvPair.getLayoutParams();
            // Replaces the adaptive dp margin with 5 raw pixels.
            int margin = 5;
            params.setMargins(margin, margin, margin, margin);
            tvPair.setLayoutParams(params);
            gridPairs.addView(tvPair);
        }
    }

    private void initOtherGrid() {
        // Cleared for the same reason as the pair grid, since showPairAndOtherOptions rebuilds it
        // on each call.
        gridOthers.removeAllViews();

        String[] others;
        
        // 如果是自定义模式，使用不同的选项
        if(column == -2) {
            // 只需要4个选项
            others = new String[] { "单", "双", "大", "小" };
        } else {
            // 根据彩票类型决定是否使用质合
            boolean usePrime = lotteryType.equals(PL5) || lotteryType.equals(QXC) || lotteryType.equals(FC3D);
            
            // PL5, FC3D and QXC get seven options, including prime/composite and "✗". Any other
            // type reaching this branch gets five.
            if (usePrime) {
                // 五星,三星选号和七星彩有质合选项
                others = new String[] { "单", "双", "大", "小", "质", "合", "✗" };
            } else {
                // 其他类型没有质合选项
                others = new String[] { "单", "双", "大", "小", "✗" };
            }
        }
        
        for (String other : others) {
            TextView tvOther = createNumberTextView(other);
            // 为每个其他选项设置边距
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) tvOther.getLayoutParams();
            int margin = 5;
            params.setMargins(margin, margin, margin, margin);
            tvOther.setLayoutParams(params);
            gridOthers.addView(tvOther);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are ignored and the dialog stays open.
        if (listener == null) return;

        // Every generated button is a TextView, so numbers, pairs and other options all pass this
        // check.
        if (v instanceof TextView) {
            String selectedValue = ((TextView) v).getText().toString();
            // The flag is set before dismiss() so that the dismiss listener, which runs from
            // dismiss, sees true.
            isNumberSelected = true;
            listener.onNumberSelected(selectedValue);
            dismiss();
        }
    }

    @Override
    public void show() {
        // 重置选中状态为false
        isNumberSelected = false;

        // The flag is reset before showing. Window attributes are applied after super.show; for
        // example, a 1080 px wide screen gives a width of 810 px.
        super.show();

        // 设置对话框宽度为屏幕75%
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            float widthPercentage = 0.75f; // 使用75%屏幕宽度
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthPercentage);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * 显示对话框，根据点击位置决定显示位置
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
    public void showAtLocation(float x, float y) {
        Window window = getWindow();
        // Without a window the method returns and nothing is shown.
        if (window == null) return;

        // The background is made transparent and the decor view starts fully transparent, so the
        // dialog is not seen at its default position before it is placed.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // 设置初始透明度为0
        window.getDecorView().setAlpha(0f);

         // 设置对话框宽度为75%
        final int width = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.75f);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        // 获取对话框视图以便后续动画
        final View decorView = window.getDecorView();

        // 保存窗口布局监听器以获取计算后的高度
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself on the first call, so positioning runs once, after
            // layout has produced the dialog's real height.
            @Override
            public void onGlobalLayout() {
                // 移除监听器，避免重复回调
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 获取对话框高度
                int dialogHeight = decorView.getHeight();

                // 获取屏幕尺寸
                int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                float density = getContext().getResources().getDisplayMetrics().density;

                // 限制对话框最大高度为屏幕的70%
                if (dialogHeight > screenHeight * 0.7f) {
                    // The height is capped and the window resized to it; for example, a 2400 px
                    // screen caps the dialog at 1680 px.
                    dialogHeight = (int)(screenHeight * 0.7f);
                    // 调整窗口高度
                    window.setLayout(width, dialogHeight);
                }

                // 计算最终位置
                int x2;
                // x2 and y2 are the target top-left offsets derived from the touch point.
                int y2;

                // 根据屏幕大小和点击位置计算对话框位置
                int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

                // 安全边距 - 使对话框不太可能超出屏幕
                int safeMargin = (int)(30 * density);

                // 优先确保水平方向不越界
                if (x > screenWidth * 0.85f) {
                    // 点击点在屏幕右侧，对话框靠右显示
                    x2 = screenWidth - width - safeMargin; // 确保不会超出右边界
                } else if (x < screenWidth * 0.15f) {
                    // 点击点在屏幕左侧，对话框靠左显示
                    x2 = safeMargin; // 确保不会超出左边界
                } else {
                    // 点击点在屏幕中间，对话框水平居中但考虑边界
                    x2 = (int)(x - width / 2);

                    // 确保不超出左右边界
                    if (x2 < safeMargin) {
                        // Example: screen 1080, width 810, density 3 so safeMargin is 90. A touch
                        // at x=500 gives 500−405=95, inside the allowed 90–180, so it is kept; a
                        // touch at x=300 gives −105 and is raised to 90.
                        x2 = safeMargin;
                    } else if (x2 + width > screenWidth - safeMargin) {
                        x2 = screenWidth - width - safeMargin;
                    }
                }

                // 如果点击位置接近底部，将对话框显示在点击位置上方
                if (y > screenHeight * 0.80f) {
                    // 在点击点上方显示，留出安全边距
                    y2 = (int)(y - dialogHeight - safeMargin);
                } else {
                    // 在点击点上方显示，留出安全边距
                    y2 = (int)(y - dialogHeight - safeMargin);

                    // 再次检查顶部不超出边界
                    if (y2 < safeMargin) {
                        // When there is not enough room above the touch point, the dialog's top
                        // edge is placed safeMargin below the touch point instead.
                        y2 = (int)(y + safeMargin); // 如果上方空间不足，改为下方显示
                    }
                }

                // 动画起点：对话框在屏幕居中
                int finalX = (screenWidth - width) / 2;
                // The animation starts with the window centred; for example, (1080−810)/2 = 135
                // horizontally.
                int finalY = (screenHeight - dialogHeight) / 2;

                // 设置对话框位置
                window.setGravity(Gravity.TOP | Gravity.LEFT);
                // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner.
                window.getAttributes().x = finalX;
                window.getAttributes().y = finalY;
                // Writing the attributes back applies the new offsets, and the alpha of 0.8 then
                // makes the dialog visible.
                window.setAttributes(window.getAttributes());

                // 初始化alpha为0.8
                decorView.setAlpha(0.8f);

                // Copied into finals so the anonymous runnables below can capture them.
                final int finalX2 = x2;
                final int finalY2 = y2;

                // 将对话框移动到目标位置，同时透明度从0.8渐变到1
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        final int startX = finalX;
                        final int startY = finalY;
                        final int endX = finalX2;
                        final int endY = finalY2;
                        final int durationMillis = 300; // 动画持续时间
                        final int frameMillis = 5; // 每帧间隔
                        // 300/5 = 60 steps; the loop runs i = 0..60, so it posts 61 updates.
                        final int frames = durationMillis / frameMillis;

                        // Window and view changes are made on the main thread, so each frame is
                        // posted through this handler.
                        final Handler handler = new Handler(Looper.getMainLooper());

                        // The background thread only computes positions and sleeps between frames;
                        // it never touches views directly.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i <= frames; i++) {
                                    try {
                                        // Linear integer interpolation; for example, start 135 and
                                        // end 90 at i=30 gives 135 + (−45·30)/60 = 135 − 22 = 113.
                                        final int currentX = startX + (endX - startX) * i / frames;
                                        final int currentY = startY + (endY - startY) * i / frames;

                                        final int framei = i;

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                window.getAttributes().x = currentX;
                                                window.getAttributes().y = currentY;
                                                window.setAttributes(window.getAttributes());

                                                // Alpha rises from 0.8 at i=0 to 1.0 at i=60 in
                                                // steps of 0.2/60.
                                                float alpha = 0.8f + (framei * 0.2f / frames);
                                                decorView.setAlpha(alpha);
                                            }
                                        });

                                        // 61 frames at 5 ms each take about 300 ms, plus
                                        // scheduling delay.
                                        Thread.sleep(frameMillis);
                                    } catch (InterruptedException e) {
                                        // An interrupt ends the loop, leaving the window at the
                                        // last posted frame.
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }).start();
                    }
                });
            }
        });

        // 显示对话框
        show();
    }
}
