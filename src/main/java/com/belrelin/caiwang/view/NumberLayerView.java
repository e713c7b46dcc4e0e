/*
 * Draws a transparent overlay over a GridLayerView: issue numbers with short dates, sum values and
 * per-column numbers, all placed in the grid's cell rectangles and taken from its row data. It
 * also keeps user-placed ball markers on top of that text. Taps map a grid cell to a "row:col"
 * key, where -1 is the issue column, -2 the sum column and number columns count from 0; the same
 * key indexes the column styles and the ball map. A tap in an empty row opens a
 * NumberSelectionDialog to pick the new ball's text. Every ball change reaches the listener as
 * ADD, REMOVE or CONFIRM_TEXT, which undoWithData can reverse, and the ball map round-trips
 * through getBallsAsJson and loadBallsFromJson.
 */
package com.belrelin.caiwang.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.dialog.NumberSelectionDialog;
import com.belrelin.caiwang.model.BallCellData;
import com.belrelin.caiwang.model.NumberTextInfo;
import com.belrelin.caiwang.model.UndoManager;
import com.belrelin.caiwang.utils.PenManager;
import com.belrelin.caiwang.utils.SmartPenCalculator;
import com.belrelin.caiwang.utils.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文字叠加层视图 - 处理彩票号码的绘制和点击交互
 * 
 * 主要功能：
 * - 绘制彩票号码、期号、日期、和值等文字内容
 * - 支持球形背景绘制
 * - 处理用户点击交互（添加/删除球形标记）
 * - 支持撤销操作
 * - 支持不同彩种的样式配置
 * - 只绘制滚动可见范围内的行
 */
public class NumberLayerView extends View implements CustomNestedScrollView.ScrollListener {
    
    private static final String TAG = "NumberLayerView";
    
    // 趋势类型常量
    /** 原始数字趋势 */
    public static final int TREND_TYPE_NUMBER = 0;
    /** 大小趋势（0-4为小，5-9为大） */
    public static final int TREND_TYPE_BIG_SMALL = 1;
    /** 奇偶趋势（0,2,4,6,8为偶，1,3,5,7,9为奇） */
    public static final int TREND_TYPE_ODD_EVEN = 2;
    /** 质合趋势（1/2/3/5/7为质，0/4/6/8/9为合） */
    public static final int TREND_TYPE_PRIME_COMPOSITE = 3;
    
    // 基础绘制相关
    /** 文字画笔 */
    private TextPaint textPaint;
    /** 选中状态画笔 */
    private Paint selectedPaint;
    /** 关联的网格视图引用 */
    private GridLayerView numberGridView;
    /** 单元格高度 */
    private float cellHeight = 0f;
    /** 数字文字大小 */
    private float numberTextSize = 0f;
    /** 当前趋势类型 */
    private int currentTrendType = TREND_TYPE_NUMBER;
    
    // 样式和数据存储
    /** 列样式映射表 */
    private Map<Integer, ColumnStyle> columnStyles = new HashMap<>();
    /** 球形标记数据映射表 */
    private Map<String, BallCellData> ballCellsData = new HashMap<>();
    
    // 状态控制标志
    /** 是否锁定操作 */
    private boolean isLocked = true;
    /** 撤销操作标志 */
    private boolean isUndoing = false;
    /** 移除操作标志 */
    private boolean isRemoving = false;
    /** 是否正在滚动 */
    private boolean isScrolling = false;
    /** 是否绘制全部 */
    private boolean isDrawAll = false;
    
    // 球形绘制相关
    /** 球形画笔 */
    private Paint ballPaint;
    
    // 滚动相关
    /** 滚动起始行 */
    private int startRow;
    /** 滚动结束行 */
    private int endRow;
    
    // 交互状态标志
    /** 是否正在追踪触摸 */
    private boolean isTracking = false;
    /** 是否已移动 */
    private boolean hasMoved = false;
    /** 是否显示对话框 */
    private boolean isDialogShowing = false;
    
    // 监听器和组件
    /** 球形变化监听器 */
    private OnBallsChangedListener ballsChangedListener;
    
    /**
     * 球形数据变化监听器接口
     * 
     * 用于监听球形标记的添加、删除、文字确认等操作。
     */
    public interface OnBallsChangedListener {
        /**
         * 球形数据变化回调
         * 
         * @param operation 操作数据
         */
        void onBallsChanged(UndoManager.BallOperationData operation);
    }
    
    /** 箭头指示器视图 */
    private ImageView arrowPointerView;
    /** 文字信息映射表 */
    private Map<String, NumberTextInfo> numberTextInfoMap = new HashMap<>();
    
    // 广播接收器
    /** 箭头位置广播接收器 */
    private BroadcastReceiver arrowPositionReceiver;
    /** 主题变化广播接收器 */
    private BroadcastReceiver themeChangeReceiver;

    // 智能画笔相关
    private SmartPenCalculator smartPenCalculator;

    // 构造函数
    
    public NumberLayerView(Context context) {
        super(context);
        // Every constructor calls init, so paints, the font and the default column styles exist
        // however the view is created, before any draw or tap can reach them.
        init();
    }

    public NumberLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // 实现ScrollListener接口方法
    @Override
    public void onScrollChanged(int startRow, int endRow) {
        // 更新需要重绘的行
        this.startRow = startRow;
        // The range is only stored here and takes effect on the next onDraw; drawLotteryNumbers
        // treats endRow as exclusive and widens startRow by two rows.
        this.endRow = endRow;
        // 设置滚动标志
        isScrolling = true;
    }

    /**
     * Repaints with whatever range onScrollChanged or setDrawRow last stored, so the scroll
     * container is expected to report the range first.
     */
    @Override
    public void onPosDraw() {
        // 触发重绘
        invalidate();
    }

    @Override
    public void isDrawAll(boolean isDrawAll) {
        // The flag is consumed once: the next onDraw resets the range to all rows and clears it
        // again.
        this.isDrawAll = isDrawAll;
    }

    /**
     * 设置球形变化监听器
     * 
     * @param listener 监听器
     */
    public void setOnBallsChangedListener(OnBallsChangedListener listener) {
        this.ballsChangedListener = listener;
    }
    
    /**
     * 通知球形数据变化
     * 
     * 如果当前不是撤销或移除操作，则通知变化监听器。
     * 
     * @param operation 操作数据
     */
    private void notifyBallsChanged(UndoManager.BallOperationData operation) {
        // Changes made while undoing or removing are not reported, so restoring a ball through
        // undoWithData does not push a new operation back onto the listener's history.
        if (ballsChangedListener != null && !isUndoing && !isRemoving) {
            ballsChangedListener.onBallsChanged(operation);
        }
    }

    /**
     * 初始化视图
     * 
     * 设置画笔、字体、默认样式等基础配置。
     */
    private void init() {
        // 设置背景透明
        setBackgroundColor(Color.TRANSPARENT);
        
        // 初始化文字画笔
        textPaint = new TextPaint();
        // These are only starting values; every drawing section sets its own colour, size and bold
        // flag on this shared paint before drawing, so the order of those setter calls matters.
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(36f);
        textPaint.setTextAlign(Paint.Align.CENTER); // 设置文字居中对齐
        textPaint.setAntiAlias(true); // 启用抗锯齿，使文字更平滑
        
        // 使用自定义字体
        Typeface customTypeface;
        try {
            // If the font asset cannot be loaded, the exception is caught and the plain default
            // typeface is used, so drawing never depends on the asset being present.
            customTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/NimbusRomDGR Bold.ttf");
            Log.d(TAG, "成功加载自定义字体");
        } catch (Exception e) {
            customTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        textPaint.setTypeface(customTypeface); // 设置字体
        
        // 初始化选中状态画笔
        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#FF2196F3"));
        selectedPaint.setAlpha(180);
        selectedPaint.setStyle(Paint.Style.FILL);
        
        // 初始化球形画笔
        ballPaint = new Paint();
        ballPaint.setAntiAlias(true);
        ballPaint.setStyle(Paint.Style.FILL);
        // The shadow layer is set once on the shared ball paint, so every sphere drawn through
        // drawSphere gets the same blur of 8 with an offset of 3 right and 5 down.
        ballPaint.setShadowLayer(8, 3, 5, Color.parseColor("#50000000")); // 添加阴影效果
        
        // 设置默认列样式
        setDefaultColumnStyles();
        
        // 设置默认球形颜色
        setDefaultBallColors();
        
        Log.d(TAG, "TextOverlayView已初始化");
    }
    
    /**
     * 设置默认列样式
     * 
     * 为期号列、和值列和号码列设置默认的样式配置。
     */
    private void setDefaultColumnStyles() {
        // 默认使用主题主色作为文字颜色
        int defaultColor = ThemeManager.getPrimaryColor(getContext());
        // 如果是深色主题，使用黑色
        if (ThemeManager.isDarkTheme(getContext())) {
            // On a dark theme the text colour is forced to black instead of the primary colour;
            // the same value also becomes ballColor through the four-argument ColumnStyle
            // constructor.
            defaultColor = Color.BLACK;
        }
        ThemeManager.getTextColor(getContext());
        
        // 期号列（-1）样式
        ColumnStyle issueStyle = new ColumnStyle(defaultColor, 36f, true, false);
        // The issue column is created with canShowBall false, which is what makes handleClick
        // ignore taps on it. The sum column allows balls.
        columnStyles.put(-1, issueStyle);
        
        // 和值列（-2）样式
        ColumnStyle sumStyle = new ColumnStyle(defaultColor, 40f, true, true);
        columnStyles.put(-2, sumStyle);

        // 为每一列（0-9）设置相同的样式
        for (int i = 0; i < 10; i++) {
            // Only columns 0 to 9 get an explicit style; any higher number column falls back to a
            // fresh default ColumnStyle through getOrDefault wherever styles are read.
            ColumnStyle columnStyle = new ColumnStyle(defaultColor, 44f, true, true);
            columnStyles.put(i, columnStyle);
        }
    }

    /**
     * 设置默认球形颜色
     * 
     * 为每个可显示球形的列设置默认的背景颜色。
     */
    private void setDefaultBallColors() {
        // 预设的球形颜色
        int[] defaultColors = {
                ThemeManager.getPrimaryColor(getContext())
        };
        
        // 为每一列设置默认颜色
        for (Map.Entry<Integer, ColumnStyle> entry : columnStyles.entrySet()) {
            // Putting a value for a key already in the map replaces it without a structural
            // change, so this loop can write back into columnStyles while iterating its entry set.
            // Columns -2 and 0–9 get the primary colour as ball colour; -1 keeps its text colour.
            ColumnStyle style = entry.getValue();
            if (style.canShowBall) {
                // 更新球形颜色
                ColumnStyle newStyle = new ColumnStyle(style.textColor, style.textSize, style.isBold, style.canShowBall, defaultColors[0]);
                columnStyles.put(entry.getKey(), newStyle);
            }
        }
    }

    /**
     * 设置列样式
     * 
     * @param columnIndex 列索引
     * @param textColor 文字颜色
     * @param textSize 文字大小
     * @param isBold 是否粗体
     * @param canShowBall 是否可显示球形
     */
    public void setColumnStyle(int columnIndex, int textColor, float textSize, boolean isBold, boolean canShowBall) {
        // The four-argument constructor resets ballColor to textColor, so a ball colour set
        // earlier is lost; call setBallColor after this to keep a different one.
        ColumnStyle style = new ColumnStyle(textColor, textSize, isBold, canShowBall);
        columnStyles.put(columnIndex, style);
        invalidate(); // 重新绘制
    }
    
    /**
     * 设置球形颜色
     * 
     * @param columnIndex 列索引
     * @param ballColor 球形颜色
     */
    public void setBallColor(int columnIndex, int ballColor) {
        // 获取现有样式或创建默认样式
        ColumnStyle existingStyle = columnStyles.getOrDefault(columnIndex, new ColumnStyle());
        
        // 创建新样式，保留原有属性但更新球形颜色
        ColumnStyle newStyle = new ColumnStyle(
            existingStyle.textColor, 
            existingStyle.textSize, 
            existingStyle.isBold, 
            existingStyle.canShowBall,
            ballColor
        );
        
        // 更新样式
        columnStyles.put(columnIndex, newStyle);
        // Only the ball colour changes: the existing text colour, size, bold flag and canShowBall
        // are copied. A column with no style starts from the default ColumnStyle, which allows
        // balls.
        invalidate(); // 重新绘制
    }

    /**
     * 设置网格视图
     * 
     * @param gridView 网格视图
     */
    public void setNumberGridView(GridLayerView gridView) {
        this.numberGridView = gridView;
        // Reads the cell height from the grid straight away and rebuilds the text-box map from the
        // grid's current row data. Rows added to the grid later get no text-box entries until this
        // is called again.
        this.cellHeight = gridView.getCellHeight();
        Log.d(TAG, "设置了NumberGridView引用: " + (gridView != null));

        //初始化文字信息
        initNumberTextInfoMap();
        
        invalidate(); // 确保立即重绘
    }

    /**
     * 初始化文字信息Map
     * 
     * 创建所有单元格的文字信息对象，包括号码、期号、和值等列。
     */
    private void initNumberTextInfoMap() {
        // 清空之前的数据
        numberTextInfoMap.clear();

        // The map is cleared before the grid checks, so a missing grid or missing data leaves it
        // empty rather than holding boxes from an earlier grid.
        if (numberGridView == null) {
            return ;
        }

        // 获取数据
        GridLayerView.LotteryData[] data = numberGridView.getLotteryDataForDrawing();
        if (data == null) {
            return ;
        }

        int rowCount = data.length;
        int colCount = numberGridView.getColumns();


        // 为每一个单元格创建TextInfo对象
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                // One entry per number cell, keyed by row and number-column index. For example, 3
                // rows and 5 columns give 15 entries here plus 6 issue and sum entries below, 21
                // in all. Date entries ("row:-1_date") are not created here.
                String key = row + ":" + col;
                NumberTextInfo textInfo = new NumberTextInfo(row, col, "", 0, 0, 0, 0, 0);
                numberTextInfoMap.put(key, textInfo);
            }
        }

        // 添加期号和求和列的TextInfo
        for (int row = 0; row < rowCount; row++) {
            // 期号列
            NumberTextInfo issueTextInfo = new NumberTextInfo(row, -1, "", 0, 0, 0, 0, 0);
            // The issue and sum boxes use the same negative column keys as columnStyles and
            // ballCellsData, so one "row:col" string addresses a cell in all three maps.
            numberTextInfoMap.put(row + ":-1", issueTextInfo);

            // 和值列
            NumberTextInfo sumTextInfo = new NumberTextInfo(row, -2, "", 0, 0, 0, 0, 0);
            numberTextInfoMap.put(row + ":-2", sumTextInfo);
        }

    }

    /**
     * 绘制视图内容
     * 
     * 在画布上绘制彩票号码、期号、和值等文字内容。
     * 
     * @param canvas 画布对象
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 如果需要绘制全部，重置startRow和endRow
        if (isDrawAll) {
            // Setting endRow to 0 is the signal for drawLotteryNumbers to draw up to the last data
            // row, so a full redraw needs no knowledge of the row count here.
            startRow = 0;
            endRow = 0; // 将在drawLotteryNumbers中设置
            isDrawAll = false;
        }
        
        // 确保数据已加载
        if (numberGridView == null) {
            // Without a grid there are no cell rectangles to place text in, so nothing is drawn;
            // setNumberGridView or findNumberGridView must supply it first.
            Log.e(TAG, "TextOverlayView onDraw: numberGridView为空");
            return;
        }
        
        // 绘制彩票号码和期号
        drawLotteryNumbers(canvas);
    }

    /**
     * 绘制球体效果
     * 
     * @param canvas 画布对象
     * @param cx 中心点X坐标
     * @param cy 中心点Y坐标
     * @param radius 球体半径
     * @param color 球体颜色
     * @param cellKey 单元格键值
     */
    private void drawSphere(Canvas canvas, float cx, float cy, float radius, int color, String cellKey) {
        // 计算不同部分的颜色
        int highlightColor = lightenColor(color, 0.5f);
        // The sphere is shaded with a radial gradient from a colour lightened by half through the
        // base colour at 70% to a colour darkened by half. The gradient is centred 20% of the
        // radius up and left of the ball and spans 1.5 radii, so the lit side appears at the top
        // left.
        int shadowColor = darkenColor(color, 0.5f);
        
        // 创建径向渐变，从中心点向外扩散
        RadialGradient gradient = new RadialGradient(
            cx - radius * 0.2f,  // 高光中心稍微偏左上
            cy - radius * 0.2f,
            radius * 1.5f,       // 渐变半径
            new int[] {
                highlightColor,  // 中心高光
                color,           // 中间颜色
                shadowColor      // 边缘阴影
            },
            new float[] {0f, 0.7f, 1f},  // 颜色停止位置
            Shader.TileMode.CLAMP
        );
        
        // 设置渐变
        ballPaint.setShader(gradient);
        
        // 绘制球体
        canvas.drawCircle(cx, cy, radius, ballPaint);
        
        // 重置着色器
        ballPaint.setShader(null);
        
        // 添加高光点
        Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A second, semi-transparent white dot on top of the gradient gives the specular spot.
        // This paint is allocated on each call, while the shader is removed from ballPaint first
        // so later balls start unshaded.
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setAlpha(100);
        highlightPaint.setStyle(Paint.Style.FILL);
        
        // 在左上角绘制小高光点
        float highlightRadius = radius * 0.2f;
        // For radius 20 the dot has radius 4 and sits at (cx − 8, cy − 8), inside the ball's
        // upper-left quarter.
        float highlightX = cx - radius * 0.4f;
        float highlightY = cy - radius * 0.4f;
        canvas.drawCircle(highlightX, highlightY, highlightRadius, highlightPaint);
        
        // 保存球形数据到map
        BallCellData ballData = ballCellsData.get(cellKey);
        // The drawn centre and radius are written back only when the cell already has ball data.
        // eraseBallsAndTextsInArea relies on these values, so a ball's hit area follows its most
        // recent draw.
        if (ballData != null) {
            ballData.setCenterX(cx);
            ballData.setCenterY(cy);
            ballData.setRadius(radius);
        }
    }
    
    /**
     * 使颜色变亮
     * 
     * @param color 原始颜色
     * @param fraction 变亮程度 (0-1)
     * @return 变亮后的颜色
     */
    private int lightenColor(int color, float fraction) {
        // Each channel moves toward 255 by the fraction. With fraction 0.5, red 100 becomes 100 ×
        // 0.5 + 127.5 = 177 after truncation.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int) (red * (1 - fraction) + 255 * fraction);
        green = (int) (green * (1 - fraction) + 255 * fraction);
        blue = (int) (blue * (1 - fraction) + 255 * fraction);
        
        // Alpha is copied unchanged, so a translucent ball colour stays translucent in its
        // highlight and shadow shades.
        return Color.argb(Color.alpha(color), red, green, blue);
    }
    
    /**
     * 使颜色变暗
     * 
     * @param color 原始颜色
     * @param fraction 变暗程度 (0-1)
     * @return 变暗后的颜色
     */
    private int darkenColor(int color, float fraction) {
        // Each channel is scaled toward 0. With fraction 0.5, red 100 becomes 50 and 255 becomes
        // 127.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int) (red * (1 - fraction));
        green = (int) (green * (1 - fraction));
        blue = (int) (blue * (1 - fraction));
        
        return Color.argb(Color.alpha(color), red, green, blue);
    }
    
    /**
     * 判断颜色是否为深色
     * 
     * @param color 颜色值
     * @return 是否为深色
     */
    private boolean isDarkColor(int color) {
    // 计算亮度 (基于人眼对颜色的感知)
        double luminance = (0.299 * Color.red(color) + 
                          0.587 * Color.green(color) + 
                          0.114 * Color.blue(color));
        // Uses the weighted brightness sum on a 0–255 scale. Pure blue (0, 0, 255) scores about 29
        // and counts as dark; pure yellow (255, 255, 0) scores about 226 and counts as light.
        return luminance < 128;
    }
    
    /**
     * Keeps the theme text colour when it and the ball colour fall on opposite sides of the
     * darkness threshold. When both are dark or both are light, it returns white on a dark ball or
     * black on a light one. For example, dark theme text on a dark blue ball becomes white.
     */
    private int getContrastTextColor(int backgroundColor) {
        // 获取当前主题的文字颜色作为首选
        int themeTextColor = ThemeManager.getTextColor(getContext());
        
        // 检查背景色是否为深色
        boolean isDarkBackground = isDarkColor(backgroundColor);
        
        // 检查主题文字颜色是否为深色
        boolean isDarkText = isDarkColor(themeTextColor);
        
        // 如果主题文字颜色与背景色对比度足够，使用主题文字颜色
        if (isDarkBackground == isDarkText) {
            // 对比度不足，使用纯黑或纯白
            return isDarkBackground ? Color.WHITE : Color.BLACK;
        } else {
            // 对比度足够，使用主题文字颜色
            return themeTextColor;
        }
    }    
    /**
     * 计算两种颜色的对比度
     * 基于WCAG标准的对比度计算公式
     * 
     * @param color1 第一种颜色
     * @param color2 第二种颜色
     * @return 对比度比值 (1-21)
     */
    private double calculateColorContrast(int color1, int color2) {
        // 计算相对亮度
        double l1 = calculateRelativeLuminance(color1);
        // Returns the WCAG contrast ratio between two colours. Black against white gives (1 +
        // 0.05) / (0 + 0.05) = 21, and any colour against itself gives 1.
        double l2 = calculateRelativeLuminance(color2);
        
        // 计算对比度
        double lighter = Math.max(l1, l2);
        double darker = Math.min(l1, l2);
        
        // The 0.05 added to both luminances keeps the ratio finite when the darker colour is pure
        // black.
        return (lighter + 0.05) / (darker + 0.05);
    }
    
    /**
     * 计算颜色的相对亮度
     * 基于WCAG标准
     * 
     * @param color 颜色值
     * @return 相对亮度 (0-1)
     */
    private double calculateRelativeLuminance(int color) {
        // 标准化RGB值到0-1范围
        double r = Color.red(color) / 255.0;
        // Channels are scaled from 0–255 into 0–1 before the sRGB linearisation below.
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        
        // 应用伽马校正
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        // Values at or below 0.03928 use the linear segment and larger ones the 2.4 power curve. A
        // channel of 255 maps to 1.0, and 0 maps to 0.
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        
        // 计算相对亮度
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }



    /**
     * 绘制彩票号码和期号
     * 
     * 在指定位置绘制彩票号码、期号、和值等文字内容。
     * 
     * @param canvas 画布对象
     */
    private void drawLotteryNumbers(Canvas canvas) {
        // 检查网格视图是否为空
        if (numberGridView == null) {
            return ;
        }

        // Both widths come from the grid so the overlay's x positions match the grid's own column
        // layout. The issue column always starts at x = 0 and the sum column directly after it.
        float issueWidth = numberGridView.getIssueColumnWidth(); // 期号列宽
        float sumWidth = numberGridView.getSumColumnWidth();

        int columnCount = numberGridView.getColumns();


        // 输出绘制区域信息
        Log.d(TAG,"绘制区域: 宽度=" + getWidth() + ", 高度=" + getHeight() +
                ", 期号列宽=" + issueWidth +
                ", 列数=" + columnCount);

        // 获取数据
        GridLayerView.LotteryData[] data = numberGridView.getLotteryDataForDrawing();
        // With no rows there is nothing to place, and the method returns before startRow and
        // endRow are adjusted.
        if (data == null || data.length == 0) {
            Log.e(TAG, "没有数据可以绘制");
            return;
        }

        // An endRow of 0, set by a full-draw request or never set by scrolling, means draw through
        // the last row.
        if (endRow == 0) {
            endRow = data.length;
        }
        // The start is moved two rows earlier, clamped at 0, and written back into the field, so
        // rows just above the reported range are drawn as well.
        startRow = startRow - 2 < 0 ? 0 : startRow - 2;
        // 绘制每一行数据
        for (int row = startRow; row < data.length && row < endRow; row++) {
            // Rows run from startRow up to, but not including, the smaller of endRow and the row
            // count; null rows are skipped without drawing anything.
            GridLayerView.LotteryData rowData = data[row];
            if (rowData == null) continue;

            // 绘制期号
            String issueText = rowData.getIssue();
            // An issue is drawn only when its text is non-empty, and always in grid column 0 of
            // the same row, so the date below it depends on the issue being present.
            if (issueText != null && !issueText.isEmpty()) {
                // 获取期号列的单元格矩形
                GridLayerView.GridCell rect = numberGridView.getCellAt(row, 0);
                float cellHeight = rect.getHeight();
                float y = rect.getY();
                
                // 获取期号列的样式
                ColumnStyle issueStyle = columnStyles.getOrDefault(-1, new ColumnStyle());
                textPaint.setColor(issueStyle.textColor);
                // The issue font is a quarter of the cell's smaller side; a 120 × 80 cell gives
                // size 20. This size is replaced in the kl8 branch.
                float textSize = Math.min(rect.getWidth(),cellHeight) * 0.25f;
                textPaint.setTextSize(textSize);
                textPaint.setFakeBoldText(issueStyle.isBold);
                
                // 计算文本位置
                float centerX = issueWidth / 2;
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // 获取彩种类型
                String lotteryType = getLotteryType();
                // In the kl8 layout one issue covers two grid rows, so its text box is sized and
                // centred over twice the cell height.
                if("kl8".equals(lotteryType)){
                    // Only even rows draw the issue and date; odd rows skip this block entirely,
                    // so text from the even row is not overdrawn.
                    if (row % 2 == 0) {
                        float rectHeight = cellHeight * 2;
                        float rectWidth = rect.getWidth();
                        float issueTextSize = Math.min(rectWidth,rectHeight) * 0.25f;
                        textPaint.setTextSize(issueTextSize);
                        fm = textPaint.getFontMetrics();
                        // 垂直居中计算 - 使用期号列的中心点
                        float centerY = y + rectHeight / 2;
                        Paint.FontMetrics issueFm = textPaint.getFontMetrics();
                        // Subtracting half of (bottom + top) centres the glyph box on centerY,
                        // because top is negative and bottom positive. For example, top −20 and
                        // bottom 5 give a baseline of centerY + 7.5.
                        float baseline = centerY - (issueFm.bottom + issueFm.top) / 2;

                        // 期号文字上移，为下方日期留出空间
                        float textSpacing = issueTextSize * 0.9f;
                        // Raising the issue baseline by half the date size leaves room for the
                        // date line beneath the centre, so the two lines sit as a pair around the
                        // middle of the cell.
                        baseline = baseline - textSpacing/2f;

                        // 绘制期号文字，稍微上移一些
                        canvas.drawText(issueText, centerX, baseline, textPaint);
                        // 记录期号文字信息
                        float issueTextWidth = textPaint.measureText(issueText);
                        float issueTextHeight = fm.bottom - fm.top;
                        float issueTextX = centerX - issueTextWidth/2;
                        // The stored box is the text's left edge and its top edge (baseline plus
                        // the negative fm.top), with measured width and font height;
                        // findTextInfoByPoint tests touches against this box.
                        float issueTextY = baseline + fm.top;

                        // 更新期号文字信息
                        String issueTextKey = row + ":-1";
                        NumberTextInfo issueTextInfo = numberTextInfoMap.get(issueTextKey);
                        // Boxes are updated only for keys created in initNumberTextInfoMap; rows
                        // added after that map was built get no box here.
                        if (issueTextInfo != null) {
                            issueTextInfo.setText(issueText);
                            issueTextInfo.setTextSize(issueTextSize);
                            issueTextInfo.setX(issueTextX);
                            issueTextInfo.setY(issueTextY);
                            issueTextInfo.setWidth(issueTextWidth);
                            issueTextInfo.setHeight(issueTextHeight);
                        }
                        try {
                            String date = rowData.getDate();
                            if (date != null && !date.isEmpty()) {
                                // 格式化日期显示
                                String formattedDate = "";
                                // Only a date with at least three '-' or '/' separated parts
                                // becomes "month-day". Any other shape leaves an empty string,
                                // which is still drawn and recorded with zero width.
                                if (date.contains("-")) {
                                    // 处理 yyyy-MM-dd 格式
                                    String[] parts = date.split("-");
                                    if (parts.length >= 3) {
                                        formattedDate = parts[1] + "-" + parts[2]; // 取月-日
                                    }
                                } else if (date.contains("/")) {
                                    // 处理 yyyy/MM/dd 格式
                                    String[] parts = date.split("/");
                                    if (parts.length >= 3) {
                                        formattedDate = parts[1] + "-" + parts[2]; // 取月-日
                                    }
                                }


                                // 绘制日期，字号略小于期号
                                textPaint.setTextSize(textSpacing);
                                textPaint.setFakeBoldText(false);
                                textPaint.setColor(issueStyle.textColor); // 使用相同的颜色

                                // 在单元格中心下方一行绘制
                                Paint.FontMetrics dateFm = textPaint.getFontMetrics();
                                // The date baseline sits one date-font line height below the cell
                                // centre, below the raised issue text.
                                float dateBaseline = centerY + (dateFm.bottom - dateFm.top);
                                canvas.drawText(formattedDate, centerX, dateBaseline, textPaint);

                                // 记录日期文字信息
                                float dateTextWidth = textPaint.measureText(formattedDate);
                                float dateTextHeight = dateFm.bottom - dateFm.top;
                                float dateTextX = centerX - dateTextWidth/2;
                                float dateTextY = dateBaseline + dateFm.top;

                                // 更新日期文字信息
                                String dateTextKey = row + ":-1_date";
                                // In this branch a date box is updated only if an entry for
                                // "row:-1_date" already exists; initNumberTextInfoMap creates no
                                // such key.
                                NumberTextInfo dateTextInfo = numberTextInfoMap.get(dateTextKey);
                                if (dateTextInfo != null) {
                                    dateTextInfo.setText(formattedDate);
                                    dateTextInfo.setTextSize(textPaint.getTextSize());
                                    dateTextInfo.setX(dateTextX);
                                    dateTextInfo.setY(dateTextY);
                                    dateTextInfo.setWidth(dateTextWidth);
                                    dateTextInfo.setHeight(dateTextHeight);
                                }
                            }
                        }catch (Exception e) {
                            Log.e(TAG,"获取日期信息失败",e);
                        }

                    }
                }else{
                    // 垂直居中计算 - 使用期号列的中心点
                    float centerY = y + cellHeight / 2;
                    Paint.FontMetrics issueFm = textPaint.getFontMetrics();
                    float baseline = centerY - (issueFm.bottom + issueFm.top) / 2;

                    // 期号文字上移，为下方日期留出空间
                    float textSpacing = textSize * 0.9f;
                    baseline = baseline - textSpacing/2f;

                    // 绘制期号文字，稍微上移一些
                    canvas.drawText(issueText, centerX, baseline, textPaint);
                    // 记录期号文字信息
                    float issueTextWidth = textPaint.measureText(issueText);
                    float issueTextHeight = fm.bottom - fm.top;
                    float issueTextX = centerX - issueTextWidth/2;
                    float issueTextY = baseline + fm.top;

                    // 更新期号文字信息
                    String issueTextKey = row + ":-1";
                    NumberTextInfo issueTextInfo = numberTextInfoMap.get(issueTextKey);
                    if (issueTextInfo != null) {
                        issueTextInfo.setText(issueText);
                        issueTextInfo.setTextSize(textSize);
                        issueTextInfo.setX(issueTextX);
                        issueTextInfo.setY(issueTextY);
                        issueTextInfo.setWidth(issueTextWidth);
                        issueTextInfo.setHeight(issueTextHeight);
                    }

                    try {
                        String date = rowData.getDate();
                        if (date != null && !date.isEmpty()) {
                            // 格式化日期显示
                            String formattedDate = "";
                            if (date.contains("-")) {
                                // 处理 yyyy-MM-dd 格式
                                String[] parts = date.split("-");
                                if (parts.length >= 3) {
                                    formattedDate = parts[1] + "-" + parts[2]; // 取月-日
                                }
                            } else if (date.contains("/")) {
                                // 处理 yyyy/MM/dd 格式
                                String[] parts = date.split("/");
                                if (parts.length >= 3) {
                                    formattedDate = parts[1] + "-" + parts[2]; // 取月-日
                                }
                            }

                            // Only for these three lottery types is the Chinese weekday appended,
                            // giving "month-day(weekday)". If the date cannot be parsed,
                            // getDayOfWeek returns an empty string and the date is drawn without
                            // it.
                            if("pl5".equals(lotteryType) || "qxc".equals(lotteryType) || "dlt".equals(lotteryType)) {
                                // 添加星期几信息
                                String dayOfWeek = getDayOfWeek(date);
                                if (!dayOfWeek.isEmpty()) {
                                    formattedDate = formattedDate + "(" + dayOfWeek + ")";
                                }
                            }



                            // 绘制日期，字号略小于期号
                            textPaint.setTextSize(textSpacing);
                            textPaint.setFakeBoldText(false);
                            textPaint.setColor(issueStyle.textColor); // 使用相同的颜色

                            // 在单元格中心下方一行绘制
                            Paint.FontMetrics dateFm = textPaint.getFontMetrics();
                            float dateBaseline = centerY + (dateFm.bottom - dateFm.top);
                            canvas.drawText(formattedDate, centerX, dateBaseline, textPaint);

                            // 记录日期文字信息
                            float dateTextWidth = textPaint.measureText(formattedDate);
                            float dateTextHeight = dateFm.bottom - dateFm.top;
                            float dateTextX = centerX - dateTextWidth/2;
                            float dateTextY = dateBaseline + dateFm.top;

                            // 更新日期文字信息
                            String dateTextKey = row + ":-1_date";
                            NumberTextInfo dateTextInfo = numberTextInfoMap.get(dateTextKey);
                            if (dateTextInfo != null) {
                                dateTextInfo.setText(formattedDate);
                                dateTextInfo.setTextSize(textPaint.getTextSize());
                                dateTextInfo.setX(dateTextX);
                                dateTextInfo.setY(dateTextY);
                                dateTextInfo.setWidth(dateTextWidth);
                                dateTextInfo.setHeight(dateTextHeight);
                            }else {
                                // 如果不存在，创建新的记录
                                NumberTextInfo newDateTextInfo = new NumberTextInfo();
                                newDateTextInfo.setText(formattedDate);
                                newDateTextInfo.setTextSize(textPaint.getTextSize());
                                newDateTextInfo.setX(dateTextX);
                                newDateTextInfo.setY(dateTextY);
                                newDateTextInfo.setWidth(dateTextWidth);
                                newDateTextInfo.setHeight(dateTextHeight);
                                numberTextInfoMap.put(dateTextKey, newDateTextInfo);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "获取日期信息失败", e);
                    }
                }
            }
            
            // 绘制和值
            if (numberGridView.isSumValue()) {
                int sum = rowData.getSum();
                ColumnStyle sumStyle = columnStyles.getOrDefault(-2, new ColumnStyle());
                textPaint.setColor(sumStyle.textColor);
                
                // 获取和值列的单元格矩形
                GridLayerView. GridCell sumRect = numberGridView.getCellAt(row, 1);
                float cellHeight = sumRect.getHeight();
                float y = sumRect.getY();
                
                // 设置和值文字大小为单元格宽高较小值的50%
                float textSize = Math.min(sumRect.getWidth(), cellHeight) * 0.5f;
                textPaint.setTextSize(textSize);
                textPaint.setFakeBoldText(sumStyle.isBold);
                
                // 计算和值在单元格中的垂直居中位置
                float centerX = issueWidth + sumWidth / 2;
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // 使用更精确的居中计算
                float centerY = y + cellHeight / 2;
                float baseline = centerY - (fm.bottom + fm.top) / 2;
                String cellKey = row + ":-2";
                BallCellData ballData = ballCellsData.get(cellKey);

                // 检查是否显示球形
                if (sumStyle.canShowBall && ballData != null && ballData.isShowBall()) {
                    // 使用配置的球形颜色或默认颜色
                    int ballColor = ballData.getBallColor();
                    // A stored ball colour of 0 means none was chosen for this cell, so the sum
                    // column's style colour is used instead.
                    if (ballColor == 0) {
                        ballColor = sumStyle.ballColor;
                    }
                    
                    // 绘制球形背景，半径为和值列宽的二分之一
                    float ballRadius = Math.min(sumWidth, cellHeight) * 0.5f; // 球形半径为和值列宽的二分之一
                    // The sum ball's radius is half of the smaller of the column width and cell
                    // height; a 60-wide column in an 80-high row gives radius 30, so the ball
                    // fills the column width.
                    drawSphere(canvas, centerX, centerY, ballRadius, ballColor, cellKey);
                    // Until a number is confirmed, the ball is drawn without text, which hides the
                    // sum under it while the selection dialog is open.
                    if (ballData.isShowText()){
                        // 根据球形颜色选择合适的文字颜色
                        int textColor = getContrastTextColor(ballColor);
                        textPaint.setColor(textColor);
                        textPaint.setFakeBoldText(true); // 使用粗体文字更加明显
                        
                        // 获取要显示的文本，优先使用BallCellData中存储的文本
                        String displayText = ballData.getText();
                        // Text chosen in the dialog or loaded from JSON takes precedence; only
                        // when none is stored is the row's own sum shown.
                        if (displayText == null || displayText.isEmpty()) {
                            displayText = String.valueOf(sum);
                        }
                        
                        // 检查文本是否需要使用更小的字体
                        if (needSmallerFont(displayText)) {
                            // Text that needSmallerFont flags is drawn at 85% size; the baseline
                            // is recomputed from the new metrics so it stays vertically centred.
                            textPaint.setTextSize(textSize * 0.85f); // 缩小字体
                            // 重新计算基线位置，确保文字居中
                            fm = textPaint.getFontMetrics();
                            baseline = centerY - (fm.bottom + fm.top) / 2;
                        }
                        
                        // 绘制文字
                        canvas.drawText(displayText,centerX,baseline,textPaint);
                        float sumTextWidth = textPaint.measureText(displayText);
                        float sumTextHeight = fm.bottom - fm.top;
                        float sumTextX = centerX - sumTextWidth/2;
                        float sumTextY = baseline + fm.top;

                        // 更新和值文字信息
                        String sumTextKey = row + ":-2";
                        NumberTextInfo sumTextInfo = numberTextInfoMap.get(sumTextKey);
                        if (sumTextInfo != null){
                            sumTextInfo.setText(displayText);
                            sumTextInfo.setTextSize(textPaint.getTextSize());
                            sumTextInfo.setX(sumTextX);
                            sumTextInfo.setY(sumTextY);
                            sumTextInfo.setWidth(sumTextWidth);
                            sumTextInfo.setHeight(sumTextHeight);
                        }
                    }

                } else  {
                    // A sum of −1 marks an empty value in the row data, so nothing is drawn and
                    // the previous box for this cell is left as it was.
                    if (sum != -1) {
                        // 没有球形背景，直接绘制文字
                        canvas.drawText(String.valueOf(sum), centerX, baseline, textPaint);
                        float sumTextWidth = textPaint.measureText(String.valueOf(sum));
                        float sumTextHeight = fm.bottom - fm.top;
                        float sumTextX = centerX - sumTextWidth/2;
                        float sumTextY = baseline + fm.top;

                        // 更新和值文字信息
                        String sumTextKey = row + ":-2";
                        NumberTextInfo sumTextInfo = numberTextInfoMap.get(sumTextKey);
                        if (sumTextInfo != null) {
                            sumTextInfo.setText(String.valueOf(sum));
                            sumTextInfo.setTextSize(textPaint.getTextSize());
                            sumTextInfo.setX(sumTextX);
                            sumTextInfo.setY(sumTextY);
                            sumTextInfo.setWidth(sumTextWidth);
                            sumTextInfo.setHeight(sumTextHeight);
                        }
                    }
                }
            }

            // 绘制号码
            int[] numbers = rowData.getNumbers();
            // Each number is drawn in its own grid cell; rows without a numbers array draw only
            // the issue and sum.
            if (numbers != null) {
                // The loop stops at whichever is shorter, the grid's column count or the row's
                // numbers, so neither a short row nor a narrow grid indexes past its end.
                for (int col = 0; col < columnCount && col < numbers.length; col++) {
                    int number = numbers[col];

                    // 获取列样式
                    ColumnStyle style = columnStyles.getOrDefault(col, new ColumnStyle());

                    // 设置文字样式
                    textPaint.setColor(style.textColor);
                    textPaint.setTextSize(style.textSize);
                    // Numbers are filled and stroked with the style's fontWidth, which thickens
                    // the glyphs slightly. Later sections reuse this paint, and any setting they
                    // do not reset carries over.
                    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    textPaint.setStrokeWidth(style.fontWidth);

                    // 计算列位置
                    // 调整列索引，跳过期号列和和值列
                    int adjustedCol = col;
                    if (numberGridView.isSumValue()) {
                        // The number column is shifted past the issue and sum columns into a grid
                        // column: with a sum column, number column 3 is grid column 5; without
                        // one, it is grid column 4.
                        adjustedCol = col + 2; // 跳过期号列和和值列
                    }else{
                        adjustedCol = col + 1;
                    }

                    // 获取网格单元格
                    GridLayerView.GridCell rect = numberGridView.getCellAt(row, adjustedCol);
                    // A cell that the grid cannot supply is skipped, and the next column is tried.
                    if (rect == null) continue;
                    
                    // 计算文字中心位置
                    float centerX = rect.getX() + rect.getWidth() / 2;
                    float cellHeight = rect.getHeight();
                    float y = rect.getY();
                    
                    // 设置文字大小为单元格宽高较小值的60%
                    float textSize = Math.min(rect.getWidth(), cellHeight) * 0.6f;
                    // The size taken from the style above is replaced by 60% of the cell's smaller
                    // side. A 60 × 80 cell draws at 36, so the style's textSize has no effect on
                    // numbers.
                    textPaint.setTextSize(textSize);
                    
                    // 使用更精确的居中计算
                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                    float textHeight = fm.bottom - fm.top;
                    float centerY = y + cellHeight / 2;
                    float baseline = centerY - (fm.bottom + fm.top) / 2;
                    
                    // 获取球形数据
                    String cellKey = row + ":" + col;
                    // Ball data is keyed by the number-column index, not the grid column, so ball
                    // keys stay the same whether or not a sum column is shown.
                    BallCellData ballData = ballCellsData.get(cellKey);

                    // 检查是否显示球形
                    if (style.canShowBall && ballData != null && ballData.isShowBall()) {
                        // 使用BallCellData中设置的球形颜色
                        int ballColor = ballData.getBallColor();
                        
                        // 如果球形数据中没有设置颜色，则使用默认颜色
                        if (ballColor == 0) {
                            // As with the sum column, a stored colour of 0 falls back to the
                            // column style's ball colour.
                            ballColor = style.ballColor;
                        }
                        
                        // 绘制球形背景
                        float ballRadius = Math.min(rect.getWidth(), cellHeight) * 0.4f; // 球形半径为单元格的40%
                        
                        // 绘制立体球体效果
                        drawSphere(canvas, centerX, centerY, ballRadius, ballColor, cellKey);
                        
                        // 根据球形颜色选择合适的文字颜色
                        if (ballData.isShowText()) {
                            // The sphere just drawn has a radius of 40% of the cell's smaller
                            // side, for example 24 in a 60 × 80 cell. Its text colour is picked
                            // for contrast against the final ball colour, not the column's text
                            // colour.
                            int textColor = getContrastTextColor(ballColor);
                            textPaint.setColor(textColor);

                            String displayText = ballData.getText();
                            if (displayText == null || displayText.isEmpty()) {
                                // Without stored text, the ball shows the row's own number
                                // converted by the current trend type, such as "大" for 7 under the
                                // big/small trend.
                                displayText = getTextByTrendType(number);
                            }

                            // 检查是否有文本需要显示
                            if (!displayText.isEmpty()) {
                                // 检查文本是否需要使用更小的字体
                                if (needSmallerFont(displayText)) {
                                    // Non-numeric text such as trend characters or dash-separated
                                    // values is shrunk to 75% of the cell-based size, and the
                                    // baseline is recomputed so it stays centred.
                                    textPaint.setTextSize(textSize * 0.75f); // 缩小字体到75%
                                    // 重新计算基线位置，确保文字居中
                                    fm = textPaint.getFontMetrics();
                                    baseline = centerY - (fm.bottom + fm.top) / 2;
                                }

                                // 绘制文字
                                canvas.drawText(displayText,centerX,baseline,textPaint);

                                // 更新号码文字信息
                                String numberTextKey = row + ":" + col;
                                NumberTextInfo numberTextInfo = numberTextInfoMap.get(numberTextKey);
                                // The box is recorded with the possibly shrunk size and the text
                                // actually drawn on the ball.
                                if (numberTextInfo != null) {
                                   float numberTextWidth = textPaint.measureText(displayText);
                                   float numberTextHeight = fm.bottom - fm.top;
                                   float numberTextX = centerX - numberTextWidth/2;
                                   float numberTextY = baseline + fm.top;

                                   numberTextInfo.setText(displayText);
                                   numberTextInfo.setTextSize(textPaint.getTextSize());
                                   numberTextInfo.setX(numberTextX);
                                   numberTextInfo.setY(numberTextY);
                                   numberTextInfo.setWidth(numberTextWidth);
                                   numberTextInfo.setHeight(numberTextHeight);
                                }
                            }
                        }
                    }else{
                        // −1 marks an empty number slot; nothing is drawn for it, and its cell can
                        // still receive a ball through a tap.
                        if (number != -1) {
                            // 没有球形背景，直接绘制文字
                            String numberToDraw = getTextByTrendType(number);
                            // 检查文本是否需要使用更小的字体
                            if (needSmallerFont(numberToDraw)) {
                                textPaint.setTextSize(textSize * 0.75f); // 缩小字体到75%
                                // 重新计算基线位置，确保文字居中
                                fm = textPaint.getFontMetrics();
                                baseline = centerY - (fm.bottom + fm.top) / 2;
                            }
                            if (col == 2) {
                                // Only column 2 feeds getNumberTextSize, and it stores the
                                // unshrunk 60% size. The value changes only when that column is
                                // drawn without a ball.
                                numberTextSize = textSize;
                            }
                            
                            // 绘制文字
                            canvas.drawText(numberToDraw, centerX, baseline, textPaint);
                            String numberTextKey = row + ":" + col;
                            NumberTextInfo numberTextInfo = numberTextInfoMap.get(numberTextKey);
                            if(numberTextInfo != null) {
                                float numberTextWidth = textPaint.measureText(numberToDraw);
                                float numberTextHeight = fm.bottom - fm.top;
                                float numberTextX = centerX -numberTextWidth/2;
                                float numberTextY =  baseline + fm.top;

                                numberTextInfo.setText(numberToDraw);
                                numberTextInfo.setTextSize(textPaint.getTextSize());
                                numberTextInfo.setX(numberTextX);
                                numberTextInfo.setY(numberTextY);
                                numberTextInfo.setWidth(numberTextWidth);
                                numberTextInfo.setHeight(numberTextHeight);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 测量视图尺寸
     * 
     * @param widthMeasureSpec 宽度测量规格
     * @param heightMeasureSpec 高度测量规格
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measurement comes first; when a measured grid is known, the overlay then
        // takes the grid's exact width and height so the two layers line up cell for cell.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // 如果已经获取到NumberGridView的引用，则使用其尺寸
        if (numberGridView == null) {
            // 尝试获取NumberGridView引用
            findNumberGridView();
        }
        
        // Until the grid has been measured, its height is 0 and the default measurement from super
        // is kept.
        if (numberGridView != null && numberGridView.getMeasuredHeight() > 0) {
            // 使用NumberGridView的尺寸
            int width = numberGridView.getMeasuredWidth();
            int height = numberGridView.getMeasuredHeight();
            setMeasuredDimension(width, height);
            Log.d(TAG, "TextOverlayView尺寸与NumberGridView一致 " + width + "x" + height);
        }
    }
    
    /**
     * 查找NumberGridView引用
     */
    private void findNumberGridView() {
        // 尝试从父容器中查找NumberGridView
        android.view.ViewParent parent = getParent();
        // Searches only a direct FrameLayout parent and takes the first GridLayerView child it
        // finds. Unlike setNumberGridView, this does not read the cell height or build the
        // text-box map.
        if (parent instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) parent;
            for (int i = 0; i < frameLayout.getChildCount(); i++) {
                android.view.View child = frameLayout.getChildAt(i);
                if (child instanceof GridLayerView) {
                    numberGridView = (GridLayerView) child;
                    break;
                }
            }
        }
    }

    /**
     * 处理触摸事件
     * 
     * @param event 触摸事件
     * @return 是否处理了事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-up event triggers a click, and it is consumed. Every other action
        // returns false and is left for other handlers.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 处理点击事件
            handleClick(event.getX(), event.getY());
            return true;
        }
        return false;
    }

    /**
     * 设置锁定状态
     * 
     * @param locked 是否锁定
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    /**
     * 检查行是否可点击
     * 
     * @param row 行索引
     * @return 是否可点击
     */
    private boolean isRowClickable(int row) {
        if (numberGridView == null) return false;

        GridLayerView.LotteryData[] data = numberGridView.getLotteryDataForDrawing();
        if (data == null) return false;

        // With 10 rows, rows 0–7 are clickable and rows 8 and 9 are not; indexes at or beyond the
        // row count return true.
        int rowCount = data.length;

        // 最后2行不可点击
        return row < rowCount - 2 || row >= rowCount;
    }

    /**
     * 处理点击事件
     * 
     * 根据点击位置添加或移除球形标记。
     * 
     * @param x X坐标
     * @param y Y坐标
     */
    public void handleClick(float x, float y) {
        // handleClick is public, so callers can forward a tap position directly. Without a grid,
        // coordinates cannot be turned into a cell, and the tap is dropped.
        if (numberGridView == null) {
            Log.e(TAG, "NumberGridView为空，无法处理点击");
            return;
        }

        // 获取点击位置对应的单元格
        GridLayerView.GridCell cell = numberGridView.getCellAt(x, y);
        if (cell != null) {
            // The grid reports its own row and column, in which column 0 is the issue column and,
            // when shown, column 1 is the sum column.
            int row = cell.getRow();
            int col = cell.getColumn();

            // 检查行是否可点击
            if (!isRowClickable(row)) {
                Log.d(TAG, "该行不可点击: " + row);
                return;
            }

            // 调整列索引
            int adjustedCol = col;
            // Grid columns are turned into overlay keys: number columns lose the issue and sum
            // offset (grid 5 with a sum column becomes 3). Then grid column 0 is forced to −1, and
            // grid column 1 is forced to −2 when there is a sum column.
            if (numberGridView.isSumValue()) {
                adjustedCol = col - 2; // 减2以移除期号列和和值列的宽度
            } else {
                adjustedCol = col - 1;
            }

            // 特殊处理期号列和和值列
            if (col == 0) {
                // 期号列
                adjustedCol = -1;
            } else if ( numberGridView.isSumValue()&& col == 1) {
                // 和值列
                adjustedCol = -2;
            }

            Log.d(TAG, "点击单元格 " + row + ", 原始列=" + col + ", 调整后列=" + adjustedCol);

            // 检查该列是否允许显示球形
            ColumnStyle style = columnStyles.getOrDefault(adjustedCol, new ColumnStyle());
            // A column whose style forbids balls ignores the tap; by default that is the issue
            // column.
            if (!style.canShowBall) {
                Log.d(TAG, "该列不允许显示球形 " + adjustedCol);
                return;
            }
            
            // In an empty row, a tap on a cell with no ball first adds an untexted ball and then
            // opens the selection dialog; every other tap toggles the ball on or off.
            String cellKey = row + ":" + adjustedCol;
            
            // 如果该行为空且单元格还没有球形，则显示球形和对话框
            if (isEmptyRow(row) && !ballCellsData.containsKey(cellKey)) {
                // 1. 先添加球形（无文本）
                addBallWithoutText(cellKey, style.ballColor);

                // 2. 弹出号码选择对话框
                if (adjustedCol == -2) {
                    // 和值列
                    showNumberSelectionDialog(cellKey, adjustedCol, style.ballColor);
                } else if (adjustedCol >= 0) {
                    // 普通号码列
                    showNumberSelectionDialog(cellKey, adjustedCol, style.ballColor);
                }
            } else {
                // 切换球形显示状态
                toggleBall(cellKey, style.ballColor);
            }
        }
    }

    /**
     * 切换指定单元格的球形显示状态
     * 
     * @param cellKey 单元格键值
     * @param ballColor 球形颜色
     */
    private void toggleBall(String cellKey, int ballColor) {
        // 如果对话框正在显示，不处理点击事件
        if (isDialogShowing) {
            // While the selection dialog is open, toggling is blocked so the ball waiting for its
            // number cannot be removed underneath the dialog.
            return;
        }
        
        UndoManager.BallOperationData operation;

        // Removal keeps the removed object in the operation so a later undo can restore its
        // colour, text and flags exactly; an added ball starts with both the ball and its text
        // shown.
        if (ballCellsData.containsKey(cellKey)) {
            // 获取要删除的球形数据
            BallCellData existingBallData = ballCellsData.remove(cellKey);
            Log.d(TAG, "移除球形: " + cellKey);

            // 创建撤销操作数据，包含完整的球形状态信息
            operation = new UndoManager.BallOperationData(cellKey, "REMOVE");
            operation.savedBallData = existingBallData; // 保存完整的球形数据
        } else {
            // 创建新的球形
            BallCellData ballData = new BallCellData(true, true);
            ballData.setBallColor(ballColor);
            ballCellsData.put(cellKey, ballData);
            Log.d(TAG, "添加球形: " + cellKey);

            // 创建撤销操作数据
            operation = new UndoManager.BallOperationData(cellKey, "ADD");
        }

        // 通知球形数据变化
        notifyBallsChanged(operation);

        // Toggling reports to the listener before the repaint; a tap on a cell with a ball always
        // removes it, whatever its text state.
        invalidate(); // 重新绘制
    }

    /**
     * 检查指定行是否为空
     * 
     * @param row 行索引
     * @return 是否为空行
     */
    private boolean isEmptyRow(int row) {
        // Without a grid, or for a row index past the data, the row counts as not empty, so
        // handleClick goes to toggling instead of opening the dialog.
        if (numberGridView == null) return false;

        // 获取该行的数据
        GridLayerView.LotteryData[] data = numberGridView.getLotteryDataForDrawing();
        if (data == null || row >= data.length) return false;

        GridLayerView.LotteryData rowData = data[row];
        // A null row, a missing or zero-length numbers array, or numbers that are all −1 all count
        // as empty.
        if (rowData == null) return true;

        // 检查该行是否有数字数据
        int[] numbers = rowData.getNumbers();
        if (numbers == null || numbers.length == 0) return true;

        // 检查是否所有数字都是空的（-1表示空）
        for (int number : numbers) {
            if (number != -1) return false;
        }

        return true;
    }

    /**
     * 显示号码选择对话框
     * 
     * @param cellKey 单元格键值
     * @param colIndex 列索引
     * @param ballColor 球形颜色
     */
    private void showNumberSelectionDialog(String cellKey, int colIndex, int ballColor) {
        // 如果对话框已经在显示，不再重复显示
        if (isDialogShowing) {
            return;
        }
        
        // The flag is raised before anything else so a second tap cannot open another dialog; it
        // is cleared again only by the dismiss listener.
        isDialogShowing = true;
        
        Context context = getContext();

        // 解析单元格位置信息
        String[] parts = cellKey.split(":");
        if (parts.length != 2) return;

        // Keys are "row:col" strings; only the row part is needed here, because the column comes
        // in as colIndex.
        int row = Integer.parseInt(parts[0]);

        // 计算球形的中心位置 - 使用绝对坐标而不是相对坐标
        float centerX = 0, centerY = 0;

        // 获取NumberGridView的引用来计算确切位置
        if (numberGridView != null) {
            // 获取表头高度和列宽数据
            float headerHeight = numberGridView.getHeaderHeight();
            // The row top is rebuilt as header height plus row × the stored cellHeight field, so
            // rows of uneven height would place the dialog off its cell.
            float issueColWidth =  numberGridView.getIssueColumnWidth();
            float sumColWidth = 0;
            if (numberGridView.isSumValue()) {
                sumColWidth = numberGridView.getSumColumnWidth();
            }

            // 计算行的位置
            float rowTop = headerHeight + row * cellHeight;

            // 根据列类型计算不同的X位置
            if (colIndex == -2) {
                // 和值列
                centerX = issueColWidth + sumColWidth / 2;
            } else {
                // 普通数字列
                int adjustedCol = colIndex;
                if (numberGridView.isSumValue()) {
                    // As in drawing, the number column is shifted past the issue and, when
                    // present, the sum column to find its grid cell.
                    adjustedCol = colIndex + 2;
                } else {
                    adjustedCol = colIndex + 1;
                }

                // 获取单元格矩形
                GridLayerView.GridCell cellRect = numberGridView.getCellAt(row, adjustedCol);
                // If the grid has no such cell, the x centre is computed by splitting the width
                // left after the issue and sum columns evenly among the grid's columns.
                if (cellRect != null) {
                    centerX = cellRect.getX() + cellRect.getWidth() / 2;
                } else {
                    // 如果无法获取单元格，则使用计算值
                    float numberWidth = (numberGridView.getWidth() - issueColWidth - sumColWidth) / numberGridView.getColumns();
                    centerX = issueColWidth + sumColWidth + colIndex * numberWidth + numberWidth / 2;
                }
            }

            // 计算Y位置 - 对话框应该显示在上方
            centerY = rowTop;

            // 获取NumberGridView在屏幕上的绝对位置
            int[] location = new int[2];
            // Both coordinates are converted from grid space to screen space by adding the grid's
            // on-screen position, because showAtLocation takes screen coordinates.
            numberGridView.getLocationOnScreen(location);

            // 转换为绝对屏幕坐标
            centerX += location[0];
            centerY += location[1];
        }

        // 获取彩票类型
        String lotteryType = getLotteryType();

        // 创建并显示号码选择对话框
        NumberSelectionDialog dialog = new NumberSelectionDialog(context, lotteryType, colIndex);
        dialog.setOnNumberSelectedListener(selectedNumber -> {
            // 更新球形内容为选中的号码
            if (numberGridView != null) {
                try {
                    // 更新BallCellData
                    BallCellData ballData = ballCellsData.getOrDefault(cellKey,new BallCellData(true, true));
                    ballData.setText(selectedNumber);
                    ballCellsData.put(cellKey, ballData);

                    // 确认文本，保存状态
                    confirmText(cellKey);
                    // confirmText reports ADD and CONFIRM_TEXT to the listener. The arrow is then
                    // removed, and the smart-pen statistics are shown if the pen calculator is
                    // enabled.
                    removeArrowPointer();
                    
                    // 显示智能画笔统计信息
                    showStatisticsForSelectedNumber(selectedNumber, colIndex, cellKey);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "解析单元格位置失败", e);
                }
            }
        });

        dialog.setOnDialogDismissListener(confirmed -> {
            // 如果未确认选择，则删除添加的球形
            if (!confirmed) {
                //删除球形
                ballCellsData.remove(cellKey);

                // A dismissed dialog without a confirmed choice takes back the untexted ball.
                // Because addBallWithoutText reported nothing, no undo entry is left behind.
                invalidate();

            }
            // 关闭对话框时移除箭头指示器
            removeArrowPointer();

            // Clearing the flag here, on every dismissal, re-enables taps, toggles and further
            // dialogs.
            isDialogShowing = false;
        });

        dialog.showAtLocation(centerX, centerY);
    }

    /**
     * 当视图被附加到窗口时调用
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // 延迟获取单元格高度
        post(() -> {
            // The posted task runs after the current layout pass, when the grid's cell height is
            // expected to be settled; without a grid the stored height stays as it was.
            if (numberGridView != null) {
                cellHeight = getCellHeightFromGridView();
                Log.d(TAG, "更新单元格高度 " + cellHeight);
            }
        });
        
        // 强制刷新文字颜色以适应当前主题
        refreshThemeColors();
        
        // 注册广播接收器
        registerArrowPositionReceiver();
        
        // 注册主题变化广播接收器
        registerThemeChangeReceiver();
    }

    /**
     * 当视图从窗口分离时调用
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // 取消注册广播接收器
        if (arrowPositionReceiver != null) {
            // Each receiver is unregistered and nulled, so the registration guards let the next
            // attach register fresh instances.
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(arrowPositionReceiver);
                arrowPositionReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "取消注册广播接收器失败 " + e.getMessage());
            }
        }
        
        // 取消注册主题变化广播接收器
        if (themeChangeReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(themeChangeReceiver);
                themeChangeReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "取消注册主题变化广播接收器失败 " + e.getMessage());
            }
        }
    }
    
    /**
     * 注册箭头位置广播接收器
     */
    private void registerArrowPositionReceiver() {
        // The null check stops a second attach from registering a duplicate receiver while one is
        // already active.
        if (arrowPositionReceiver == null) {
            arrowPositionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("update_arrow_position".equals(intent.getAction())) {
                        // Missing extras read as 0 or false, which places the arrow at the screen
                        // origin, below the dialog.
                        int arrowX = intent.getIntExtra("arrow_x", 0);
                        int arrowY = intent.getIntExtra("arrow_y", 0);
                        int dialogLeft = intent.getIntExtra("dialog_left", 0);
                        int dialogRight = intent.getIntExtra("dialog_right", 0);
                        int dialogTop = intent.getIntExtra("dialog_top", 0);
                        int dialogBottom = intent.getIntExtra("dialog_bottom", 0);
                        boolean isBelow = intent.getBooleanExtra("is_below", false);
                        
                        // 更新箭头位置
                        updateArrowPointer(arrowX, arrowY, dialogLeft, dialogRight, dialogTop, dialogBottom, isBelow);
                    }
                }
            };
            
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                arrowPositionReceiver, new IntentFilter("update_arrow_position"));
        }
    }
    
    /**
     * 注册主题变化广播接收器
     */
    private void registerThemeChangeReceiver() {
        if (themeChangeReceiver == null) {
            themeChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("theme_changed".equals(intent.getAction())) {
                        // 主题发生变化，刷新文字颜色
                        refreshThemeColors();
                        Log.d(TAG, "收到主题变化广播，已刷新颜色");
                    }
                }
            };
            
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                themeChangeReceiver, new IntentFilter("theme_changed"));
        }
    }
    
    /**
     * 更新箭头指示器位置
     */
    private void updateArrowPointer(int arrowX, int arrowY, int dialogLeft, int dialogRight, int dialogTop, int dialogBottom, boolean isBelow) {
        // 移除现有箭头
        removeArrowPointer();
        
        // 创建新箭头
        arrowPointerView = new ImageView(getContext());
        
        // 根据箭头在对话框中的位置选择不同的图片
        int arrowResId;
        // The drawable depends on where arrowX falls against the dialog's centre, with 100 pixels
        // of slack. For a dialog spanning 100–700, centre 400, x below 300 picks the left variant,
        // above 500 the right variant, and otherwise the centred one.
        if (!isBelow) {
            // 箭头在对话框下方
            int dialogCenterX = (dialogLeft + dialogRight) / 2;
            int thresholdDistance = 100; // 判断是否在中心的阈值
            
            if (arrowX < dialogCenterX - thresholdDistance) {
                // 箭头在对话框中心偏左
                arrowResId = R.drawable.dialog_arrow_pointer_left;
            } else if (arrowX > dialogCenterX + thresholdDistance) {
                // 箭头在对话框中心偏右
                arrowResId = R.drawable.dialog_arrow_pointer_right;
            } else {
                // 箭头在对话框中心
                arrowResId = R.drawable.dialog_arrow_pointer;
            }
        } else {
            // 箭头在对话框上方，使用向上的图片
            int dialogCenterX = (dialogLeft + dialogRight) / 2;
            int thresholdDistance = 100; // 判断是否在中心的阈值
            
            if (arrowX < dialogCenterX - thresholdDistance) {
                // 箭头在对话框中心偏左
                arrowResId = R.drawable.dialog_arrow_pointer_left_up;
            } else if (arrowX > dialogCenterX + thresholdDistance) {
                // 箭头在对话框中心偏右
                arrowResId = R.drawable.dialog_arrow_pointer_right_up;
            } else {
                // 箭头在对话框中心
                arrowResId = R.drawable.dialog_arrow_pointer_up;
            }
            
            // 对于上方的箭头，我们还需要将图片旋转180度
            arrowPointerView.setRotation(180);
        }
        
        // For the upward variants the view is also rotated by 180 degrees above, so the final
        // direction depends on both the image and the rotation.
        arrowPointerView.setImageResource(arrowResId);
        
        // 设置箭头参数 - 使用原始尺寸或适当调整
        int arrowWidth = (int)(24 * getContext().getResources().getDisplayMetrics().density);
        // The arrow is 24 × 12 dp, so at density 3 it is 72 × 36 pixels.
        int arrowHeight = (int)(12 * getContext().getResources().getDisplayMetrics().density);
        
        // The left margin keeps the whole arrow inside the dialog's width. With dialog edges 100
        // and 700 and a 72-pixel arrow, arrowX 120 clamps to 100, arrowX 690 clamps to 628, and
        // arrowX 400 gives 364. Vertically it is placed at the dialog's bottom edge or just above
        // its top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(arrowWidth, arrowHeight);
        
        // 调整箭头位置，使其尖端刚好指到对话框边缘
        if (!isBelow) {
            // 对话框在箭头上方，箭头指向下方
            // 确保箭头在对话框的合理范围内
            if (arrowX < dialogLeft + arrowWidth / 2) {
                // 箭头在对话框左侧
                params.leftMargin = dialogLeft;
            } else if (arrowX > dialogRight - arrowWidth / 2) {
                // 箭头在对话框右侧
                params.leftMargin = dialogRight - arrowWidth;
            } else {
                // 箭头在对话框中间
                params.leftMargin = arrowX - arrowWidth / 2;
            }
            // 允许箭头尖端精确指到对话框边缘
            params.topMargin = dialogBottom;
        } else {
            // 对话框在箭头下方，箭头指向上方
            // 确保箭头在对话框的合理范围内
            if (arrowX < dialogLeft + arrowWidth / 2) {
                // 箭头在对话框左侧
                params.leftMargin = dialogLeft;
            } else if (arrowX > dialogRight - arrowWidth / 2) {
                // 箭头在对话框右侧
                params.leftMargin = dialogRight - arrowWidth;
            } else {
                // 箭头在对话框中间
                params.leftMargin = arrowX - arrowWidth / 2;
            }
            // 箭头位于对话框顶部上方
            params.topMargin = dialogTop - arrowHeight;
        }
        
        arrowPointerView.setLayoutParams(params);
        
        // 将箭头添加到最顶层视图
        boolean added = false;
        // Walks up the parents looking for the activity content view, so the arrow is laid out
        // over the whole window rather than inside a scrolling container.
        ViewParent parent = getParent();
        while (parent instanceof ViewGroup) {
            if (((ViewGroup) parent).getId() == android.R.id.content) {
                // 找到了根视图，这应该是一个全屏视图
                ((ViewGroup) parent).addView(arrowPointerView);
                added = true;
                Log.d(TAG, "箭头已添加到根视图");
                break;
            }
            parent = parent.getParent();
        }

        // 如果没有找到android.R.id.content，尝试直接添加到当前视图的父容器
        if (!added && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(arrowPointerView);
            // If no content view is found among the ancestors, the direct parent is used, with the
            // same FrameLayout margins.
            added = true;
            Log.d(TAG, "箭头已添加到父视图");
        }
        
        if (!added) {
            Log.e(TAG, "无法找到合适的视图添加箭头");
        }
    }
    
    /**
     * 移除箭头指示器
     */
    private void removeArrowPointer() {
        // Removing an arrow that has no parent is harmless; the field is always nulled so the next
        // arrow starts fresh.
        if (arrowPointerView != null) {
            ViewGroup parent = (ViewGroup) arrowPointerView.getParent();
            if (parent != null) {
                parent.removeView(arrowPointerView);
            }
            arrowPointerView = null;
        }
    }

    /**
     * 获取当前彩票类型
     * 
     * @return 彩票类型标识
     */
    private String getLotteryType() {
        // 从Activity中获取彩票类型
        Context context = getContext();
        // The type comes from the hosting activity's launch intent; a non-Activity context, a
        // missing intent or a missing extra all give "pl5".
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = activity.getIntent();
            if (intent != null && intent.hasExtra("lottery_type")) {
                String originalType = intent.getStringExtra("lottery_type");
                // 规范化彩票类型
                return getNormalizedLotteryType(originalType);
            }
        }
        // 默认返回排列五
        return "pl5";
    }

    /**
     * 规范化彩票类型
     * 
     * @param originalType 原始类型标识
     * @return 规范化后的类型标识
     */
    private String getNormalizedLotteryType(String originalType) {
        if (originalType == null) return "pl5";
        
        // Lower-casing lets "SSQ" or "Kl8" match; Chinese names are unaffected by it. Any unknown
        // value, including an empty string, becomes "pl5".
        String type = originalType.toLowerCase();
        switch (type) {
            case "ssq":
            case "双色球":
                return "ssq";
            case "fc3d":
            case "福彩3d":
                return "fc3d";
            case "dlt":
            case "大乐透":
                return "dlt";
            case "qxc":
            case "七星彩":
                return "qxc";
            case "kl8":
            case "快乐8":
                return "kl8";
            default:
                return "pl5";
        }
    }

    /**
     * 添加球形但不添加文本
     * 
     * @param cellKey 单元格键值
     * @param ballColor 球形颜色
     */
    private void addBallWithoutText(String cellKey, int ballColor) {
        // 如果对话框正在显示，不处理点击事件
        if (isDialogShowing) {
            // The dialog guard keeps a ball from being added while a dialog is already waiting for
            // another cell.
            return;
        }
        
        // 创建球形数据，但不显示文本
        BallCellData cellData = new BallCellData(true, false);
        // The ball is stored with its text hidden and no operation is reported; confirmText later
        // reports it, so a cancelled dialog leaves nothing for undo.
        cellData.setBallColor(ballColor);
        
        // 存储球形数据
        ballCellsData.put(cellKey, cellData);
        
        invalidate(); // 重新绘制
    }

    /**
     * 确认文字输入并显示
     * 
     * @param cellKey 单元格键值
     */
    public void confirmText(String cellKey) {
        // 获取指定位置的球形数据，如果不存在则创建新的
        BallCellData cellData = ballCellsData.getOrDefault(cellKey, new BallCellData(true, false));
        
        // 设置为显示文本状态
        cellData.setShowText(true);
        
        // 存储球形数据
        ballCellsData.put(cellKey, cellData);
        
        // Two operations are reported for one confirmation, ADD then CONFIRM_TEXT. Undoing them in
        // reverse first hides the text and then removes the ball.
        UndoManager.BallOperationData addOperation = new UndoManager.BallOperationData(cellKey, "ADD");

        // 通知球形数据变化
        notifyBallsChanged(addOperation);

        // 创建确认文本的撤销操作
        UndoManager.BallOperationData confirmOperation = new UndoManager.BallOperationData(cellKey, "CONFIRM_TEXT");
        notifyBallsChanged(confirmOperation);

        invalidate(); // 重新绘制
    }
    
    /**
     * 使用指定数据执行撤销操作
     * @param operationData 要撤销的操作数据
     */
    public boolean undoWithData(Object operationData) {
        // 设置撤销标志，避免触发新的保存操作
        isUndoing = true;

        try {
            // An argument of any other type makes this cast throw ClassCastException, which
            // propagates to the caller; the finally block still clears the undo flag.
            UndoManager.BallOperationData ballOperationData = (UndoManager.BallOperationData) operationData;
            String cellKey = ballOperationData.cellKey;
            String operationType = ballOperationData.operationType;

            // 特殊处理清除操作
            if ("CLEAR".equals(operationType)) {
                // 清除操作的撤销应该由上层处理
                Log.d(TAG, "无法撤销清除操作，因为没有保存清除前的状态");
                // A CLEAR entry carries no prior state, so it is refused with false; the caller is
                // expected to restore cleared balls itself.
                return false;
            }

            if (cellKey == null || cellKey.isEmpty()) {
                Log.d(TAG, "无效的单元格 " + cellKey);
                return false;
            }

            // 解析操作类型并执行相应的撤销操作
            if ("ADD".equals(operationType)) {
                // 撤销添加球形操作 - 移除球形
                ballCellsData.remove(cellKey);
                // Undoing ADD removes the whole ball, including any text it received later.
                Log.d(TAG, "撤销添加球形: " + cellKey);
            } else if ("REMOVE".equals(operationType)) {
                // 撤销移除球形操作 - 恢复完整的球形状态
                if (ballOperationData.savedBallData != null) {
                    // 使用保存的完整球形数据恢复状态
                    ballCellsData.put(cellKey, ballOperationData.savedBallData);
                    // The saved object is put back as it is, so colour, text and both show flags
                    // return to their state at removal.
                    Log.d(TAG, "撤销移除球形并恢复完整状态 " + cellKey);
                } else {
                    // 没有保存的状态，创建默认球形
                    BallCellData cellData = new BallCellData(true, true);
                    // Without saved data, the restored ball has default colour 0, which drawing
                    // resolves to the column's ball colour, and its text shown.
                    ballCellsData.put(cellKey, cellData);
                    Log.d(TAG, "撤销移除球形（无保存状态）: " + cellKey);
                }
            } else if ("CONFIRM_TEXT".equals(operationType)) {
                // 撤销确认文字操作 - 隐藏文字但保留球形
                BallCellData cellData = ballCellsData.get(cellKey);
                // The ball and its stored text stay; only the text is hidden again, which brings
                // back the bare-sphere look before confirmation.
                if (cellData != null) {
                    cellData.setShowText(false);
                    Log.d(TAG, "撤销确认文字: " + cellKey);
                }
            } else {
                Log.d(TAG, "不支持的操作类型: " + operationType);
                return false;
            }

            // Each successful undo repaints; the unsupported and refused cases above return false
            // without repainting.
            invalidate(); // 重新绘制
            return true;
        } finally {
            // 无论撤销是否成功，都要恢复isUndoing标志
            isUndoing = false;
        }
    }

    /**
     * 设置单元格高度
     * 
     * @param height 高度值
     */
    public void setCellHeight(float height) {
        // This stored height is used only when placing the selection dialog and the arrow; drawing
        // uses each cell's own height from the grid.
        this.cellHeight = height;
        invalidate(); // 重新绘制
    }
    
    /**
     * 获取单元格高度
     * 
     * @return 单元格高度
     */
    private float getCellHeightFromGridView() {
        // 默认高度
        float height = 100f;
        
        // 尝试从GridView获取高度
        if (numberGridView != null) {
            // Any exception from the grid is logged and the fallback of 100 pixels is returned.
            try {
                // 直接调用GridView的getCellHeight方法
                height = numberGridView.getCellHeight();
            } catch (Exception e) {
                Log.e(TAG, "获取单元格高度失败", e);
            }
        }
        
        return height;
    }

    /**
     * 清空所有球形
     */
    public void clearAllBalls() {
        // 检查是否有球形存在
        if (ballCellsData.isEmpty()) {
            // With no balls, the method returns without setting the undo flag or repainting.
            return; // 如果没有球形，直接返回
        }
        
        // 设置撤销标志，防止触发新的球形删除操作
        isUndoing = true;
        
        // The map is cleared with no operation reported to the listener, so this clear adds
        // nothing to undo history.
        try {
            // 清空所有球形数据
            ballCellsData.clear();
            
            // 刷新视图以清除所有球形绘制
            invalidate();
        } finally {
            // 恢复撤销标志，确保即使发生异常也能恢复正常状态
            isUndoing = false;
        }
    }

    /**
     * 从JSON加载球形到画布
     * @param jsonData JSON数据
     */
    public void loadBallsFromJson(JSONObject jsonData) {
        // Replaces the whole ball map with the JSON shape that getBallsAsJson writes. The sections
        // are read in this order: column colours, ball cells (text hidden), confirmed cells (text
        // shown), texts, then per-ball colours. An exception outside the per-entry handlers stops
        // loading midway, and the map keeps whatever was loaded so far.
        try {
            // 清空现有球形
            ballCellsData.clear();
            
            // 加载颜色设置
            if (jsonData.has("colors")) {
                // "colors" maps column index strings such as "-2" or "3" to a ball colour; every
                // other column setting is kept.
                JSONObject colorsObj = jsonData.getJSONObject("colors");
                Iterator<String> keys = colorsObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // A non-integer key is logged and skipped, and the remaining columns still
                        // load.
                        int colIndex = Integer.parseInt(key);
                        int color = colorsObj.getInt(key);
                        
                        // 获取或创建列样式
                        ColumnStyle style = columnStyles.getOrDefault(colIndex, new ColumnStyle());
                        
                        // 更新球形颜色
                        ColumnStyle newStyle = new ColumnStyle(
                            style.textColor,
                            style.textSize,
                            style.isBold,
                            style.canShowBall,
                            color
                        );
                        columnStyles.put(colIndex, newStyle);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "解析列索引时出错: " + key, e);
                    }
                }
            }
            
            // 加载球形数据
            if (jsonData.has("cells")) {
                // "cells" maps a row string to an array of column strings; each pair becomes a
                // "row:col" ball with its text hidden.
                JSONObject cellsObj = jsonData.getJSONObject("cells");
                Iterator<String> rowKeys = cellsObj.keys();
                while (rowKeys.hasNext()) {
                    String rowKey = rowKeys.next();
                    try {
                        JSONArray cols = cellsObj.getJSONArray(rowKey);
                        
                        for (int i = 0; i < cols.length(); i++) {
                            String colKey = cols.getString(i);
                            String cellKey = rowKey + ":" + colKey;
                            
                            // 创建球形数据
                            BallCellData cellData = new BallCellData(true, false);
                            // Loaded balls have no position until they are drawn, so erasing
                            // cannot hit them before the first draw that shows them.
                            ballCellsData.put(cellKey, cellData);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析行数据时出错: " + rowKey, e);
                    }
                }
            }
            
            // 加载已确认的文字
            if (jsonData.has("confirmedText")) {
                JSONObject confirmedText = jsonData.getJSONObject("confirmedText");
                Iterator<String> rowKeys = confirmedText.keys();
                while (rowKeys.hasNext()) {
                    String rowKey = rowKeys.next();
                    try {
                        JSONArray cols = confirmedText.getJSONArray(rowKey);
                        
                        for (int i = 0; i < cols.length(); i++) {
                            String colKey = cols.getString(i);
                            String cellKey = rowKey + ":" + colKey;
                            
                            // 更新球形数据，设置显示文字
                            BallCellData cellData = ballCellsData.getOrDefault(cellKey, new BallCellData(true, false));
                            // Confirmed cells get their text switched on. A confirmed cell missing
                            // from "cells" is still created here, with its ball shown.
                            cellData.setShowText(true);
                            ballCellsData.put(cellKey, cellData);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析确认文字数据时出错 " + rowKey, e);
                    }
                }
            }
            
            // 加载文本内容
            if (jsonData.has("texts")) {
                JSONObject textsObj = jsonData.getJSONObject("texts");
                Iterator<String> textKeys = textsObj.keys();
                while (textKeys.hasNext()) {
                    String cellKey = textKeys.next();
                    try {
                        String text = textsObj.getString(cellKey);
                        
                        // 更新球形数据，设置文本内容
                        BallCellData cellData = ballCellsData.getOrDefault(cellKey, new BallCellData(true, true));
                        // Texts are keyed by the full "row:col" string. A text for a cell not
                        // listed earlier creates a ball with its text already shown.
                        cellData.setText(text);
                        ballCellsData.put(cellKey, cellData);
                    } catch (Exception e) {
                        Log.e(TAG, "解析文本内容时出错 " + cellKey, e);
                    }
                }
            }
            
            // 加载球形颜色
            if (jsonData.has("ballColors")) {
                JSONObject ballColorsObj = jsonData.getJSONObject("ballColors");
                Iterator<String> cellKeys = ballColorsObj.keys();
                while (cellKeys.hasNext()) {
                    String cellKey = cellKeys.next();
                    try {
                        // Per-ball colours are keyed like texts, and an unknown key likewise
                        // creates a shown ball with text.
                        int color = ballColorsObj.getInt(cellKey);
                        
                        // 更新球形数据，设置球形颜色
                        BallCellData cellData = ballCellsData.getOrDefault(cellKey, new BallCellData(true, true));
                        cellData.setBallColor(color);
                        ballCellsData.put(cellKey, cellData);
                    } catch (Exception e) {
                        Log.e(TAG, "解析球形颜色时出错 " + cellKey, e);
                    }
                }
            }
            
            // 刷新视图以显示加载的球形
            invalidate();
            // The logged count includes any balls created by the later sections for keys that were
            // missing from "cells".
            Log.d(TAG, "已从JSON加载球形数据，共 " + ballCellsData.size() + " 个球");
            
        } catch (Exception e) {
            Log.e(TAG, "从JSON加载球形数据时出错", e);
        }

    }


    /**
     * 将当前球形数据转换为JSON格式
     * @return JSONObject 包含所有球形数据和颜色设置
     */
    public JSONObject getBallsAsJson() {
        // If building the JSON fails partway, the partly filled object is still returned after the
        // error is logged.
        JSONObject result = new JSONObject();

        try {
            // 保存颜色设置
            JSONObject colorsObj = new JSONObject();
            for (Map.Entry<Integer, ColumnStyle> entry : columnStyles.entrySet()) {
                // Ball colours for every styled column are saved, including columns that cannot
                // show balls, so loading restores the whole colour table.
                colorsObj.put(String.valueOf(entry.getKey()), entry.getValue().ballColor);
            }
            result.put("colors", colorsObj);
            
            // 保存数字球形数据
            JSONObject cellsObj = new JSONObject();
            JSONObject confirmedTextObj = new JSONObject();
            JSONObject textsObj = new JSONObject(); // 保存文本内容
            JSONObject ballColorsObj = new JSONObject(); // 保存球形颜色
            
            for (Map.Entry<String, BallCellData> entry : ballCellsData.entrySet()) {
                String cellKey = entry.getKey();
                BallCellData cellData = entry.getValue();
                
                // Only shown balls are saved; a ball whose show flag is off is dropped from the
                // JSON.
                if (cellData.isShowBall()) {
                    // Keys that do not split into exactly two parts, such as "3:-1_date", are
                    // skipped.
                    String[] parts = cellKey.split(":");
                    if (parts.length == 2) {
                        String rowIndex = parts[0];
                        String colIndex = parts[1];
                        
                        // 添加到cells对象
                        if (!cellsObj.has(rowIndex)) {
                            cellsObj.put(rowIndex, new JSONArray());
                        }
                        // Column indexes are saved as strings within each row's array, which
                        // matches how loadBallsFromJson reads them back with getString.
                        cellsObj.getJSONArray(rowIndex).put(colIndex);
                        
                        // 如果有确认文字，添加到confirmedText对象
                        if (cellData.isShowText()) {
                            if (!confirmedTextObj.has(rowIndex)) {
                                confirmedTextObj.put(rowIndex, new JSONArray());
                            }
                            confirmedTextObj.getJSONArray(rowIndex).put(colIndex);
                        }
                        
                        // 如果有文本内容，保存文本
                        if (cellData.getText() != null && !cellData.getText().isEmpty()) {
                            // Empty text is not saved; after loading, such a ball falls back to
                            // showing its row's number or sum.
                            textsObj.put(cellKey, cellData.getText());
                        }
                        
                        // 如果球形颜色不等于0，则保存球形颜色
                        if (cellData.getBallColor() != 0) {
                            // A colour of 0 means none was chosen; omitting it lets the column
                            // default apply again after loading.
                            ballColorsObj.put(cellKey, cellData.getBallColor());
                        }
                    }
                }
            }
            
            result.put("cells", cellsObj);
            result.put("confirmedText", confirmedTextObj);
            result.put("texts", textsObj); // 添加文本内容
            result.put("ballColors", ballColorsObj); // 添加球形颜色
            
        } catch (Exception e) {
            Log.e(TAG, "将球形数据转换为JSON时出错", e);
        }
        
        return result;
    }

    /**
     * 获取球形数据映射
     * 
     * @return Map<String, BallCellData> 包含所有球形数据的映射表
     */
    public Map<String, BallCellData> getBallCellsData() {
        // The live map is returned, so changes made by callers appear on the next redraw and in
        // getBallsAsJson.
        return ballCellsData;
    }
    
    /**
     * 检查指定坐标点是否落在彩票号码文字或背景球形上
     * 
     * @param x 触摸点X坐标
     * @param y 触摸点Y坐标
     * @return 如果落在号码文字或球形上，返回格式为 "row:col" 的字符串；否则返回 null
     */
    public String isPointInNumberText(float x, float y) {
        // 如果没有网格视图，无法计算
        if (numberGridView == null) {
            // Returns a "row:col" key in overlay column numbering when the point lies in a number
            // cell's central circle and that cell either has a ball or shows integer text;
            // otherwise null.
            return null;
        }
        
        // 获取点击位置的单元格
        int[] cellPos = numberGridView.getCellAtPoint(x, y);
        if (cellPos == null || cellPos.length != 2) {
            return null;
        }
        
        int row = cellPos[0];
        int col = cellPos[1];
        
        // 如果点击的是前两列，则不检查文字
        if (col <= 1) {
            // Grid columns 0 and 1 are always excluded, even when the grid has no sum column and
            // column 1 holds numbers.
            return null;
        }
        
        // 获取单元格矩形
        GridLayerView.GridCell cell = numberGridView.getCellAt(row,col);
        if (cell == null) {
            return null;
        }
        
        // 计算文字位置
        float cellWidth = cell.getWidth();
        float cellHeight = cell.getHeight();
        float centerX = cell.getX() + cellWidth / 2;
        // The hit circle is centred in the cell with a radius of 30% of its smaller side; a 60 ×
        // 80 cell gives radius 18, smaller than the drawn ball's 24.
        float centerY = cell.getY() + cellHeight / 2;
        
        // 计算点击判定半径
        float ballRadius = Math.min(cellWidth, cellHeight) * 0.3f;
        
        // 计算点击点与单元格中心的距离
        float distance = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
        
        // 如果距离小于等于判定半径，说明点击到了球形区域
        if (distance <= ballRadius) {
            // 调整列索引以考虑和值列的额外宽度
            int adjustedCol = col;
            // Same grid-to-overlay column shift as in handleClick, so the returned key matches
            // ballCellsData keys.
            if (numberGridView.isSumValue()) {
                adjustedCol = col - 2; // 减2以移除期号列和和值列的宽度
            } else {
                adjustedCol = col - 1;
            }
            
            // 检查是否有对应的球形
            String cellKey = row + ":" + adjustedCol;
            // An existing ball wins, whatever the cell's text.
            if (ballCellsData.containsKey(cellKey)) {
                return cellKey;
            }
            
            // 检查该单元格是否有数字
            String cellText = numberGridView.getCellText(row, col);
            if (cellText != null && !cellText.isEmpty()) {
                // 尝试解析为数字
                try {
                    // The parse result is discarded; parsing only checks that the grid's text is
                    // an integer, so trend labels such as "大" return null.
                    Integer.parseInt(cellText);
                    return cellKey;
                } catch (NumberFormatException e) {
                    // 不是数字，忽略
                }
            }
        }
        
        return null;
    }


    /**
     * 设置趋势图类型
     * @param trendType 趋势类型
     */
    public void setTrendType(int trendType) {
        // Setting the same type again does nothing; a change repaints, and numbers without stored
        // text are converted on the next draw.
        if (this.currentTrendType != trendType) {
            this.currentTrendType = trendType;
            invalidate(); // 触发重绘
        }
    }

    /**
     * 获取当前趋势图类型
     * @return 当前趋势类型
     */
    public int getCurrentTrendType() {
        return currentTrendType;
    }

    /**
     * 根据趋势图类型转换数字显示内容
     * @param number 原始数字
     * @return 根据趋势图类型转换后的字符串
     */
    private String getTextByTrendType(int number) {
        // With number 7: big/small gives "大" (5 and up), odd/even gives "单", prime/composite gives
        // "质", and the default prints "7". With number 4: "小", "双", "合".
        switch (currentTrendType) {
            case TREND_TYPE_BIG_SMALL: // 大小趋势
                return number >= 5 ? "大" : "小";
            case TREND_TYPE_ODD_EVEN: // 奇偶趋势
                // Java's remainder of a negative odd number is −1, not 1, so negative inputs
                // always come out as "双".
                return number % 2 == 1 ? "单" : "双";
            case TREND_TYPE_PRIME_COMPOSITE: // 质合趋势
                return isPrime(number) ? "质" : "合";
            case TREND_TYPE_NUMBER: // 原始数字显示
            default:
                return String.valueOf(number);
        }
    }

    /**
     * 判断是否为质数，0不是质数，1是质数
     * @param n 要判断的数字
     * @return 是否为质数
     */
    private boolean isPrime(int n) {
        // 0不是质数
        if (n == 0) {
            return false;
        }
        
        // 1视为质数
        if (n == 1) {
            return true;
        }
        
        // 2是质数
        if (n == 2) {
            return true;
        }
        
        // 偶数都不是质数
        if (n % 2 == 0) {
            // Even numbers other than 2 are composite, so the loop below only tries odd divisors.
            // For 9, i = 3 divides it and the result is false; for 7 the loop stops at i = 3
            // because 9 > 7.
            return false;
        }
        
        // 只需要检查到sqrt(n)
        for (int i = 3; i * i <= n; i += 2) {
            if (n % i == 0) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 刷新所有文字颜色以适应当前主题
     */
    public void refreshThemeColors() {
        // 使用当前主题的主色
        int primaryColor = ThemeManager.getPrimaryColor(getContext());
        // Both theme colours are read here only for the log line; the colours actually applied
        // come from setDefaultColumnStyles.
        int textColor = ThemeManager.getTextColor(getContext());

        // 保存原始球形颜色设置
        Map<Integer, Integer> originalBallColors = new HashMap<>();
        // Ball colours are copied out first because setDefaultColumnStyles rebuilds the styles
        // with ball colours equal to their text colours.
        for (Map.Entry<Integer, ColumnStyle> entry : columnStyles.entrySet()) {
            originalBallColors.put(entry.getKey(), entry.getValue().ballColor);
        }

        // 重新应用默认样式（这会重置所有样式属性）
        setDefaultColumnStyles();

        // 恢复原始球形颜色
        for (Map.Entry<Integer, Integer> entry : originalBallColors.entrySet()) {
            // Each column is rebuilt with its new text style and its earlier ball colour, so a
            // theme switch recolours text but keeps colours the user picked. Columns outside the
            // defaults keep their whole old style.
            ColumnStyle currentStyle = columnStyles.get(entry.getKey());
            if (currentStyle != null) {
                ColumnStyle newStyle = new ColumnStyle(
                    currentStyle.textColor,
                    currentStyle.textSize,
                    currentStyle.isBold,
                    currentStyle.canShowBall,
                    entry.getValue());
                columnStyles.put(entry.getKey(), newStyle);
            }
        }

        // 触发重绘
        invalidate();

        Log.d(TAG, "已刷新主题颜色 primaryColor=" + primaryColor + ", textColor=" + textColor + ", 保留球形颜色不变");
    }
    
    /**
     * 更新主题，刷新文字颜色
     */
    public void updateTheme() {
        // Same as refreshThemeColors; the theme-change receiver calls refreshThemeColors directly.
        refreshThemeColors();
    }

    /**
     * 列样式类 - 存储每个列的样式信息
     */
    public static class ColumnStyle {
        /** 文字颜色 */
        public int textColor;
        /** 文字大小 */
        public float textSize;
        /** 是否粗体 */
        public boolean isBold;
        /** 是否可以显示球形 */
        public boolean canShowBall;
        /** 球形颜色 */
        public int ballColor;

        /** 字体加粗宽度 */
        public float fontWidth ;

        /**
         * 默认构造函数
         */
        public ColumnStyle() {
            // Default style for a column with no stored entry: black 36-size text, balls allowed,
            // and a preset pen colour for the ball.
            this.textColor = Color.BLACK;
            this.textSize = 36f;
            this.isBold = false;
            this.canShowBall = true;
            this.ballColor = PenManager.PREDEFINED_COLORS[1];
            this.fontWidth = 0.05f;
        }
        
        /**
         * 构造函数
         * 
         * @param textColor 文字颜色
         * @param textSize 文字大小
         * @param isBold 是否粗体
         * @param canShowBall 是否可显示球形
         */
        public ColumnStyle(int textColor, float textSize, boolean isBold, boolean canShowBall) {
            this.textColor = textColor;
            this.textSize = textSize;
            this.isBold = isBold;
            this.canShowBall = canShowBall;
            // Because the ball colour copies the text colour here, a style built with this
            // constructor draws balls the same colour as its text.
            this.ballColor = textColor; // 默认球形颜色与文字颜色相同
            this.fontWidth = 0.05f; // 默认粗细值
        }
        /**
         * 构造函数
         * 
         * @param textColor 文字颜色
         * @param textSize 文字大小
         * @param isBold 是否粗体
         * @param canShowBall 是否可显示球形
         * @param ballColor 球形颜色
         */
        public ColumnStyle(int textColor, float textSize, boolean isBold, boolean canShowBall, int ballColor) {
            this.textColor = textColor;
            this.textSize = textSize;
            this.isBold = isBold;
            this.canShowBall = canShowBall;
            // fontWidth is not a parameter; every constructor sets it to 0.05, and it becomes the
            // stroke width of number text.
            this.ballColor = ballColor;
            this.fontWidth = 0.05f; // 默认粗细值
        }
    }

    /**
     * 根据文本内容判断是否需要使用更小的字体
     * 
     * @param text 要显示的文本
     * @return 是否需要使用更小的字体
     */
    private boolean needSmallerFont(String text) {
        // The whole string must consist of digits, so "12" keeps full size while "1 2" falls
        // through to the checks below.
        if (text.matches("\\d+")) {
            return false; // 纯数字不需要缩小
        }
        
        // 2. 包含/\-等特殊字符，需要缩小
        if (text.contains("/") || text.contains("\\") || text.contains("-")) {
            // Any slash, backslash or hyphen shrinks the text; for example "03-05" is drawn
            // smaller.
            return true;
        }
        
        // 3、包含中文字符
        if (text.matches(".*[\\u4e00-\\u9fa5].*")) {
            // The range covers the common CJK ideographs, so trend labels such as "大" or "单" are
            // shrunk. Latin text such as "ab" keeps full size.
            return true;
        }
        // 默认不缩小
        return false;
    }
    
    /**
     * 设置需要绘制的行范围
     * 
     * @param startRow 起始行
     * @param endRow 结束行
     */
    public void setDrawRow(int startRow, int endRow) {
        // Sets the range without repainting; onPosDraw or another invalidate must follow, and
        // drawLotteryNumbers still moves startRow two rows earlier.
        this.startRow = startRow;
        this.endRow = endRow;

    }

    /**
     * 获取号码文字大小
     */
    public float getNumberTextSize() {
        // This is 0 until column 2 has been drawn without a ball.
        return numberTextSize;
    }

    /**
     * 根据日期字符串获取星期几
     * @param dateStr 日期字符串，支持格式：yyyy-MM-dd 或 yyyy/MM/dd
     * @return 星期几的中文表示：一、二、三、四、五、六、日
     */
    private String getDayOfWeek(String dateStr) {
        // Null or empty input returns an empty string, and so does any parse failure, so callers
        // only need to check for empty.
        if (dateStr == null || dateStr.isEmpty()) {
            return "";
        }

        try {
            SimpleDateFormat sdf;
            // The separator picks the pattern; a string containing neither '-' nor '/' gives no
            // weekday.
            if (dateStr.contains("-")) {
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            } else if (dateStr.contains("/")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
            } else {
                return "";
            }

            // Parsing is lenient by default, so an out-of-range day rolls into the next month
            // instead of failing.
            Date date = sdf.parse(dateStr);
            if (date == null) {
                return "";
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Calendar.DAY_OF_WEEK: 1=周日, 2=周一, ..., 7=周六
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String[] weekDays = {"日", "一", "二", "三", "四", "五", "六"};
            // Calendar numbers days from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
            // the array: Sunday gives "日" and Monday gives "一".
            return weekDays[dayOfWeek - 1];
        } catch (Exception e) {
            Log.e(TAG, "获取星期几失败", e);
            return "";
        }
    }
    /**
     * 在指定位置显示箭头指示器
     * 
     * @param context 上下文
     * @param x 箭头X坐标
     * @param y 箭头Y坐标
     */
    private void showArrowPointer(Context context, float x, float y) {
        // Any failure while building or attaching the arrow is caught and logged, so it never
        // interrupts the caller.
        try {
            // 移除可能存在的旧箭头
            removeArrowPointer();
            
            // 获取屏幕尺寸
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            // The screen width decides the edge cases; on a 1080-pixel screen, x above 918 is near
            // the right and x below 162 is near the left.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            
            // 检查是否靠近屏幕右边
            boolean isNearRight = x > screenWidth * 0.85f;
            // 检查是否靠近屏幕左边
            boolean isNearLeft = x < screenWidth * 0.15f;
            
            // 创建箭头指示器
            arrowPointerView = new ImageView(context);
            arrowPointerView.setImageResource(R.drawable.dialog_arrow_pointer);
            
            // 根据屏幕密度调整箭头尺寸
            int arrowSize = (int)(24 * context.getResources().getDisplayMetrics().density);
            int arrowHeight = (int)(12 * context.getResources().getDisplayMetrics().density);
            
            // 设置箭头参数
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                arrowSize, arrowHeight);
            
            // 根据屏幕边缘位置调整箭头位置
            if (isNearRight) {
                // 靠近右边，箭头尖端对准x坐标
                params.leftMargin = (int)(x - arrowSize);
            } else if (isNearLeft) {
                // 靠近左边，箭头尖端对准x坐标
                params.leftMargin = (int)(x);
            } else {
                // 正常情况，箭头尖端居中对准x坐标
                params.leftMargin = (int)(x - arrowSize / 2);
            }
            
            float density = context.getResources().getDisplayMetrics().density;

            
            // 将箭头指示器放置在格子上方
            params.topMargin = (int)(y - cellHeight - arrowHeight / 2f);
            
            // The arrow sits one stored cellHeight plus half its own height above y; the left
            // margin puts the tip at x (right edge near the right, left edge near the left, centre
            // otherwise).
            arrowPointerView.setLayoutParams(params);
            
            // 在靠近边缘时旋转箭头，使其更明显指向格子
            if (isNearRight) {
                // Near an edge the arrow is tilted 20 degrees toward the cell; otherwise it stays
                // upright.
                arrowPointerView.setRotation(-20);
            } else if (isNearLeft) {
                arrowPointerView.setRotation(20);
            }
            
            // 将箭头指示器添加到根视图
            boolean added = false;
            
            // 首先尝试将箭头指示器添加到根视图
            android.view.ViewParent parent = getParent();
            // Same placement rule as updateArrowPointer: the activity content view if it is an
            // ancestor, otherwise the direct parent.
            while (parent instanceof ViewGroup) {
                if (((ViewGroup) parent).getId() == android.R.id.content) {
                    ((ViewGroup) parent).addView(arrowPointerView);
                    added = true;
                    Log.d(TAG, "箭头已添加到根视图");
                    break;
                }
                parent = parent.getParent();
            }
            
            // 如果没有找到android.R.id.content，尝试直接添加到当前视图的父容器
            if (!added && getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).addView(arrowPointerView);
                added = true;
                Log.d(TAG, "箭头已添加到父视图");
            }
            
            if (!added) {
                Log.e(TAG, "无法找到合适的视图添加箭头");
            }
        } catch (Exception e) {
            Log.e(TAG, "显示箭头指示器时出错: " + e.getMessage());
        }
    }

    /**
     * 获取指定单元格的球形数据
     * 
     * @param cellKey 单元格键值，格式为 "row:col"
     * @return 球形数据，如果不存在则返回null
     */
    public BallCellData getBallCellData(String cellKey) {
        // Returns null when the cell has no ball.
        return ballCellsData.get(cellKey);
    }

    /**
     * 根据触摸点查找对应的文字信息
     * @param x 触摸点X坐标
     * @param y 触摸点Y坐标
     * @return 对应的NumberTextInfo，如果未找到则返回null
     */
    public NumberTextInfo findTextInfoByPoint(float x, float y) {
        // 遍历所有文字信息，查找包含触摸点的文字
        for (NumberTextInfo textInfo : numberTextInfoMap.values()) {
            // The map's iteration order is undefined, so when boxes overlap, for example an issue
            // and its date, which box is returned is not fixed. Boxes of rows scrolled out of view
            // keep their last drawn position.
            if (textInfo.contains(x, y)) {
                return textInfo;
            }
        }
        return null;
    }
    /**
     * 获取所有文字信息
     * @return 文字信息Map，键为"row:col"格式，值为NumberTextInfo
     */
    public Map<String, NumberTextInfo> getNumberTextInfoMap() {
        // The live map is returned; entries are updated in place on every draw.
        return numberTextInfoMap;
    }

    /**
     * 设置智能画笔计算器
     * 
     * @param smartPenCalculator 智能画笔计算器实例
     */
    public void setSmartPenCalculator(SmartPenCalculator smartPenCalculator) {
        // Statistics are shown after a dialog selection only while this is set and reports itself
        // enabled.
        this.smartPenCalculator = smartPenCalculator;
    }

    /**
     * 显示选中数字的统计信息
     * 
     * @param selectedNumber 选中的数字
     * @param columnIndex 列索引
     * @param cellKey 单元格键值
     */
    private void showStatisticsForSelectedNumber(String selectedNumber, int columnIndex, String cellKey) {
        if (smartPenCalculator == null || !smartPenCalculator.isEnabled()) {
            return; // 智能画笔未启用，不显示统计信息
        }

        try {
            // 解析选中的数字
            int number = Integer.parseInt(selectedNumber);
            
            // 检查数字是否在有效范围内 (0-36)
            if (number < 0 || number > 36) {
                // Only whole numbers from 0 to 36 are forwarded; text such as "大" fails parseInt
                // and is logged by the catch below.
                return; // 超出范围不处理
            }

            // 解析单元格位置信息
            String[] parts = cellKey.split(":");
            if (parts.length != 2) {
                return;
            }

            // A malformed key returns early above; a non-numeric row part throws here and is
            // caught by the same handler.
            int row = Integer.parseInt(parts[0]);
            
            // 计算统计信息显示位置（在单元格上方）
            float displayX = 0;
            float displayY = 0;
            
            if (numberGridView != null) {
                // 获取单元格位置
                int adjustedCol = columnIndex;
                if (numberGridView.isSumValue()) {
                    adjustedCol = columnIndex + 2;
                } else {
                    adjustedCol = columnIndex + 1;
                }
                
                GridLayerView.GridCell cellRect = numberGridView.getCellAt(row, adjustedCol);
                if (cellRect != null) {
                    // The statistics are anchored at the cell centre in overlay coordinates, then
                    // moved 50 pixels up when passed on.
                    displayX = cellRect.getX() + cellRect.getWidth() / 2;
                    displayY = cellRect.getY() + cellRect.getHeight() / 2;
                } else {
                    // 如果无法获取单元格，使用默认位置
                    displayX = 100;
                    // If no cell is found the anchor is (100, 100); without a grid it stays (0,
                    // 0).
                    displayY = 100;
                }
            }

            // 通知智能画笔计算器显示新位置的统计信息
            smartPenCalculator.showNumberStatistics(number, columnIndex, displayX, displayY - 50);
            
        } catch (NumberFormatException e) {
            Log.e(TAG, "解析选择的数字失败: " + selectedNumber, e);
        }
    }

    /**
     * 擦除指定区域内的球形和文字
     * 
     * @param touchX 触摸点X坐标
     * @param touchY 触摸点Y坐标
     * @param eraseWidth 擦除宽度
     */
    public void eraseBallsAndTextsInArea(float touchX, float touchY, float eraseWidth) {
        // 遍历所有球形数据，检查是否在擦除区域内
        boolean hasErased = false;
        
        // 使用迭代器，以便遍历时安全移除
        Iterator<Map.Entry<String, BallCellData>> iterator = ballCellsData.entrySet().iterator();
        
        // Every shown ball whose drawn circle comes within eraseWidth of the touch point is
        // removed. For example, a ball at (100, 100) with radius 20 is erased by a touch at (130,
        // 100) with width 15, because 30 ≤ 35.
        while (iterator.hasNext()) {
            Map.Entry<String, BallCellData> entry = iterator.next();
            BallCellData ballData = entry.getValue();
            
            // Hidden balls are skipped and kept.
            if (!ballData.isShowBall()) {
                continue; // 跳过未显示的球形
            }
            
            // 获取球形中心坐标和半径
            float centerX = ballData.getCenterX();
            float centerY = ballData.getCenterY();
            // These are the values drawSphere last stored; a ball not drawn since it was created
            // or loaded is tested with whatever position its data holds.
            float radius = ballData.getRadius();
            
            // 计算球形中心到触摸点的距离
            float distance = (float) Math.sqrt(
                Math.pow(centerX - touchX, 2) + 
                Math.pow(centerY - touchY, 2)
            );
            
            // 如果球形与擦除区域有交集，则擦除球形和文字
            if (distance <= radius + eraseWidth) {
                // 创建移除操作数据
                UndoManager.BallOperationData operation = new UndoManager.BallOperationData(
                    entry.getKey(), 
                    "REMOVE"
                );
                
                // 保存完整的球形数据以支持撤销
                operation.savedBallData = ballData.clone();
                
                // 通知球形数据变化
                notifyBallsChanged(operation);
                
                // 从集合中移除
                iterator.remove();
                // A clone of the ball was reported before it was removed through the iterator,
                // which avoids a ConcurrentModificationException. The report is suppressed while
                // an undo or removal flag is set.
                hasErased = true;
            }
        }
        
        // 如果有擦除操作，重绘视图
        if (hasErased) {
            // A single repaint covers all erased balls, and there is none when nothing was in
            // range.
            invalidate();
        }
    }
}
