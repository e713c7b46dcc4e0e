/*
 * A FrameLayout that turns off child clipping, moves any NumberLayerView child to the end of its
 * drawing order once inflated, and sizes itself and its other children to the height of its first
 * GridLayerView child. Measuring runs the normal FrameLayout pass first and then overrides the
 * result, keeping the width the parent allowed, while the draw overrides only add logging around
 * the default drawing.
 */
package com.belrelin.caiwang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 自定义FrameLayout，用于确保TextOverlayView始终置于顶层
 */
public class CustomFrameLayout extends FrameLayout {
    private static final String TAG = "CustomFrameLayout";
    
    private boolean isLocked = true;
    private float issueColumnWidth = 0;
    
    public CustomFrameLayout(Context context) {
        super(context);
        init();
    }
    
    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        // 关闭子视图裁剪，确保覆盖层可见
        setClipChildren(false);
        // Padding clipping is also turned off, so children can draw into the padding area as well
        // as past their own bounds.
        setClipToPadding(false);
        
        Log.d(TAG, "CustomFrameLayout 已初始化");
    }
    
    /**
     * 设置锁定状态
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }
    
    /**
     * 设置期号列宽度
     */
    public void setIssueColumnWidth(float width) {
        this.issueColumnWidth = width;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // 确保TextOverlayView在最顶层
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // bringToFront moves the child to the end of the child list, and FrameLayout draws
            // children in list order, so this layer is drawn over the others.
            if (child instanceof NumberLayerView) {
                child.bringToFront();
                Log.d(TAG, "TextOverlayView 已置于顶层");
            }
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Log.d(TAG, "CustomFrameLayout dispatchDraw");
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        Log.d(TAG, "绘制子视图: " + child.getClass().getSimpleName() + 
                ", 可见性: " + (child.getVisibility() == VISIBLE ? "可见" : "不可见"));
        return result;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // 获取NumberGridView的尺寸
        GridLayerView numberGridView = null;
        // Only the first GridLayerView found is used as the size source.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GridLayerView) {
                numberGridView = (GridLayerView) child;
                break;
            }
        }
        
        // With no grid, or a grid measured to zero height, the plain FrameLayout result from
        // super.onMeasure stands.
        if (numberGridView != null && numberGridView.getMeasuredHeight() > 0) {
            // 获取NumberGridView的测量高度
            int gridViewHeight = numberGridView.getMeasuredHeight();
            // The width comes from the normal pass and the height from the grid: a layout given
            // 1080 px of width and holding a grid measured 2400 px tall reports 1080x2400,
            // whatever height the parent offered.
            int gridViewWidth = getMeasuredWidth();  // 使用父布局提供的宽度约束
            
            // 设置与NumberGridView相同的尺寸
            setMeasuredDimension(gridViewWidth, gridViewHeight);
            
            // 确保所有子视图都使用相同的高度
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The grid is skipped because it is the height source; every other child gets a
                // fixed height equal to it, replacing any earlier height in its layout params,
                // including match_parent or wrap_content.
                if (!(child instanceof GridLayerView)) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    params.height = gridViewHeight;
                    child.setLayoutParams(params);
                }
            }
            
            Log.d(TAG, "CustomFrameLayout尺寸与NumberGridView一致: " + 
                  gridViewWidth + "x" + gridViewHeight);
        }
    }
}
