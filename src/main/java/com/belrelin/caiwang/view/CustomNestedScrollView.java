/*
 * A NestedScrollView that, while locked, lets scrolling start only from touches left of the issue
 * column width and leaves other touches to its children. On every scroll change it works out which
 * grid rows are visible and reports them to registered listeners. Lock state is copied to the
 * drawing view and inverted for the grid view once setRelatedViews has supplied them. The row math
 * reads cell height and row count from the grid view, so setRelatedViews has to run before the
 * first scroll.
 */
package com.belrelin.caiwang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;

public class CustomNestedScrollView extends NestedScrollView {
    private static final String TAG = "CustomNestedScrollView";
    
    /**
     * Starts locked, so the touch filtering below is active until setLocked(false) is called.
     */
    private boolean isLocked = true;
    private float issueColumnWidth = 0;

    private boolean isDraw = true;

    // 存储相关视图的引用
    private DrawingView drawingView;
    private GridLayerView numberGridView;
    
    // 文字覆盖层引用
    private NumberLayerView textOverlayView;

    //滚动相关
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<ScrollListener> scrollListeners = new ArrayList<>();
    private Runnable scrollCheckRunnable = () -> {
        for (ScrollListener listener : scrollListeners) {

        }
    };
    private boolean isMove = false;
    /**
     * For each scroll, every listener gets onScrollChanged and then onPosDraw, in that order.
     */
    public interface ScrollListener {
        void onScrollChanged(int firstVisibleRow, int lastVisibleRow);
        void onPosDraw();
        void isDrawAll(boolean isDraw);

    }

    /**
     * Listeners are called in registration order; a listener added twice is called twice, and
     * remove drops only its first occurrence.
     */
    public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }
    public void removeScrollListener(ScrollListener listener) {
        scrollListeners.remove(listener);
    }
    public int getCurrentScrollY() {
        return getScrollY();
    }

    public CustomNestedScrollView(Context context) {
        super(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * 设置锁定状态
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
        // 更新相关视图的锁定状态
        if (drawingView != null) {
            // The two views get opposite values: locking this view locks the drawing view but
            // passes false to the grid view, and unlocking does the reverse. References that are
            // still null are skipped, and a later setRelatedViews call does not push the current
            // state to them.
            drawingView.setLocked(locked);
        }
        if (numberGridView != null) {
            numberGridView.setLocked(!locked);
        }
    }
    
    /**
     * 设置相关视图的引用
     */
    public void setRelatedViews(DrawingView drawingView, GridLayerView numberGridView, NumberLayerView textOverlayView) {
        this.drawingView = drawingView;
        this.numberGridView = numberGridView;
        this.textOverlayView = textOverlayView;
    }
    
    /**
     * 设置期号列宽度
     */
    public void setIssueColumnWidth(float width) {
        this.issueColumnWidth = width;
        Log.d(TAG, "设置期号列宽度: " + width);
    }

    /**
     * Called from onScrollChanged with the new vertical offset. With a 40 px cell height, scrollY
     * 130, a 1000 px tall container and 20 rows, firstVisibleRow is 130/40 = 3. The ceil of
     * (1000+39)/40 = 25.975 gives 26 rows, which is capped to 20-3 = 17, so listeners receive 3
     * and 20.
     */
    private void notifyScrollListeners(int scrollY) {
        isMove = true;
        // The cell height is truncated to an int; for example, 40.5 becomes 40, so scrollY 4000
        // gives row 100 rather than 98.
        int cellHeight = (int) numberGridView.getCellHeight();
        // 计算第一个可见行索引
        int firstVisibleRow = scrollY / cellHeight;
        // 获取容器高度
        int containerHeight = getHeight();
        // Before the first layout pass the height is 0, so the display height stands in for the
        // viewport.
        if (containerHeight == 0) {
            // 如果容器高度未被测量，使用屏幕高度作为备选
            containerHeight = getResources().getDisplayMetrics().heightPixels;
        }
        // 使用向上取整避免低估可见行数
        int visibleRowCount = (int) Math.ceil((float) (containerHeight + cellHeight - 1) / cellHeight);
        int totalRows = numberGridView.getRowCount();
        // Capping by the rows left after firstVisibleRow keeps lastVisibleRow from passing the row
        // count.
        visibleRowCount = Math.min(visibleRowCount, totalRows - firstVisibleRow);
        // This is first plus count, so it is one past the last counted row: with first 3 and count
        // 17 it is 20, while the counted rows are 3 to 19.
        int lastVisibleRow = firstVisibleRow + visibleRowCount;
        for (ScrollListener listener : scrollListeners) {
            listener.onScrollChanged(firstVisibleRow, lastVisibleRow);
            listener.onPosDraw();
        }
        // The ratio of offset to grid height is only logged.
        if(numberGridView != null && numberGridView.getHeight() > 0) {
            float scrollRatio = (float) scrollY / numberGridView.getHeight();
            Log.d(TAG, "滚动比例: " + scrollRatio);

        }

    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScrollListeners(t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 获取触摸位置
        float x = ev.getX();
        
        // 如果处于锁定状态，只允许期号列区域的滚动事件
        if (isLocked) {
            // 检查是否在期号列区域
            if (x < issueColumnWidth) {
                // 在期号列区域，允许滚动事件
                Log.d(TAG, "允许期号区域滚动: x=" + x + ", issueColumnWidth=" + issueColumnWidth);
                // While locked, whether this view may take over a gesture depends only on each
                // event's x. Until setIssueColumnWidth is called the width is 0, so no touch with
                // x at or above 0 is intercepted.
                return super.onInterceptTouchEvent(ev);
            } else {
                // 在绘图区域，不拦截事件，让子视图处理
                Log.d(TAG, "不拦截绘图区域的触摸事件: x=" + x + ", issueColumnWidth=" + issueColumnWidth);
                return false;
            }
        }
        
        // 处理滚动逻辑
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 获取触摸位置
        float x = ev.getX();
        
        // 如果处于锁定状态，只允许期号列区域的滚动事件
        if (isLocked) {
            // 检查是否在期号列区域
            if (x < issueColumnWidth) {
                // 在期号列区域，处理滚动事件
                Log.d(TAG, "处理期号区域的滚动: x=" + x + ", issueColumnWidth=" + issueColumnWidth);
                // Inside the column the normal scrolling runs. Elsewhere, returning false for a
                // DOWN tells the framework this view does not want the gesture, so its later
                // events are not sent here.
                return super.onTouchEvent(ev);
            } else {
                // 在绘图区域，不处理事件，让子视图处理
                Log.d(TAG, "不处理绘图区域的触摸事件: x=" + x + ", issueColumnWidth=" + issueColumnWidth);
                return false;
            }
        }
        
        // 处理滚动逻辑
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw被调用");
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Null canvas or child and invisible children end before the parent draw call, and an
        // exception thrown while drawing one child is caught and logged, so the remaining children
        // are still drawn.
        if (canvas == null) {
            Log.e(TAG, "drawChild: Canvas为空!");
            return false;
        }
        
        if (child == null) {
            Log.e(TAG, "drawChild: Child为空!");
            return false;
        }
        
        if (child.getVisibility() != VISIBLE) {
            Log.d(TAG, "Child不可见: " + child.getClass().getSimpleName());
            return false;
        }
        
        // 记录子视图的绘制信息
        Log.d(TAG, "正在绘制子视图: " + child.getClass().getSimpleName() + 
              ", 尺寸: " + child.getWidth() + "x" + child.getHeight() +
              ", 可见性: " + child.getVisibility());
              
        try {
            // 调用父类方法实际绘制子视图
            boolean result = super.drawChild(canvas, child, drawingTime);
            Log.d(TAG, "绘制子视图结果: " + child.getClass().getSimpleName() + ", 结果: " + result);
            // True is returned whenever the parent call completes, whatever value it gave.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "绘制子视图异常: " + e.getMessage(), e);
            return false;
        }
    }

}
