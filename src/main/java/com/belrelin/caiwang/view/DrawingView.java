/*
 * Provides a transparent drawing layer over a lottery grid that turns finger gestures into stored
 * strokes and shapes, and redraws them all on every onDraw pass. A touch runs through
 * handleTouchStart, handleTouchMove and handleTouchEnd, which build currentPath and its mirror
 * list currentPoints; on lift the pair is copied into a PathInfo and appended to paths, whose
 * order is both draw order and undo order. The same point lists feed JSON save and load, the flat
 * point export and the addPath overloads. While a line-type stroke that began on a ball cell
 * crosses other cells, a 200 ms Handler timer toggles balls on the number layer, and eraser moves
 * also erase balls and texts on the number and text layers.
 */
package com.belrelin.caiwang.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.NumberTextInfo;
import com.belrelin.caiwang.model.UndoManager;
import com.belrelin.caiwang.utils.HandwritingRecognizer;
import com.belrelin.caiwang.utils.SmartPenCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives row-range and redraw callbacks from the custom nested scroll view; the number, text and
 * grid layer views it works with must be injected through the setters before touches need them.
 */
public class DrawingView extends View implements CustomNestedScrollView.ScrollListener {
    private static final String TAG = "DrawingView";

    // 绘制模式常量
    public static final int MODE_FREE = 0;
    public static final int MODE_SMART = 1;  // 智能笔模式
    public static final int MODE_LINE = 2;
    public static final int MODE_CURVE = 3;
    public static final int MODE_ERASE = 4;
    public static final int MODE_CIRCLE = 5;
    public static final int MODE_RECTANGLE = 6;
    public static final int MODE_EDGE_LINE = 7;
    /**
     * Mode values are compared only by equality in onDraw, the touch handlers and setDrawMode, so
     * any other int behaves as a mode with no shape of its own.
     */
    public static final int MODE_DASHED_LINE = 8;

    /**
     * Touch-down position; line, dashed, edge, circle and rectangle modes rebuild their whole
     * shape from this point on every move, and getPathPoints falls back to it.
     */
    private float startX;
    private float startY;
    /**
     * Starts true; only while locked does onTouchEvent consume touches, so setting it false lets
     * every touch fall through to views behind or to the parent.
     */
    private boolean isLocked = true;
    /**
     * Region that accepts drawing; its left edge is the issue-column width, and a gesture that
     * starts left of it is ignored.
     */
    private RectF drawableArea = new RectF();
    private float issueColumnWidth = 0; // 期号区宽度
    /**
     * Stays true from a down event inside the issue column until an up or cancel, or until
     * handleTouchEnd runs.
     */
    private boolean isCurrentTouchFromIssueColumn = false; // 当前触摸是否始于期号区

    // 智能笔计算器
    private SmartPenCalculator smartPenCalculator;
    // 是否启用智能笔功能
    private boolean isSmartPenEnabled = false;
    
    // 上一次触摸点的坐标
    private float lastTouchX = 0;
    private float lastTouchY = 0;

    /**
     * Visible row range from the scroll listener; onDraw zeroes both when a draw-all request is
     * pending.
     */
    private int startRow;
    private int endRow;


    /**
     * Finished strokes in creation order; eraser entries clear only what was drawn before them in
     * this list, and undo removes from the tail.
     */
    private List<PathInfo> paths;
    /**
     * drawPaint is a template copied for each stroke in onDraw, so its join, cap and anti-alias
     * settings reach every stroke while colour and width are overridden per stroke.
     */
    private Paint drawPaint, eraserPaint, textPaint;
    /**
     * Stroke under the finger; it is drawn live on top of the saved paths and replaced with an
     * empty Path after each lift.
     */
    private Path currentPath;

    private int currentMode = MODE_SMART; // 默认为智能笔模式
    private int currentColor;

    // 虚线效果标志
    private boolean currentIsDashed = false;
    
    /**
     * Matches the initial width given to drawPaint in init; each stroke stores the value current
     * when it was lifted.
     */
    private float currentStrokeWidth = 10f;

    // 构造函数
    public DrawingView(android.content.Context context) {
        super(context);
        // Every constructor defers to init, so the paints, path list and recognizer exist however
        // the view is inflated.
        init(context);
    }

    public DrawingView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawingView(android.content.Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // 文本相关字段
    private String currentText = "1"; // 默认文本内容为"1"

    // 添加绘制全部标志
    private boolean isDrawAll = false;
    
    // 存储当前路径的点数据
    private List<PointData> currentPoints = new ArrayList<>();

    /**
     * 路径点数据类，用于优化存储和绘制
     */
    public static class PointData {
        /**
         * Type tags written by this class are moveTo, lineTo, control, quadTo, center, radius,
         * topLeft and bottomRight; loadPathsFromJson rebuilds geometry from these tags.
         */
        float x;
        float y;
        String type; // "moveTo", "lineTo", "quadTo", etc.

        PointData(float x, float y, String type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }
    }

    // 路径信息类，用于保存路径和其绘制属性
    private static class PathInfo {
        /**
         * One saved stroke: the Path that is drawn plus the point list that is serialized; the two
         * are kept side by side and are not re-derived from each other after creation.
         */
        Path path;
        int color;
        float strokeWidth;
        boolean isEraser;
        String text; // 文本属性
        boolean isDashed; // 是否为虚线
        List<PointData> points; // 存储路径的点数据，用于优化绘制

        /**
         * New entries start solid, without text and with an empty point list; callers replace
         * points and isDashed afterwards.
         */
        PathInfo(Path path, int color, float strokeWidth, boolean isEraser) {
            this.path = path;
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.isEraser = isEraser;
            this.isDashed = false;
            this.text = null; // 初始化为null
            this.points = new ArrayList<>();
        }
    }

    /**
     * Erasing, hover detection and ball toggling all check numberLayerView for null and do nothing
     * without it.
     */
    public void setNumberLayerView(NumberLayerView numberLayerView) {
        this.numberLayerView = numberLayerView;
    }

    public void setTextLayerView(TextLayerView textLayerView) {
        this.textLayerView = textLayerView;
    }

    public void setGridLayerView(GridLayerView gridLayerView) {
        this.gridLayerView = gridLayerView;
    }

    private void init(android.content.Context context) {
        // A hardware layer gives the view its own offscreen buffer, so the CLEAR eraser punches
        // holes only in this view's strokes and not in the layers drawn beneath it.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        paths = new ArrayList<>();

        // 初始化绘制画笔
        drawPaint = new Paint();
        drawPaint.setColor(Color.BLUE); // 设置画笔颜色为蓝色
        drawPaint.setStrokeWidth(10f); // 设置默认画笔宽度
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setAntiAlias(true);

        // 初始化橡皮擦画笔
        eraserPaint = new Paint();
        eraserPaint.setColor(android.graphics.Color.TRANSPARENT);
        // Eraser width is fixed in dp and scaled by display density, e.g. 50 dp at density 2.0
        // gives a 100 px stroke.
        eraserPaint.setStrokeWidth(dp2px(context, ERASER_WIDTH_DP));
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR mode sets covered pixels to fully transparent, so the transparent colour set above
        // has no visible effect of its own.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // 初始化文本画笔
        textPaint = new Paint();
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(40f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // 加载橡皮擦图标
        eraserIcon = context.getResources().getDrawable(R.drawable.ic_eraser);

        // 初始化手写识别
        handwritingRecognizer = new HandwritingRecognizer();
        // The result is kept in recognizedText and forwarded to whichever recognition listener is
        // set when the callback fires; the listener field may still be null at that point.
        handwritingRecognizer.setOnRecognitionListener(new HandwritingRecognizer.OnRecognitionListener() {
            @Override
            public void onRecognized(String result) {
                recognizedText = result;
                if (handwritingRecognitionListener != null) {
                    handwritingRecognitionListener.onTextRecognized(result);
                }
                invalidate();
            }
        });
        // 初始化数字模板数据
        initDigitTemplates();


        // 设置默认值
        currentColor = Color.RED; // 默认红色

        // 确保视图可见
        setVisibility(View.VISIBLE);
        
        // 设置透明背景
        setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * 初始化智能笔计算器
     * @param gridLayerView 表格布局视图
     * @param numberLayerView 号码布局视图
     * @param textLayerView 文本布局视图
     * @param lotteryType 彩票类型
     */
    public void initSmartPenCalculator(GridLayerView gridLayerView, NumberLayerView numberLayerView, 
                                     TextLayerView textLayerView, String lotteryType) {
        // Creates the calculator from the three layer views and then applies the lottery type, so
        // isSmartPenEnabled reflects the calculator's answer right away.
        this.smartPenCalculator = new SmartPenCalculator(gridLayerView, numberLayerView, 
                                                       textLayerView, lotteryType);
        // 根据彩种更新智能笔状态
        updateSmartPenState(lotteryType);
    }
    
    /**
     * 获取智能笔计算器实例
     * @return SmartPenCalculator实例
     */
    public SmartPenCalculator getSmartPenCalculator() {
        return smartPenCalculator;
    }
    
    /**
     * 根据彩种更新智能笔状态
     * @param lotteryType 彩票类型
     */
    public void updateSmartPenState(String lotteryType) {
        // Does nothing before initSmartPenCalculator has run; afterwards the enabled flag is
        // re-read from the calculator after each type change.
        if (smartPenCalculator != null) {
            smartPenCalculator.setLotteryType(lotteryType);
            isSmartPenEnabled = smartPenCalculator.isEnabled();
            Log.d(TAG, "智能笔状态更新: " + (isSmartPenEnabled ? "启用" : "禁用") + ", 彩票类型: " + lotteryType);
        }
    }
    
    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    public void setIssueColumnWidth(float width) {
        // Recomputes the drawable region immediately, because onSizeChanged only fires when the
        // view's size changes.
        this.issueColumnWidth = width;
        updateDrawableArea();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the drawable region in step with the new size; getWidth and getHeight already
        // return the new values here.
        updateDrawableArea();
    }

    private void updateDrawableArea() {
        // A width of zero or below means there is no issue column and the whole view accepts
        // drawing.
        if (issueColumnWidth > 0) {
            drawableArea.set(issueColumnWidth, 0, getWidth(), getHeight());
        } else {
            drawableArea.set(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d(TAG, "onDraw被调用，绘制 " + paths.size() + " 条路径");
        // A draw-all request is consumed once: the row range is zeroed and the flag cleared within
        // the same pass.
        if (isDrawAll) {
            startRow = 0;
            endRow = 0;
            isDrawAll = false;
        }
        
        // 绘制所有保存的路径
        for (PathInfo pathInfo : paths) {
            // Eraser entries use the shared eraserPaint, so they are drawn at the current eraser
            // width and not at their own stored strokeWidth.
            if (pathInfo.isEraser) {
                // 橡皮擦路径使用透明画笔
                canvas.drawPath(pathInfo.path, eraserPaint);
                Log.d(TAG, "绘制橡皮擦路径，点数: " + pathInfo.points.size());
            } else {
                // 为每条路径单独创建画笔，确保颜色正确
                Paint pathPaint = new Paint(drawPaint);
                // The copy of drawPaint keeps round joins, round caps and anti-aliasing; colour
                // and width come from the stored stroke so later colour changes do not repaint old
                // strokes.
                pathPaint.setColor(pathInfo.color);
                pathPaint.setStrokeWidth(pathInfo.strokeWidth);
                pathPaint.setStyle(Paint.Style.STROKE);

                // 应用虚线效果（如果需要）
                if (pathInfo.isDashed) {
                    // DashPathEffect with {10, 20} draws 10 px on and 20 px off, starting at phase
                    // 0.
                    PathEffect pathEffect = new DashPathEffect(new float[]{10, 20}, 0);
                    pathPaint.setPathEffect(pathEffect);
                }

                // 绘制到画布
                canvas.drawPath(pathInfo.path, pathPaint);

                // 添加日志记录每条路径的绘制
                if (!pathInfo.points.isEmpty()) {
                    PointData start = pathInfo.points.get(0);
                    PointData end = pathInfo.points.get(pathInfo.points.size() - 1);
                    Log.d(TAG, "绘制路径，颜色: " + pathInfo.color + ", 点数: " + pathInfo.points.size() +
                            ", 起点: (" + start.x + "," + start.y + "), 终点: (" + end.x + "," + end.y + ")");
                }
            }
        }

        // 绘制当前路径
        if (currentPath != null) {
            // After a lift currentPath is an empty Path, so this branch draws nothing until the
            // next touch begins.
            if (currentMode == MODE_ERASE) {
                canvas.drawPath(currentPath, eraserPaint);
            } else {
                // 创建一个新的画笔，使用当前颜色
                Paint currentPaint = new Paint(drawPaint);
                currentPaint.setColor(currentColor);
                currentPaint.setStrokeWidth(currentStrokeWidth);

                // The mode check covers a dashed drag whose flag has not yet been set by a move;
                // the flag check covers the rest.
                if (currentMode == MODE_DASHED_LINE) {
                    PathEffect pathEffect = new DashPathEffect(new float[]{10, 20}, 0);
                    currentPaint.setPathEffect(pathEffect);
                } else if (currentIsDashed) {
                    PathEffect pathEffect = new DashPathEffect(new float[]{10, 20}, 0);
                    currentPaint.setPathEffect(pathEffect);
                }
                canvas.drawPath(currentPath, currentPaint);
            }
        }

        // 绘制橡皮擦光标
        if (showEraserIcon && eraserIcon != null) {
            // The icon is a square as wide as the eraser stroke, centred on the finger, e.g. a 100
            // px stroke at (300, 400) gives bounds 250,350 to 350,450.
            int eraserSize = (int) eraserPaint.getStrokeWidth();
            eraserIcon.setBounds((int) (eraserIconX - eraserSize / 2), (int) (eraserIconY - eraserSize / 2),
                    (int) (eraserIconX + eraserSize / 2), (int) (eraserIconY + eraserSize / 2));
            eraserIcon.draw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 直接处理触摸事件，不进行拦截
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here hands the whole gesture to other views, so nothing is drawn while
        // unlocked.
        if (!isLocked) {
            // 解锁状态下不拦截事件
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // 检查触摸起始点是否在期号区
        if (x < drawableArea.left && event.getAction() == MotionEvent.ACTION_DOWN) {
            // The flag is set only for a down event; the check below then refuses every later
            // event while the flag stays set.
            isCurrentTouchFromIssueColumn = true;
            return false; // 不拦截事件
        }

        // 如果触摸始于期号区，忽略整个触摸序列
        if (isCurrentTouchFromIssueColumn) {
            // The flag is cleared here by up or cancel while it is set; handleTouchEnd also clears
            // it after a drawn gesture.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isCurrentTouchFromIssueColumn = false; // 重置标志
            }
            return false; // 不拦截事件
        }

        // 处理有效区域内的事件
        switch (event.getAction()) {
            // getAction is compared directly, so pointer-down and pointer-up actions of extra
            // fingers match no case, yet invalidate still runs and the event is still consumed.
            case MotionEvent.ACTION_DOWN:
                handleTouchStart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchEnd();
                break;
        }
        // Redrawing after each event keeps the live stroke and eraser icon in sync with the
        // finger.
        invalidate();
        return true; // 拦截事件
    }

    @Override
    public void onScrollChanged(int startRow, int endRow) {
        // Only stores the range; no redraw is requested here.
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void onPosDraw() {
        // Lets the scroll view request a redraw without passing any data.
        invalidate();
    }

    @Override
    public void isDrawAll(boolean isDrawAll) {
        // The flag is consumed and reset by the next onDraw.
        this.isDrawAll = isDrawAll;
    }


    private void handleTouchStart(float ex, float ey) {
        // Resets all per-gesture state; the start-cell check also records that cell's key as the
        // current hover key, so the first cell cannot arm a hover toggle.
        startX = ex;
        startY = ey;
        lastTouchX = ex;
        lastTouchY = ey;

        // 检查是否是hover操作的开始
        isStartCellBallState = checkStartCellBallState(ex, ey);
        
        // 创建新路径并设置起点
        currentPath = new Path();
        currentPath.moveTo(startX, startY);

        // 清空并记录当前路径的点数据
        currentPoints.clear();
        // The point list always begins with a moveTo at the touch-down point; the dashed flag is
        // cleared here and set again by dashed-mode moves.
        currentPoints.add(new PointData(startX, startY, "moveTo"));

        // 重置虚线标志
        currentIsDashed = false;

        // 根据当前模式设置橡皮擦图标的显示
        if (currentMode == MODE_ERASE) {
            showEraserIcon = true;
            eraserIconX = startX;
            eraserIconY = startY;
        } else {
            showEraserIcon = false;
        }

        // Smart pen events are forwarded only when the calculator reports enabled and the mode is
        // smart; the stroke is still recorded as a free-hand line either way.
        if (isSmartPenEnabled && currentMode == MODE_SMART) {
            if (smartPenCalculator != null) {
                smartPenCalculator.handleTouchStart(ex, ey);
            }
        }
    }
    
    private void handleTouchMove(float ex, float ey) {
        // Erasing happens on every move and not just at lift: balls and texts in the layer views
        // are removed at once, while the eraser path is only painted.
        if (currentMode == MODE_ERASE) {
            // 更新橡皮擦图标位置
            eraserIconX = ex;
            eraserIconY = ey;

            // 获取橡皮擦笔触大小
            float strokeWidth = eraserPaint.getStrokeWidth();
            float radius = strokeWidth / 2;

            // 调用擦除方法
            if (numberLayerView != null) {
                // Radius is half the eraser stroke width, e.g. a 100 px stroke erases within 50 px
                // of the finger.
                numberLayerView.eraseBallsAndTextsInArea(ex, ey, radius);
            }
            if (textLayerView != null) {
                textLayerView.eraseTextsInArea(ex, ey, radius);
            }
        }

        // 处理hover操作
        if (isStartCellBallState && (currentMode == MODE_LINE || currentMode == MODE_EDGE_LINE || currentMode == MODE_DASHED_LINE)) {
            // Hover toggling applies only to straight, edge and dashed lines whose stroke began on
            // a cell that holds a ball.
            handleHoverDetection(ex, ey);
        }

        switch (currentMode) {
            // Free and smart strokes grow by one straight segment per move event, so the point
            // count equals the move events plus one.
            case MODE_FREE:
            case MODE_SMART:
                // 自由绘制，添加点到路径中
                currentPath.lineTo(ex, ey);
                // 记录点数据
                currentPoints.add(new PointData(ex, ey, "lineTo"));
                break;
            case MODE_LINE:
                // The path and points are rebuilt from the start point each time, so only the
                // latest finger position survives as the end point.
                currentPath.reset();
                currentPath.moveTo(startX, startY);
                currentPath.lineTo(ex, ey);
                currentPoints.clear();
                currentPoints.add(new PointData(startX, startY, "moveTo"));
                currentPoints.add(new PointData(ex, ey, "lineTo"));
                break;
            case MODE_DASHED_LINE:
                currentPath.reset();
                currentPath.moveTo(startX, startY);
                currentPath.lineTo(ex, ey);
                currentPoints.clear();
                currentPoints.add(new PointData(startX, startY, "moveTo"));
                currentPoints.add(new PointData(ex, ey, "lineTo"));
                // Setting the flag on each move is what makes the saved stroke dashed; a
                // dashed-mode tap with no move is saved solid.
                currentIsDashed = true;
                break;
            case MODE_EDGE_LINE:
                // 创建二次贝塞尔曲线
                currentPath.reset();
                currentPath.moveTo(startX, startY);

                // 计算控制点（在线段中点的法线方向上偏移）
                float dx = ex - startX;
                float dy = ey - startY;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);

                // 计算控制点偏移距离（线段长度的0.3倍）
                float controlOffset = distance * 0.3f;

                // 计算控制点位置（优先水平或垂直方向偏移）
                float controlX, controlY;
                // The control point sits on the midpoint of the dominant axis, offset from the
                // start coordinate by 0.3 times the length, e.g. (0,0) to (100,20) gives length
                // about 101.98 and a control point near (50, 30.59).
                if (Math.abs(dx) > Math.abs(dy)) {
                    // 水平线段 - 控制点上下偏移
                    controlX = startX + dx / 2;
                    controlY = startY + (dx > 0 ? controlOffset : -controlOffset);
                } else {
                    // 垂直线段 - 控制点左右偏移
                    controlY = startY + dy / 2;
                    controlX = startX + (dy > 0 ? controlOffset : -controlOffset);
                }

                // 绘制二次贝塞尔曲线
                currentPath.quadTo(controlX, controlY, ex, ey);

                // 记录点数据，包括控制点信息
                currentPoints.clear();
                currentPoints.add(new PointData(startX, startY, "moveTo"));
                currentPoints.add(new PointData(controlX, controlY, "control"));
                currentPoints.add(new PointData(ex, ey, "quadTo"));
                break;
            case MODE_ERASE:
                // 橡皮擦绘制，路径会在onDraw中使用eraserPaint绘制
                currentPath.lineTo(ex, ey);
                currentPoints.add(new PointData(ex, ey, "lineTo"));
                break;
            case MODE_CIRCLE:
                currentPath.reset();
                // The radius is the distance from the start, e.g. a start of (100,100) and a
                // finger at (130,140) give a circle of radius 50 around the start.
                float radius = (float) Math.sqrt(Math.pow(ex - startX, 2) +
                        Math.pow(ey - startY, 2));
                currentPath.addCircle(startX, startY, radius, Path.Direction.CW);
                currentPoints.clear();
                currentPoints.add(new PointData(startX, startY, "center"));
                currentPoints.add(new PointData(ex, ey, "radius"));
                break;
            case MODE_RECTANGLE:
                currentPath.reset();
                // Min and max normalise the corners so dragging in any direction yields a valid
                // rectangle; tempRect is reused to avoid allocating one per move.
                tempRect.set(Math.min(startX, ex),
                        Math.min(startY, ey),
                        Math.max(startX, ex),
                        Math.max(startY, ey));
                currentPath.addRect(tempRect, Path.Direction.CW);
                currentPoints.clear();
                currentPoints.add(new PointData(tempRect.left, tempRect.top, "topLeft"));
                currentPoints.add(new PointData(tempRect.right, tempRect.bottom, "bottomRight"));
                break;
        }
        if (isSmartPenEnabled && currentMode == MODE_SMART) {
            if (smartPenCalculator != null) {
                smartPenCalculator.handleTouchMove(ex, ey);
            }
        }
        // Updated after every move; no other code in this class reads these values.
        lastTouchX = ex;
        lastTouchY = ey;
    }
    
    /**
     * Cancels any pending hover toggle before anything else, so lifting the finger never lets a
     * scheduled ball toggle fire.
     */
    private void handleTouchEnd() {
        // 清除hover检测
        clearHoverDetection();
        
        // 处理智能笔的触摸结束事件
        if (isSmartPenEnabled && currentMode == MODE_SMART) {
            if (smartPenCalculator != null) {
                smartPenCalculator.handleTouchEnd();
            }
        }
        
        if (currentPath != null) {
            // 保存完成的路径
            boolean isEraser = currentMode == MODE_ERASE;
            // The Path is copied because currentPath is replaced right after; eraser strokes are
            // also tagged with currentColor, which onDraw ignores for them.
            PathInfo pathInfo = new PathInfo(new Path(currentPath), currentColor, currentStrokeWidth, isEraser);

            // 复制点数据到新的PathInfo
            pathInfo.points = new ArrayList<>(currentPoints);
            // A tap without moves is still saved, holding only its moveTo point.
            pathInfo.isDashed = currentIsDashed;

            // 添加到路径列表
            paths.add(pathInfo);
            // Listeners are notified after the append, so they see the new path count.
            notifyDrawingChanged();

            // 重置当前路径
            currentPath = new Path();
            // The point list is cleared here and the copy above keeps the saved stroke intact.
            currentPoints.clear();

            // 隐藏橡皮擦图标
            showEraserIcon = false;
        }
        // 重置触摸标志
        isCurrentTouchFromIssueColumn = false;
    }


    /**
     * 创建绘图操作数据
     * @param pathInfo 路径信息
     * @return 绘图操作数据
     */
    private UndoManager.DrawingOperationData createDrawingOperationData(PathInfo pathInfo) {
        // Passes the stored Path object itself and turns each point into a map with x, y and type
        // keys; a stroke with no points gets no point data.
        UndoManager.DrawingOperationData data = new UndoManager.DrawingOperationData(
                pathInfo.path, pathInfo.color, pathInfo.strokeWidth, pathInfo.isEraser);

        // 复制点数据
        if (pathInfo.points != null && !pathInfo.points.isEmpty()) {
            List<java.util.Map<String, Object>> pointsData = new ArrayList<>();
            for (PointData point : pathInfo.points) {
                java.util.Map<String, Object> pointMap = new java.util.HashMap<>();
                pointMap.put("x", point.x);
                pointMap.put("y", point.y);
                pointMap.put("type", point.type);
                pointsData.add(pointMap);
            }
            data.setPoints(pointsData);
        }

        return data;
    }

    // 设置绘制模式
    public void setDrawMode(int mode) {
        // Switching to erase resets the eraser width to its dp size; the dashed flag set here is
        // cleared again at the next touch start.
        this.currentMode = mode;

        // 根据模式设置画笔属性
        if (mode == MODE_ERASE) {
            // 橡皮擦模式 - 设置适当的画笔宽度
            eraserPaint.setStrokeWidth(dp2px(getContext(),ERASER_WIDTH_DP)); // 使用很宽的橡皮擦笔触
        } else if (mode == MODE_DASHED_LINE) {
            // 设置虚线标志
            currentIsDashed = true;
        } else {
            // 其他模式 - 关闭虚线标志
            currentIsDashed = false;
        }

        Log.d(TAG, "绘制模式已更改为: " + mode);
    }


    // 获取当前绘制模式
    public int getDrawMode() {
        return currentMode;
    }

    public void setColor(int color) {
        // currentColor keeps the alpha passed in, and because onDraw sets each paint copy's full
        // ARGB colour, strokes use that alpha and not the opaque value forced on drawPaint.
        this.currentColor = color;
        // 更新主画笔的颜色
        drawPaint.setColor(color);
        drawPaint.setAlpha(255);
    }


    public void setStrokeWidth(float width) {
        // The eraser width is reset to its fixed dp size on each call and never follows the pen
        // width.
        this.currentStrokeWidth = width;
        drawPaint.setStrokeWidth(width);
        
        // 更新橡皮擦宽度
        eraserPaint.setStrokeWidth(dp2px(getContext(), ERASER_WIDTH_DP));
    }

    public float getStrokeWidth() {
        return currentStrokeWidth;
    }


    // 获取当前颜色
    public int getCurrentColor() {
        return currentColor;
    }

    // 获取当前线宽
    public float getCurrentStrokeWidth() {
        return currentStrokeWidth;
    }

    // 手写识别相关字段
    private List<HandwritingRecognizer.Point> handwritingPoints = new ArrayList<>();

    private HandwritingRecognizer handwritingRecognizer;
    private OnDrawingChangedListener drawingChangedListener;
    private String recognizedText = "";
    /**
     * Filled only by initDigitTemplates.
     */
    private Map<String, List<List<PointF>>> digitTemplates = new HashMap<>();

    /**
     * Eraser width in dp, converted to pixels with dp2px wherever the eraser paint is sized.
     */
    private static final int ERASER_WIDTH_DP = 50;
    private float eraserIconX, eraserIconY;
    private Drawable eraserIcon;
    private boolean showEraserIcon = false;
    /**
     * Scratch rectangle reused by rectangle-mode moves.
     */
    private RectF tempRect = new RectF();

    /**
     * Fired when a stroke is added, the canvas cleared, a path added through addPath or an undo
     * removes a path.
     */
    public interface OnDrawingChangedListener {
        void onDrawingChanged();

    }

    /**
     * Receives whatever text the handwriting recognizer reports.
     */
    public interface HandwritingRecognitionListener {
        // 当识别到文本时回调
        void onTextRecognized(String text);
    }


    /**
     * Removes every saved stroke and empties the live path; the point list of a stroke in progress
     * is left untouched.
     */
    public void clearCanvas() {
        paths.clear();
        if (currentPath == null) {
            currentPath = new Path();
        } else {
            currentPath.reset();
        }
        notifyDrawingChanged();
        invalidate();
    }


    public void undo() {
        // Removes only the newest stroke and does nothing when the list is empty.
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            notifyDrawingChanged();
            invalidate(); // 确保清除后视图更新
        }
    }

    /**
     * 使用绘图操作数据进行撤销
     * @param operationData 绘图操作数据
     */
    public void undoWithData(Object operationData) {
        // Removes the newest stroke just as undo does whatever data is passed, but it does not
        // call the drawing-changed listener.
        if (operationData instanceof UndoManager.DrawingOperationData) {
            UndoManager.DrawingOperationData drawingData = (UndoManager.DrawingOperationData) operationData;
        }
        // 移除最后一条路径
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            invalidate(); // 确保清除后视图更新
        }
    }

    /**
     * Emits one object per stroke with colour, width, eraser and dash flags, optional text and a
     * points array of x, y and type; loadPathsFromJson reads this same shape back.
     */
    public JSONArray getPathsAsJson() {
        JSONArray pathsArray = new JSONArray();

        try {
            for (PathInfo pathInfo : paths) {
                JSONObject pathObj = new JSONObject();

                // 保存路径属性
                pathObj.put("color", pathInfo.color);
                pathObj.put("strokeWidth", pathInfo.strokeWidth);
                pathObj.put("isEraser", pathInfo.isEraser);
                pathObj.put("isDashed", pathInfo.isDashed);

                // 保存文本属性（如果有）
                if (pathInfo.text != null) {
                    pathObj.put("text", pathInfo.text);
                }

                // 将路径点转换为JSON数组
                JSONArray pointsArray = new JSONArray();

                // 检查路径是否包含贝塞尔曲线的控制点
                boolean hasControlPoints = false;
                // The scan only feeds the log line below; all points are written the same way
                // whatever their type.
                for (PointData point : pathInfo.points) {
                    if ("control".equals(point.type)) {
                        hasControlPoints = true;
                        break;
                    }
                }

                // 添加日志，记录路径类型
                Log.d(TAG, "保存路径: 点数=" + pathInfo.points.size() +
                           ", 是否包含贝塞尔曲线控制点=" + hasControlPoints);

                for (int i = 0; i < pathInfo.points.size(); i++) {
                    PointData point = pathInfo.points.get(i);
                    JSONObject pointObj = new JSONObject();
                    pointObj.put("x", point.x);
                    pointObj.put("y", point.y);
                    pointObj.put("type", point.type);
                    pointsArray.put(pointObj);

                    // 记录每个点的信息
                    Log.d(TAG, "保存点[" + i + "]: 类型=" + point.type +
                               ", x=" + point.x + ", y=" + point.y);
                }

                pathObj.put("points", pointsArray);
                pathsArray.put(pathObj);
            }

            Log.d(TAG, "保存了 " + paths.size() + " 条路径到JSON");
        } catch (Exception e) {
            // On a JSON error the strokes already added are kept, so the caller may get a partial
            // array.
            Log.e(TAG, "将路径转换为JSON时出错: " + e.getMessage());
            e.printStackTrace();
        }

        return pathsArray;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the parent is a FrameLayout, the height is copied from the first GridLayerView
        // sibling so the drawing layer covers the whole grid.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 获取父容器中的GridLayerView高度
        android.view.ViewParent parent = getParent();
        if (parent instanceof android.widget.FrameLayout) {
            android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) parent;
            for (int i = 0; i < frameLayout.getChildCount(); i++) {
                android.view.View child = frameLayout.getChildAt(i);
                if (child instanceof GridLayerView) {
                    GridLayerView gridView = (GridLayerView) child;
                    // 如果GridView已经测量完成，使用其高度
                    if (gridView.getMeasuredHeight() > 0) {
                        // This only takes effect once the grid has a nonzero measured height, such
                        // as when it is measured before this view or on a later layout pass.
                        int gridHeight = gridView.getMeasuredHeight();
                        setMeasuredDimension(getMeasuredWidth(), gridHeight);
                        Log.d(TAG, "设置高度与NumberGridView一致: " + gridHeight);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // postInvalidate queues a redraw through the message queue, so saved strokes appear once
        // the view is attached.
        super.onAttachedToWindow();
        // 附加到窗口时重绘
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // Redrawing when the view or its window becomes visible again brings back strokes that
            // were added while it was hidden.
            postInvalidate();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            postInvalidate();
        }
    }

    public void setOnDrawingChangedListener(OnDrawingChangedListener listener) {
        // Only one listener is held, and each call replaces the previous one.
        this.drawingChangedListener = listener;
    }

    private void notifyDrawingChanged() {
        // No-op when no listener is set.
        if (drawingChangedListener != null) {
            drawingChangedListener.onDrawingChanged();
        }
    }

    /**
     * Set at touch-down when the start cell holds a ball, and read on each move to decide whether
     * hover toggling runs.
     */
    private boolean isStartCellBallState = false;


    /**
     * 获取路径的完整点列表
     */
    private JSONArray getPathPoints(Path path) {
        // Matches by object identity, so only a Path instance stored in the list is found and not
        // an equal copy.
        JSONArray pointsArray = new JSONArray();
        try {
            for (PathInfo pathInfo : paths) {
                if (pathInfo.path == path) {
                    for (PointData point : pathInfo.points) {
                        JSONObject pointObj = new JSONObject();
                        pointObj.put("x", point.x);
                        pointObj.put("y", point.y);
                        pointObj.put("type", point.type);
                        pointsArray.put(pointObj);
                    }
                    break;
                }
            }

            // 没有找到点数据时，以起点生成一条默认线段
            if (pointsArray.length() == 0) {
                // When nothing matches, a two-point line from the touch-down point to 100 px right
                // and down is returned, e.g. (20,30) to (120,130).
                JSONObject startObj = new JSONObject();
                startObj.put("x", startX);
                startObj.put("y", startY);
                startObj.put("type", "moveTo");
                pointsArray.put(startObj);

                JSONObject endObj = new JSONObject();
                endObj.put("x", startX + 100);
                endObj.put("y", startY + 100);
                endObj.put("type", "lineTo");
                pointsArray.put(endObj);
            }

            Log.d(TAG, "保存路径点数: " + pointsArray.length());
            return pointsArray;
        } catch (Exception e) {
            Log.e(TAG, "获取路径点时出错", e);
        }
        return pointsArray;
    }


    /**
     * 获取路径的绘制模式
     */
    private String getPathMode(Path path) {
        // 简单实现，实际应用中可能需要更复杂的逻辑
        return "free";
    }


    /**
     * Replaces all current strokes with the array's contents; a null array leaves the existing
     * strokes in place.
     */
    public void loadPathsFromJson(JSONArray pathsArray) {
        if (pathsArray == null) {
            Log.e(TAG, "loadPathsFromJson: pathsArray为空");
            return;
        }

        try {
            // The list is cleared before parsing, so an error part-way leaves only the strokes
            // parsed so far.
            paths.clear();

            for (int i = 0; i < pathsArray.length(); i++) {
                JSONObject pathObj = pathsArray.getJSONObject(i);

                // 读取路径属性
                int color = pathObj.optInt("color", Color.RED);
                // Missing fields fall back to red, width 5 and solid, non-eraser strokes.
                float strokeWidth = (float) pathObj.optDouble("strokeWidth", 5.0);
                boolean isEraser = pathObj.optBoolean("isEraser", false);
                boolean isDashed = pathObj.optBoolean("isDashed", false);
                // Passing null as the fallback keeps a missing text field as null, matching what
                // getPathsAsJson omits.
                String text = pathObj.optString("text", null);

                // 创建新路径
                Path path = new Path();
                List<PointData> pointDataList = null;

                // 读取路径点，没有点数据的路径不加载
                JSONArray pointsArray = pathObj.optJSONArray("points");
                // Entries without a points array are skipped entirely; an empty array still gives
                // a stroke with an empty Path.
                if (pointsArray != null) {
                    pointDataList = new ArrayList<>();

                    // 检查此路径是否包含贝塞尔曲线控制点
                    boolean hasControlPoints = false;
                    // Only the log line uses this first scan; the loop below sets the flag again
                    // when it meets a control point.
                    for (int j = 0; j < pointsArray.length(); j++) {
                        JSONObject pointObj = pointsArray.getJSONObject(j);
                        String type = pointObj.optString("type", "");
                        if ("control".equals(type)) {
                            hasControlPoints = true;
                            break;
                        }
                    }

                    // 添加日志，记录路径加载信息
                    Log.d(TAG, "加载路径: 点数=" + pointsArray.length() +
                               ", 是否包含贝塞尔曲线控制点=" + hasControlPoints);

                    // 记录第一个点
                    if (pointsArray.length() > 0) {
                        JSONObject firstPointObj = pointsArray.getJSONObject(0);
                        float firstX = (float) firstPointObj.optDouble("x", 0);
                        float firstY = (float) firstPointObj.optDouble("y", 0);
                        String firstType = firstPointObj.optString("type", "moveTo");

                        // 第一个点通常是moveTo类型
                        path.moveTo(firstX, firstY);
                        pointDataList.add(new PointData(firstX, firstY, firstType));
                        Log.d(TAG, "加载路径点[0]: 类型=" + firstType + ", x=" + firstX + ", y=" + firstY);

                        // 处理路径中的其他点
                        for (int j = 1; j < pointsArray.length(); j++) {
                            JSONObject pointObj = pointsArray.getJSONObject(j);
                            float x = (float) pointObj.optDouble("x", 0);
                            float y = (float) pointObj.optDouble("y", 0);
                            String type = pointObj.optString("type", "lineTo");

                            Log.d(TAG, "加载路径点[" + j + "]: 类型=" + type + ", x=" + x + ", y=" + y);

                            // A circle is its center (the first point) and a point on it
                            // (radius); a rectangle is topLeft (the first point) and bottomRight.
                            if ("radius".equals(type)) {
                                // A circle is rebuilt around the first point, e.g. center
                                // (100,100) and radius point (130,140) give radius 50.
                                path.addCircle(firstX, firstY, (float) Math.hypot(x - firstX, y - firstY), Path.Direction.CW);
                                pointDataList.add(new PointData(x, y, type));
                            } else if ("bottomRight".equals(type)) {
                                // The first point and this one are passed as left, top, right and
                                // bottom in that order.
                                path.addRect(firstX, firstY, x, y, Path.Direction.CW);
                                pointDataList.add(new PointData(x, y, type));
                            } else if ("lineTo".equals(type)) {
                                path.lineTo(x, y);
                                pointDataList.add(new PointData(x, y, type));
                            } else if ("moveTo".equals(type)) {
                                path.moveTo(x, y);
                                pointDataList.add(new PointData(x, y, type));
                            } else if ("control".equals(type)) {
                                // 对于贝塞尔曲线，需要特殊处理
                                // 保存控制点信息
                                pointDataList.add(new PointData(x, y, type));
                                Log.d(TAG, "发现控制点: x=" + x + ", y=" + y);

                                // 检查下一个点是否存在
                                if (j + 1 < pointsArray.length()) {
                                    // 获取控制点后的点
                                    JSONObject nextPointObj = pointsArray.getJSONObject(j + 1);
                                    // A control point followed by a quadTo draws the curve and
                                    // consumes both; if another type follows, only the control
                                    // point's data is kept and the next point is handled in its
                                    // own turn.
                                    float nextX = (float) nextPointObj.optDouble("x", 0);
                                    float nextY = (float) nextPointObj.optDouble("y", 0);
                                    String nextType = nextPointObj.optString("type", "quadTo");

                                    Log.d(TAG, "控制点后的点: 类型=" + nextType + ", x=" + nextX + ", y=" + nextY);

                                    // 确保这是一个quadTo点
                                    if ("quadTo".equals(nextType)) {
                                        // 使用控制点和终点绘制贝塞尔曲线
                                        path.quadTo(x, y, nextX, nextY);
                                        pointDataList.add(new PointData(nextX, nextY, nextType));
                                        Log.d(TAG, "绘制贝塞尔曲线: 起点=(" + firstX + "," + firstY + "), " +
                                                   "控制点=(" + x + "," + y + "), 终点=(" + nextX + "," + nextY + ")");
                                        // 跳过下一个点的处理，因为已经添加到pointDataList
                                        j++;
                                    } else {
                                        // 如果不是quadTo类型，只记录警告
                                        Log.w(TAG, "控制点后的点不是quadTo类型，回退");
                                    }
                                }
                                hasControlPoints = true;
                            } else if ("quadTo".equals(type)) {
                                // 检查前一个点是否是控制点
                                if (j >= 2) {
                                    // A quadTo reached on its own uses the previous entry as its
                                    // control point; one right after a control point was already
                                    // drawn and adds only data, and one at index 1 adds nothing.
                                    JSONObject controlPointObj = pointsArray.getJSONObject(j - 1);
                                    String controlType = controlPointObj.optString("type", "");

                                    // 如果前一个点是控制点，使用它作为控制点
                                    if ("control".equals(controlType)) {
                                        // 这里不修改path，只将这个点添加到pointDataList中
                                        pointDataList.add(new PointData(x, y, type));
                                        Log.d(TAG, "quadTo点已处理，只添加点数据");
                                    } else {
                                        // 如果前一个点不是控制点，使用前一个点作为控制点
                                        float controlX = (float) controlPointObj.optDouble("x", 0);
                                        float controlY = (float) controlPointObj.optDouble("y", 0);
                                        path.quadTo(controlX, controlY, x, y);

                                        // 添加点
                                        pointDataList.add(new PointData(x, y, type));

                                        Log.d(TAG, "使用前一个点作为控制点: 控制点=(" + controlX + "," + controlY + "), 终点=(" + x + "," + y + ")");
                                    }
                                }
                            }
                        }
                    }

                    // 创建路径信息
                    PathInfo pathInfo = new PathInfo(path, color, strokeWidth, isEraser);
                    // Points are kept as parsed so saving again reproduces the same tags.
                    pathInfo.points = pointDataList;
                    pathInfo.isDashed = isDashed;
                    pathInfo.text = text;

                    paths.add(pathInfo);

                    // 添加日志，记录加载的路径信息
                    Log.d(TAG, "加载了一条路径: 点数=" + pointDataList.size() +
                               ", 是否为贝塞尔曲线=" + hasControlPoints);
                }
            }

            // Runs only when parsing finishes; after an exception no redraw is requested here.
            invalidate();
            Log.d(TAG, "从JSON加载了 " + paths.size() + " 条路径");
        } catch (Exception e) {
            Log.e(TAG, "从JSON加载路径时出错: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 获取当前绘制的路径数量
     * @return 路径数量
     */
    public int getPathCount() {
        return paths.size();
    }

    /**
     * 获取所有路径的点坐标
     * @return 点坐标列表，每个点为Map<String, Float>，包含x和y键
     */
    public List<Map<String, Float>> getAllPoints() {
        // Flattens the points of every saved stroke and of the stroke in progress into x and y
        // maps, dropping type, so control and radius points appear as plain coordinates.
        List<Map<String, Float>> allPoints = new ArrayList<>();

        // 遍历所有路径
        for (PathInfo pathInfo : paths) {
            if (pathInfo.points != null) {
                for (PointData point : pathInfo.points) {
                    Map<String, Float> pointMap = new HashMap<>();
                    pointMap.put("x", point.x);
                    pointMap.put("y", point.y);
                    allPoints.add(pointMap);
                }
            }
        }

        // 添加当前路径的点
        if (!currentPoints.isEmpty()) {
            for (PointData point : currentPoints) {
                Map<String, Float> pointMap = new HashMap<>();
                pointMap.put("x", point.x);
                pointMap.put("y", point.y);
                allPoints.add(pointMap);
            }
        }

        return allPoints;
    }

    /**
     * 添加一个新的路径到绘制列表中
     * @param path 路径
     * @param color 颜色，ARGB格式
     * @param strokeWidth 线宽
     * @param isEraser 是否是橡皮擦路径
     */
    public void addPath(Path path, int color, float strokeWidth, boolean isEraser) {
        // Delegates with all coordinates zero, which makes the full overload store the Path's
        // bounds as its two points.
        addPath(path, color, strokeWidth, isEraser, false, 0, 0, 0, 0, 0, 0);
    }

    /**
     * 添加一个新的路径到绘制列表中
     * @param path 路径
     * @param color 颜色，ARGB格式
     * @param strokeWidth 线宽
     * @param isEraser 是否是橡皮擦路径
     * @param isCurve 是否是曲线
     * @param controlX 控制点X坐标（仅当isCurve为true时有效）
     * @param controlY 控制点Y坐标（仅当isCurve为true时有效）
     * @param startX 起点X坐标
     * @param startY 起点Y坐标
     * @param endX 终点X坐标
     * @param endY 终点Y坐标
     */
    public void addPath(Path path, int color, float strokeWidth, boolean isEraser, boolean isCurve,
                       float controlX, float controlY, float startX, float startY, float endX, float endY) {
        // The Path is copied, so later changes by the caller do not reach the stored stroke; the
        // point list is only metadata and is not used to draw.
        if (path == null) return;

        // 创建路径信息
        PathInfo pathInfo = new PathInfo(new Path(path), color, strokeWidth, isEraser);

        // 添加点数据，确保包含起点和终点
        if (path instanceof Path) {
            // A curve is stored as moveTo, control and quadTo points, the same layout edge-line
            // strokes use, so loadPathsFromJson rebuilds it as one quadratic curve.
            if (isCurve) {
                // 如果是曲线，添加起点、控制点和终点
                Log.d(TAG, "添加贝塞尔曲线: 起点=(" + startX + "," + startY + "), " +
                           "控制点=(" + controlX + "," + controlY + "), " +
                           "终点=(" + endX + "," + endY + ")");
                pathInfo.points.add(new PointData(startX, startY, "moveTo"));
                pathInfo.points.add(new PointData(controlX, controlY, "control"));
                pathInfo.points.add(new PointData(endX, endY, "quadTo"));
            } else {
                // All four coordinates at zero is taken as no coordinates given, so a real line
                // from (0,0) to (0,0) is treated the same way.
                if (startX == 0 && startY == 0 && endX == 0 && endY == 0) {
                    // 如果未指定坐标，使用路径边界
                    RectF bounds = new RectF();
                    // Bounds corners become a diagonal moveTo and lineTo, so after a save and
                    // reload such a stroke is redrawn as one straight segment across its bounds.
                    path.computeBounds(bounds, true);
                    pathInfo.points.add(new PointData(bounds.left, bounds.top, "moveTo"));
                    pathInfo.points.add(new PointData(bounds.right, bounds.bottom, "lineTo"));
                } else {
                    // 使用传入的实际坐标
                    Log.d(TAG, "使用传入的实际坐标: 起点=(" + startX + "," + startY + "), 终点=(" + endX + "," + endY + ")");
                    pathInfo.points.add(new PointData(startX, startY, "moveTo"));
                    pathInfo.points.add(new PointData(endX, endY, "lineTo"));
                }
            }
        }

        // 添加到路径列表
        paths.add(pathInfo);

        // 通知绘制变化
        notifyDrawingChanged();

        // 重绘视图
        invalidate();
    }

    /**
     * 添加一个新的路径到绘制列表中
     * @param path 路径
     * @param color 颜色，ARGB格式
     * @param strokeWidth 线宽
     * @param isEraser 是否是橡皮擦路径
     * @param isCurve 是否是曲线
     */
    public void addPath(Path path, int color, float strokeWidth, boolean isEraser, boolean isCurve) {
        // For curves the bounds corners act as start and end points and their centre as control
        // point.
        if (path == null) return;

        // 计算路径边界作为起点和终点
        if (isCurve) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            float startX = bounds.left;
            float startY = bounds.top;
            float endX = bounds.right;
            float endY = bounds.bottom;

            // 中点作为控制点（实际应用中可能需要更精确的控制点）
            float controlX = (startX + endX) / 2;
            // E.g. bounds from (10,20) to (110,60) give a control point of (60,40).
            float controlY = (startY + endY) / 2;

            addPath(path, color, strokeWidth, isEraser, true, controlX, controlY, startX, startY, endX, endY);
        } else {
            addPath(path, color, strokeWidth, isEraser, false, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * 添加一个曲线路径到绘制列表中
     * @param path 路径
     * @param color 颜色，ARGB格式
     * @param strokeWidth 线宽
     * @param isEraser 是否是橡皮擦路径
     * @param controlX 控制点X坐标
     * @param controlY 控制点Y坐标
     */
    public void addPath(Path path, int color, float strokeWidth, boolean isEraser, boolean isCurve, float controlX, float controlY) {
        // Start and end come from the Path's bounds while the control point comes from the caller;
        // with isCurve false the bounds corners are stored as a line.
        if (path == null) return;

        // 使用路径边界作为起点和终点
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        float startX = bounds.left;
        float startY = bounds.top;
        float endX = bounds.right;
        float endY = bounds.bottom;

        addPath(path, color, strokeWidth, isEraser, isCurve, controlX, controlY, startX, startY, endX, endY);
    }

    /**
     * 设置当前绘制的文本内容
     * @param text 文本内容
     */
    public void setTextLineText(String text) {
        // Null or empty text is ignored and the previous text is kept.
        if (text != null && !text.isEmpty()) {
            this.currentText = text;

        }
    }

    /**
     * 设置手写识别监听器
     * @param listener 手写识别监听器
     */
    public void setHandwritingRecognitionListener(HandwritingRecognitionListener listener) {
        // Read when recognition results arrive, so it may be set before or after init.
        this.handwritingRecognitionListener = listener;
    }

    private HandwritingRecognitionListener handwritingRecognitionListener;

    /**
     * 将dp单位转换为px单位
     *
     * @param context 上下文
     * @param dp 需要转换的dp值
     * @return 转换后的px值
     */
    private float dp2px(android.content.Context context, float dp) {
        // Multiplies by the display density, e.g. 50 dp at density 2.0 returns 100 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    private GridLayerView gridLayerView;
    private NumberLayerView numberLayerView;
    private TextLayerView textLayerView;
    /**
     * Delay in milliseconds that the finger must stay in a new cell before its ball is toggled.
     */
    private static final long HOVER_THRESHOLD = 200; // 0.2秒
    private Runnable hoverRunnable;
    /**
     * Key of the cell being watched, in row:value form; null means nothing is pending.
     */
    private String currentHoverCellKey;
    private long hoverStartTime;
    /**
     * Created with no Looper argument, so it posts to the thread that built the view and the
     * toggle runs there.
     */
    private Handler hoverHandler = new Handler();

    /**
     * 检查触摸点是否在起始格子的ball状态
     */
    private boolean checkStartCellBallState(float x, float y) {
        // Requires gridLayerView to be set whenever numberLayerView is, because it is dereferenced
        // without a check.
        if (numberLayerView == null) {
            return false;
        }

        // 获取触摸点所在的格子
        GridLayerView.GridCell cell = gridLayerView.getCellAt(x, y);
        if (cell == null) {
            return false;
        }
        int row = cell.getRow();
        int col = cell.getColumn();

        int sumOffset = gridLayerView.isSumValue() ? 2 : 1;
        // The column becomes a value: column 0 maps to -1, column 1 maps to -2 when the grid shows
        // sum values, and other columns subtract an offset of 2 or 1, e.g. column 5 with sum
        // values gives 3 and the key row:3.
        int value = col == 0 ? -1 : (gridLayerView.isSumValue() && col == 1) ? -2 : col - sumOffset;
        String cellKey = row + ":" + value;
        currentHoverCellKey = cellKey;
        // The computed key is stored as the hover key even when the cell has no ball.
        return numberLayerView.getBallCellsData().containsKey(cellKey);
    }

    /**
     * 处理hover检测逻辑
     */
    private void handleHoverDetection(float x, float y) {
        // Leaving the grid cancels any pending toggle; cells without a text-info entry return
        // without changing state.
        if (numberLayerView == null) {
            return;
        }

        // 获取当前触摸点所在的格子
        GridLayerView.GridCell currentCell = gridLayerView.getCellAt(x, y);
        if (currentCell == null) {
            clearHoverDetection();
            return;
        }
        int row = currentCell.getRow();
        int col = currentCell.getColumn();
        int sumOffset = gridLayerView.isSumValue() ? 2 : 1;
        int value = col == 0 ? -1 : (gridLayerView.isSumValue() && col == 1) ? -2 : col - sumOffset;
        String cellKey = row + ":" + value;

        Map<String, NumberTextInfo> infoMap = numberLayerView.getNumberTextInfoMap();
        // Cells absent from the number layer's text-info map never arm a toggle and never cancel
        // one.
        if (!infoMap.containsKey(cellKey)) {
            return;
        }

        // A timer is armed only on entering a different cell, and only when the point is inside
        // that cell's text or the text is empty.
        if (!cellKey.equals(currentHoverCellKey) && (infoMap.get(cellKey).contains(x, y) || infoMap.get(cellKey).getText().isEmpty())) {
            // 文字为空时只在格子中部区域触发
            if (infoMap.get(cellKey).getText().isEmpty()) {
                float cellX = currentCell.getX();
                float cellY = currentCell.getY();
                // With empty text only a central band counts, e.g. a cell 60 px wide spans x from
                // cellX+20 to cellX+50, since the end is start + width - (width/3 + width/6).
                float textMarginX = currentCell.getWidth() / 3;
                float textMarginY = currentCell.getHeight() / 3;

                float textStartX = cellX + textMarginX;
                float textStartY = cellY + textMarginY;
                float textEndX = textStartX + currentCell.getWidth() - (textMarginX + textMarginX / 2);
                float textEndY = textStartY + currentCell.getHeight() - (textMarginY + textMarginY / 2);
                if (!(x >= textStartX && x <= textEndX && y >= textStartY && y <= textEndY)) {
                    return; // 点不在中部区域，忽略hover检测
                }
            }
            // 清除之前的hover检测
            clearHoverDetection();

            // 开始新的hover检测
            currentHoverCellKey = cellKey;
            hoverStartTime = System.currentTimeMillis();
            // The runnable keeps the coordinates of the move that armed it, so the toggle is
            // applied where the finger entered and not where it is when the timer fires.
            hoverRunnable = () -> {
                if (currentHoverCellKey != null) {
                    handleCellBallToggle(x, y);
                }
            };
            // A later move into another cell or out of the text clears this callback before it
            // fires.
            hoverHandler.postDelayed(hoverRunnable, HOVER_THRESHOLD);
        } else if (!infoMap.get(cellKey).contains(x, y)){
            // Reached for the watched cell or a cell whose text misses the point; moving off the
            // text cancels the timer and clears the key, so coming back re-arms it.
            clearHoverDetection();
        }
    }

    /**
     * 处理格子ball状态切换
     */
    private void handleCellBallToggle(float x, float y) {
        if (numberLayerView == null) {
            return;
        }
        // 使用现有的handleClick方法来处理ball的切换
        numberLayerView.handleClick(x, y);
    }

    /**
     * 清除hover检测
     */
    private void clearHoverDetection() {
        // Safe to call with nothing pending; it also clears the hover key so the next cell can arm
        // a new timer.
        if (hoverRunnable != null) {
            hoverHandler.removeCallbacks(hoverRunnable);
            hoverRunnable = null;
        }
        currentHoverCellKey = null;
        hoverStartTime = 0;
    }

    /**
     * 初始化数字模板数据
     */
    private void initDigitTemplates() {}

    private void recognizeHandwriting() {
    }
}
