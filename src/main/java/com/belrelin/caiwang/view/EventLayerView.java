/*
 * A transparent, clickable layer in the same FrameLayout as the grid that receives touches and
 * routes them to sibling views it finds by type. While locked, each event is first offered to
 * TextLayerView. Otherwise a press is held back until it is known to be a tap or a drag: a tap
 * ends with its UP sent to NumberLayerView, and a drag is replayed into DrawingView from a
 * synthesized DOWN. While unlocked it consumes every touch without forwarding it. Events are
 * shifted into each target's own coordinates before dispatch, and the layer sizes itself to the
 * grid's measured size.
 */
package com.belrelin.caiwang.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class EventLayerView extends View {
    private static final String TAG = "EventLayerView";
    /**
     * A move of more than 10 px on either axis from the DOWN point turns a tap into a drag; from a
     * DOWN at (100, 100), a MOVE to (105, 112) qualifies because the y delta is 12.
     */
    private static final float TOUCH_SLOP = 10f; // 触摸阈值
    
    // 触摸模式
    private static final int MODE_CLICK = 0;    // 点击模式
    private static final int MODE_DRAW = 1;     // 绘制模式
    private static final int MODE_TEXT = 2;     // 文本模式
    
    // 相关视图引用
    private DrawingView drawingView;
    private GridLayerView numberGridView;
    private NumberLayerView textOverlayView;
 
    private TextLayerView textLayerView;
    
    // 跟踪变量
    private boolean isTracking = false;
    private float touchStartX;
    private float touchStartY;
    private boolean hasMoved = false;
    /**
     * Starts locked; while it is false, onTouchEvent swallows every event.
     */
    private boolean isLocked = true;
    /**
     * Kept so the DOWN later synthesized for DrawingView carries the original press's down time.
     */
    private long lastDownTime;
    /**
     * Reset to MODE_CLICK on each DOWN and switched to MODE_DRAW once a drag is detected.
     */
    private int currentMode = MODE_CLICK;
    
    // 调试信息
    private float debugX = -1;
    private float debugY = -1;
    private boolean showDebugInfo = true;
    private Paint debugPaint;
    
    public EventLayerView(Context context) {
        super(context);
        init();
    }
    
    public EventLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public EventLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        // 设置背景透明，避免遮挡下面的视图
        setBackgroundColor(Color.TRANSPARENT);
        
        // 关键设置：确保视图可以接收事件
        setClickable(true);
        setFocusable(true);
        
        // 设置为可绘制，以便调试可见
        setWillNotDraw(false);
        
        Log.d(TAG, "EventLayerView已初始化，可点击状态: " + isClickable() + ", 可聚焦状态: " + isFocusable());
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // 查找相关视图
        findRelatedViews();
        
        // 延迟执行，确保其他视图已经布局完成
        post(() -> {
            // 确保尺寸与GridLayerView一致
            if (numberGridView != null) {
                // This runs from post, after the current layout pass, so the grid's real width and
                // height are available. The layer's params take those exact pixel sizes, which
                // requests a new layout. Nothing happens if no grid was found when the view was
                // attached.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = numberGridView.getWidth();
                params.height = numberGridView.getHeight();
                setLayoutParams(params);
                
                Log.d(TAG, "更新尺寸与GridLayerView一致: " + params.width + "x" + params.height);
                
                // 设置可点击和可聚焦
                setClickable(true);
                setFocusable(true);
                
                // 检查并报告视图引用状态
                Log.d(TAG, "视图引用状态: GridLayerView=" + (numberGridView != null) + 
                            ", DrawingView=" + (drawingView != null) +
                            ", NumberLayerView=" + (textOverlayView != null) +
                            ", TextLayerView=" + (textLayerView != null));
            }
        });
    }
    
    /**
     * 查找父视图中的相关组件
     */
    private void findRelatedViews() {
        // Only a FrameLayout parent is scanned; with any other parent the existing references are
        // left as they were, not cleared.
        ViewParent parent = getParent();
        if (parent instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) parent;
            
            // 重置所有视图引用
            textOverlayView = null;
            // All four references are cleared before the scan, so a view that is no longer a
            // sibling is not kept.
            drawingView = null;
            numberGridView = null;
            textLayerView = null;
            
            // 获取所有子视图
            int childCount = frameLayout.getChildCount();
            Log.d(TAG, "父视图中共有 " + childCount + " 个子视图");
            
            // Each child is matched by type; if two children share a type, the later one in child
            // order replaces the earlier one.
            for (int i = 0; i < childCount; i++) {
                View child = frameLayout.getChildAt(i);
                Log.d(TAG, "子视图 " + i + ": " + child.getClass().getSimpleName() + 
                      ", 可见性: " + (child.getVisibility() == VISIBLE ? "可见" : "不可见"));
                
                if (child instanceof NumberLayerView) {
                    textOverlayView = (NumberLayerView) child;
                    Log.d(TAG, "找到NumberLayerView");
                } else if (child instanceof DrawingView) {
                    drawingView = (DrawingView) child;
                    Log.d(TAG, "找到DrawingView");
                }  else if (child instanceof GridLayerView) {
                    numberGridView = (GridLayerView) child;
                    Log.d(TAG, "找到GridLayerView");
                } else if (child instanceof TextLayerView) {
                    textLayerView = (TextLayerView) child;
                    Log.d(TAG, "找到TextLayerView");
                }
            }
            
            // 检查每个引用的有效性
            if (textOverlayView == null) Log.e(TAG, "未找到NumberLayerView");
            if (drawingView == null) Log.e(TAG, "未找到DrawingView");
            if (numberGridView == null) Log.e(TAG, "未找到GridLayerView");
            if (textLayerView == null) Log.e(TAG, "未找到TextLayerView");
        } else {
            Log.e(TAG, "父视图不是FrameLayout，无法查找相关视图");
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        
        // 如果未锁定，直接消费事件
        if (!isLocked) {
            // Unlocked, the event is consumed and nothing is forwarded, so no sibling receives
            // touches through this layer.
            return true;
        }
        
        // 记录最后一次触摸位置用于调试
        debugX = x;
        debugY = y;
        invalidate();
        
        // 记录事件类型
        Log.d(TAG, "触摸事件: " + getActionName(event.getAction()) + " 位置: x=" + x + ", y=" + y);
        
        // 确保有必要的视图引用
        if (numberGridView == null || drawingView == null || textOverlayView == null || textLayerView == null) {
            // All four references are required, and a missing one triggers a fresh scan of the
            // parent.
            Log.e(TAG, "视图引用不完整: GridLayerView=" + (numberGridView != null) + 
                       ", DrawingView=" + (drawingView != null) +
                       ", NumberLayerView=" + (textOverlayView != null) +
                       ", TextLayerView=" + (textLayerView != null));
            // 尝试重新查找视图
            findRelatedViews();
            
            // 如果仍然找不到，则不处理事件
            if (numberGridView == null || drawingView == null || textOverlayView == null || textLayerView == null) {
                // Returning false here for a DOWN means this view gets no further events of that
                // gesture.
                return false;
            }
        }
        
        // 检查触摸是否在期号列区域
        boolean isInIssueColumn = x < numberGridView.getIssueColumnWidth();
        
        // 特殊情况：如果在期号列区域且NumberGridView未锁定，直接将事件传递给NumberGridView
        if (isInIssueColumn && !isLocked) {
            Log.d(TAG, "在期号列区域且NumberGridView未锁定，将事件传递给NumberGridView");
            dispatchTouchEventToView(numberGridView, event);
            return true;
        }

        // 首先让TextLayerView处理点击事件
        if (isLocked && textLayerView != null) {
            // TextLayerView sees every locked event first, DOWN, MOVE and UP alike, converted to
            // its coordinates. Any event it reports as handled ends here, so the tracking state
            // below is not updated for that event.
            if (dispatchTouchEventToView(textLayerView, event)) {
                Log.d(TAG, "TextLayerView处理了事件");
                return true;
            }
        }
        
        // 下面是EventLayerView自己处理事件的逻辑
        // 处理模式: 点击 -> 交给NumberLayerView处理; 绘制 -> 传递给DrawingView
        
        switch (event.getAction()) {
            // A DOWN is only recorded, not forwarded, so no target sees the press until the
            // gesture is classed as a tap or a drag.
            case MotionEvent.ACTION_DOWN:
                // 记录触摸起始位置
                touchStartX = x;
                touchStartY = y;
                isTracking = true;
                hasMoved = false;
                lastDownTime = event.getDownTime();
                
                // 默认为点击模式
                currentMode = MODE_CLICK;
                
                // 不要立即传递DOWN事件，等到确认是哪种意图后再说
                Log.d(TAG, "DOWN事件已处理，开始跟踪触摸");
                return true;
                
            // isInIssueColumn is recomputed from each event's x, so one gesture can be treated
            // differently once the finger crosses the issue column edge.
            case MotionEvent.ACTION_MOVE:
                if (!isTracking) {
                    return true;
                }
                
                // 检查移动距离是否超过阈值
                float moveDeltaX = Math.abs(x - touchStartX);
                float moveDeltaY = Math.abs(y - touchStartY);
                
                // Distance is measured from the DOWN point on every MOVE, not from the previous
                // event. Even in draw mode, a MOVE that comes back within 10 px of the start on
                // both axes is not forwarded.
                if (moveDeltaX > TOUCH_SLOP || moveDeltaY > TOUCH_SLOP) {
                    hasMoved = true;
                    
                    // 检测到移动，切换到绘制模式并确保DrawingView跟踪
                    if (currentMode == MODE_CLICK && !isInIssueColumn) {
                        currentMode = MODE_DRAW;
                        
                        // 将之前缓存的DOWN事件发送给DrawingView
                        if (drawingView != null) {
                            // The replayed DOWN carries the original down time and start
                            // coordinates, so DrawingView begins its stroke where the finger first
                            // touched rather than where the slop was crossed.
                            MotionEvent downEvent = MotionEvent.obtain(
                                lastDownTime,
                                System.currentTimeMillis(),
                                MotionEvent.ACTION_DOWN,
                                touchStartX,
                                touchStartY,
                                event.getMetaState()
                            );
                            dispatchTouchEventToView(drawingView, downEvent);
                            // The synthesized event is recycled once dispatched, because
                            // dispatchTouchEventToView works on its own copy.
                            downEvent.recycle();
                            Log.d(TAG, "开始绘图，发送DOWN事件给DrawingView");
                        }
                    }
                    
                    // 绘制模式，传递给DrawingView
                    if (drawingView != null && currentMode == MODE_DRAW && !isInIssueColumn) {
                        // The current MOVE follows the replayed DOWN in the same step, so the
                        // first forwarded move is already past the slop.
                        dispatchTouchEventToView(drawingView, event);
                        Log.d(TAG, "继续绘图，发送MOVE事件给DrawingView");
                    }
                }

                return true;
                
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP: 模式=" + (currentMode == MODE_CLICK ? "点击" : "绘制") + 
                        ", 是否在期号列=" + isInIssueColumn + ", 是否移动=" + hasMoved);
                
                if (isTracking) {
                    // NumberLayerView is sent only the UP of a tap, never a DOWN, and only when
                    // the release is outside the issue column; a release inside the column, or
                    // after movement, does nothing in click mode.
                    if (currentMode == MODE_CLICK && !hasMoved && !isInIssueColumn) {
                        // 点击模式且未移动，交给NumberLayerView处理
                        if (textOverlayView != null) {
                            dispatchTouchEventToView(textOverlayView, event);
                            Log.d(TAG, "处理点击事件，切换球形");
                        }
                    } else if (currentMode == MODE_DRAW) {
                        // 绘制模式，传递给DrawingView
                        if (drawingView != null) {
                            dispatchTouchEventToView(drawingView, event);
                            Log.d(TAG, "结束绘图，发送UP事件给DrawingView");
                        }
                    }
                }
                
                // currentMode is left as it is here and reset by the next DOWN.
                isTracking = false;
                hasMoved = false;
                return true;
                
            case MotionEvent.ACTION_CANCEL:
                // 取消事件，处于绘图模式时通知DrawingView停止绘图
                if (currentMode == MODE_DRAW && drawingView != null) {
                    dispatchTouchEventToView(drawingView, event);
                    Log.d(TAG, "取消绘图，发送CANCEL事件给DrawingView");
                }

                isTracking = false;
                hasMoved = false;
                return true;
        }
        
        // Actions without a case, such as a second pointer going down, end here and are reported
        // as unhandled.
        return false;
    }
    
    /**
     * 将触摸事件分发给指定视图
     * 
     * @param view 目标视图
     * @param event 触摸事件
     * @return 视图是否处理了事件
     */
    private boolean dispatchTouchEventToView(View view, MotionEvent event) {
        if (view == null) {
            Log.e(TAG, "目标视图为空，无法分发事件");
            return false;
        }
        
        String viewName = "未知视图";
        if (view instanceof NumberLayerView) {
            viewName = "NumberLayerView";
        } else if (view instanceof DrawingView) {
            viewName = "DrawingView";
        }  else if (view instanceof GridLayerView) {
            viewName = "GridLayerView";
        } else if (view instanceof TextLayerView) {
            viewName = "TextLayerView";
        }
        
        Log.d(TAG, "分发" + getActionName(event.getAction()) + "事件给" + viewName + 
              ", 位置: x=" + event.getX() + ", y=" + event.getY() + 
              ", 视图可见性: " + (view.getVisibility() == View.VISIBLE ? "可见" : "不可见") +
              ", 视图启用状态: " + view.isEnabled());
        
        // 计算相对坐标
        float offsetX = event.getX() + getLeft() - view.getLeft();
        float offsetY = event.getY() + getTop() - view.getTop();
        
        // 创建新事件，设置正确的坐标
        MotionEvent newEvent = MotionEvent.obtain(event);
        newEvent.setLocation(offsetX, offsetY);
        
        // 分发事件
        boolean handled = view.dispatchTouchEvent(newEvent);
        newEvent.recycle();
        
        Log.d(TAG, viewName + (handled ? "处理了" : "未处理") + "事件");
        return handled;
    }
    
    /**
     * 获取动作名称
     */
    private String getActionName(int action) {
        // The raw getAction value is compared, so multi-touch actions log as UNKNOWN.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "DOWN";
            case MotionEvent.ACTION_MOVE:
                return "MOVE";
            case MotionEvent.ACTION_UP:
                return "UP";
            case MotionEvent.ACTION_CANCEL:
                return "CANCEL";
            default:
                return "UNKNOWN";
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // 如果尚未获取到numberGridView，尝试重新查找
        if (numberGridView == null) {
            // The parent is scanned again here only while no grid has been found.
            findRelatedViews();
        }
        
        // 如果获取到numberGridView，设置与它一致的尺寸
        if (numberGridView != null && numberGridView.getMeasuredHeight() > 0) {
            // FrameLayout measures children in child order, so the grid's size comes from this
            // pass only if the grid precedes this layer; a grid with zero measured height leaves
            // the default measurement in place.
            int gridViewWidth = numberGridView.getMeasuredWidth();
            int gridViewHeight = numberGridView.getMeasuredHeight();
            setMeasuredDimension(gridViewWidth, gridViewHeight);
            Log.d(TAG, "EventLayerView尺寸与NumberGridView一致: " + 
                  gridViewWidth + "x" + gridViewHeight);
        }
    }
    
    /**
     * 设置锁定状态
     */
    public void setLocked(boolean locked) {
        // This changes only the routing: locked enables the tap and drag handling above, and
        // unlocked makes onTouchEvent consume every event.
        this.isLocked = locked;
    }

}
