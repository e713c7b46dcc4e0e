/*
 * Shows text boxes that the user can place over the page, then drag, resize, delete or double-tap
 * to edit. Each box is a TextItem held in one list, and the list order is both the draw order and
 * the reverse of the hit-test order. Every add, update, remove, move or resize is sent to the
 * registered listener as an UndoManager.TextOperationData record. The undo and redo methods take
 * those records back and replay them against the list, with isUndoing set so that no new records
 * are produced during replay. One TextPaint is shared by measuring and drawing, and the whole set
 * can be saved to and loaded from a JSONObject.
 */
package com.belrelin.caiwang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.belrelin.caiwang.model.UndoManager;
import com.belrelin.caiwang.utils.PenManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a CustomNestedScrollView.ScrollListener, the view receives a row range, draw-all requests and
 * redraw requests from the scroll container through the three overrides near the end of the class.
 */
public class TextLayerView extends View  implements CustomNestedScrollView.ScrollListener {
        /**
         * Later entries are drawn over earlier ones, and getTextItemAt searches from the end, so
         * the last item is the topmost one for both drawing and touch.
         */
        private List<TextItem> textItems;
        /**
         * At most one item is selected. Its showBorder flag can turn false while it stays
         * selected, because the hide timer clears only the border, and the delete and resize
         * buttons respond only while the border is shown.
         */
        private TextItem selectedTextItem;
        private Paint borderPaint;
        private Paint deleteBtnPaint;
        private Paint resizeBtnPaint;
        /**
         * Shared by measuring (add, update, resize) and drawing. Each draw overwrites its size,
         * color, style and stroke width, so the settings left by the last draw carry into any
         * later measurement.
         */
        private TextPaint textPaint;

        // 触摸相关变量
        private float lastTouchX;
        /**
         * lastTouchX and lastTouchY hold the previous event position during a drag, so each
         * ACTION_MOVE shifts the item by the delta since the last event, not since the finger went
         * down.
         */
        private float lastTouchY;
        /**
         * isMoving and isResizing are set on ACTION_DOWN and cleared on ACTION_UP or
         * ACTION_CANCEL. The resize branch returns before the move branch can run, so a single
         * gesture sets only one of them.
         */
        private boolean isMoving = false;
        private boolean isResizing = false;
        private boolean isEditing = false;
        /**
         * Event time in milliseconds of the last ACTION_DOWN on an item that did not open the
         * editor. It is compared with the next down on the same selected item to detect a double
         * tap.
         */
        private long lastDownTime = 0;
        /**
         * A copy made with the copy constructor, so it keeps the item's id. It becomes oldItem of
         * the RESIZE record and is set back to null when the gesture ends.
         */
        private TextItem originalResizeItem = null; // 保存调整大小开始时的对象状态
        /**
         * originalX and originalY are compared with the final position on ACTION_UP to decide
         * whether a MOVE record is worth sending.
         */
        private float originalX; // 保存移动开始时的原始位置
        private float originalY;

        // 常量
        private static final float BTN_RADIUS = 20f;
        /**
         * Three times this value, 60 px, is added to the measured text on each axis to form the
         * box, and the drawing code insets the text 30 px from the box's left and top. The
         * background rectangle uses 0.6 times this value, 12 px, as its corner radius.
         */
        private static final float BORDER_PADDING = 20f;
        /**
         * Extra width given to the StaticLayout beyond the widest measured line, so the layout
         * does not wrap a line that exactly fits its ink bounds.
         */
        private static final float STATIC_LAYOUT_EXTRA_WIDTH = 20f;
        /**
         * Alpha on the 0 to 255 scale for the colored block behind STYLE_TRANSPARENT_BG text,
         * which leaves the block a little under half opaque.
         */
        private static final int BG_ALPHA = 120;
        /**
         * Starts true. onTouchEvent handles gestures only while this is true and returns false
         * otherwise. Drawing does not depend on it.
         */
        private boolean isLocked = true;
    private static final String TAG = "TextLayerView";
    /**
     * Set for the whole of undoLastTextOperation and redoLastTextOperation. notifyTextChanged
     * drops records while it is true, so replaying history does not add to that history.
     */
    private boolean isUndoing = false; // 标记是否正在进行撤销操作
    private OnTextChangedListener textChangedListener;
    /**
     * onTextChanged receives each recorded edit. onTextEdit is called on a double tap with the
     * tapped item, and the view does not open an editor itself.
     */
    public interface OnTextChangedListener {
        void onTextChanged(UndoManager.TextOperationData operation);
        void onTextEdit(TextItem textItem);
    }

    // 文字样式常量
    public static final int STYLE_SOLID = 0;  // 实体样式
    /**
     * The style value chooses the painting. STYLE_SOLID draws the text in the item color, and
     * STYLE_TRANSPARENT_BG draws white text on a half-transparent block of the item color.
     */
    public static final int STYLE_TRANSPARENT_BG = 1;  // 透明背景样式
    // 隐藏边框的Runnable
    private Runnable hideBorderRunnable;
    // 标记是否正在操作文字（移动或调整大小）
    private boolean isOperating = false;
    
    // 保存加载的TextOperationData列表
    private java.util.List<UndoManager.TextOperationData> loadedTextOperations = new java.util.ArrayList<>();

    // 撤销UPDATE前的新状态，供重做时恢复
    private final java.util.Map<UndoManager.TextOperationData, TextItem> undoneUpdates = new java.util.IdentityHashMap<>();
    
        /**
         * All three constructors run init, so paints, the font and the hide runnable exist
         * whichever way the view is inflated.
         */
        public TextLayerView(Context context) {
            super(context);
            init();
        }

        public TextLayerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public TextLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Builds the list, paints and hide runnable once. Nothing here depends on the view's size,
         * so it is safe to call from a constructor before layout.
         */
        private void init() {
            textItems = new ArrayList<>();

            // 初始化画笔
            borderPaint = new Paint();
            borderPaint.setColor(Color.BLUE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(2);

            // 初始化文字画笔
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.LEFT);

            // 尝试加载自定义字体，如果失败则使用系统默认字体
            Typeface customTypeface;
            try {
                // createFromAsset throws when the asset cannot be read. The catch then uses the
                // default typeface in normal style, so textPaint always ends up with some
                // typeface.
                customTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/NimbusRomDGR Bold.ttf");
                Log.d(TAG, "成功加载自定义字体");
            } catch (Exception e) {
                // 如果加载自定义字体失败，使用系统默认字体并设置为常规样式
                customTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }
            
            // FILL_AND_STROKE with a 0.05 stroke holds only until the first draw, because
            // drawSingleLineText and drawMultilineText reset the paint to FILL with stroke width
            // 1.
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setStrokeWidth(0.05f); // 设置笔画宽度
            
            textPaint.setTypeface(customTypeface);

            deleteBtnPaint = new Paint();
            deleteBtnPaint.setColor(Color.GRAY);
            deleteBtnPaint.setStyle(Paint.Style.FILL);

            resizeBtnPaint = new Paint();
            resizeBtnPaint.setColor(Color.RED);
            resizeBtnPaint.setStyle(Paint.Style.FILL);
            
            // 初始化隐藏边框的Runnable
            hideBorderRunnable = () -> {
                // 隐藏边框，但不清除选中状态
                if (selectedTextItem != null && !isOperating) {
                    selectedTextItem.showBorder = false;
                    invalidate();
                }
            };
        }

        // 添加文字项
        public TextItem addTextItem(String text, float x, float y, int color, float size, int style) {
            // Passes false, so an ADD record is sent to the listener unless isUndoing is set.
            return addTextItem(text, x, y, color, size, style, false);
        }
        /**
         * Builds the item, measures it into a padded box, appends it as the topmost item, selects
         * it, optionally sends ADD, then starts the border hide timer. The text must be non-null
         * because contains and getTextBounds are called on it. x and y are the box's top-left
         * corner in view coordinates.
         */
        public TextItem addTextItem(String text, float x, float y, int color, float size, int style, boolean skipOperationData) {
            // 记录调用参数
            Log.d(TAG, "addTextItem: 开始添加文字项 text=" + text + ", x=" + x + ", y=" + y + 
                  ", color=" + color + ", size=" + size + ", style=" + style + ", skipNotify=" + skipOperationData);
            
            TextItem textItem = new TextItem();
            textItem.text = text;
            textItem.x = x;
            textItem.y = y;
            textItem.color = color;
            textItem.size = size;
            textItem.style = style;
            textItem.showBorder = true;

            // 计算文字尺寸
            textPaint.setTextSize(size);
            
            // 检查是否包含换行符
            if (text.contains("\n")) {
                // 对于多行文本，计算最长行的宽度
                String[] lines = text.split("\n");
                float maxLineWidth = 0;
                
                textPaint.setTextSize(size);
                for (String line : lines) {
                    // getTextBounds gives the ink bounds of the glyphs, not the advance width, so
                    // leading or trailing spaces add little or nothing to the width.
                    Rect lineBound = new Rect();
                    textPaint.getTextBounds(line, 0, line.length(), lineBound);
                    maxLineWidth = Math.max(maxLineWidth, lineBound.width());
                }
                
                // For a longest line of 300 px on a 1080 px screen, the cap is 980 and min gives
                // 300, and max with 300 + 20 gives 320. For a 1100 px line, min gives 980 and max
                // with 1120 gives 1120, so the layout width comes out as the longest line plus 20.
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // 最大宽度为屏幕宽度减去100像素
                float maxWidth = screenWidth - 100;
                float actualTextWidth = Math.min(maxLineWidth, maxWidth); // 限制在屏幕宽度内
                float staticLayoutWidth = Math.max(actualTextWidth, maxLineWidth + STATIC_LAYOUT_EXTRA_WIDTH);
                
                // A spacing multiplier of 1.0, extra spacing of 0 and includePad false make
                // getHeight the sum of plain line heights. Lines longer than the layout width
                // would wrap here and add height.
                StaticLayout staticLayout = new StaticLayout(text, textPaint, (int)staticLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                
                // 宽高加上边距
                textItem.width = staticLayoutWidth + BORDER_PADDING  * 3;
                textItem.height = staticLayout.getHeight() + BORDER_PADDING * 3;
                
                Log.d(TAG, "addTextItem: 多行文本计算尺寸 width=" + textItem.width + ", height=" + textItem.height + 
                      ", 实际文本宽度=" + actualTextWidth + ", StaticLayout宽度=" + staticLayoutWidth + ", 屏幕宽度=" + screenWidth);
            } else {
                // 单行文本直接按文字边界计算
                Rect textBound = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), textBound);
                // A single line measuring 200 × 40 px gives a 260 × 100 box.
                textItem.width = textBound.width() + BORDER_PADDING  * 3;
                textItem.height = textBound.height() + BORDER_PADDING  * 3;
                
                Log.d(TAG, "addTextItem: 单行文本计算尺寸 width=" + textItem.width + ", height=" + textItem.height);
            }

            textItems.add(textItem);
            Log.d(TAG, "addTextItem: 文字项已添加到列表，当前列表大小=" + textItems.size());

            // 选中新添加的文字
            if (selectedTextItem != null) {
                selectedTextItem.showBorder = false;
            }
            selectedTextItem = textItem;
            
            // 添加文字的同时自动增加操作数据（除非明确跳过）
            if (!skipOperationData) {
                UndoManager.TextOperationData operationData = 
                    new UndoManager.TextOperationData("ADD", textItem);
                notifyTextChanged(operationData);
            }
            
            // 3秒后自动隐藏边框（但不清除选中状态）
            if (!isOperating) {
                removeCallbacks(hideBorderRunnable);
                postDelayed(hideBorderRunnable, 3000);
            }

            Log.d(TAG, "addTextItem: 调用invalidate()刷新视图");
            invalidate();
            return textItem;
        }

    // 在可见区域添加文字
    public TextItem addText(String text, int color, int fontSize, boolean isHollow, boolean skipOperationData) {
        Log.d(TAG, "addText: 开始添加文字 text=" + text + ", color=" + color + ", size=" + fontSize + 
              ", isHollow=" + isHollow + ", skipNotify=" + skipOperationData);
        
        // 检查视图状态
        Log.d(TAG, "addText: 视图尺寸=" + getWidth() + "x" + getHeight() + 
              ", 可见性=" + (getVisibility() == View.VISIBLE ? "可见" : "不可见"));
        
        // 如果文本为空，直接返回null
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "addText: 文本为空");
            return null;
        }
        
        // 计算文字位置
        float x = 100; // 默认x位置
        float y = 100; // 默认y位置
        
        // 根据父容器和视图尺寸计算文字位置
        if (getParent() != null && ((ViewGroup)getParent()).getParent() instanceof NestedScrollView) {
            // 如果有可滚动父容器，添加到可见区域中心
            NestedScrollView scrollView = (NestedScrollView) ((ViewGroup)getParent()).getParent();
            int scrollY = scrollView.getScrollY();
            int visibleHeight = scrollView.getHeight();
            
            // 计算可见区域中心位置
            x = getWidth() / 2f - 100;
            // With a view 1080 px wide, scrollY 2000 and a visible height of 1600, the text lands
            // at x = 440, y = 2000 + 800 − 50 = 2750, near the middle of what is on screen.
            y = scrollY + visibleHeight / 2f - 50;
            
            Log.d(TAG, "addText: 使用可见区域位置 scrollY=" + scrollY + ", visibleHeight=" + visibleHeight + 
                  ", x=" + x + ", y=" + y);
        } else {
            // Before layout, getWidth and getHeight are 0, so the defaults of (100, 100) stay in
            // place.
            if (getWidth() > 0 && getHeight() > 0) {
                // 如果视图尺寸有效，水平居中
                x = getWidth() / 2f - 100;
                y = 200; // 固定位置
            }
            Log.d(TAG, "addText: 使用默认位置 x=" + x + ", y=" + y);
        }
        
        // 获取文字大小
        float textSize = PenManager.getInstance(getContext()).getTextSize();
        
        // 创建文字项
        TextItem textItem = addTextItem(text, x, y, color, textSize, isHollow ? STYLE_TRANSPARENT_BG : STYLE_SOLID, skipOperationData);
        Log.d(TAG, "addText: 文字添加完成，返回item=" + (textItem != null ? textItem.id : "null"));
        
        // 刷新视图
        if (getParent() != null) {
            ((ViewGroup)getParent()).requestLayout();
        }
        postInvalidate();
        
        return textItem;
    }
    
    public TextItem addText(String text, int color, int fontSize, boolean isHollow) {
        return addText(text, color, fontSize, isHollow, false);
    }

    /**
     * 从TextOperationData恢复添加文字项（用于撤销操作），不产生新的操作数据
     */
    public TextItem addTextFromData(UndoManager.TextOperationData data, boolean skipOperationData) {
        if (data == null || data.text == null) {
            return null;
        }
        // Centers a box assumed to be 200 × 100 px. For a 1080 × 1920 view, the item starts at
        // (440, 910). redoLastTextOperation overwrites this position afterwards.
        float x = (getWidth() - 200) / 2f;
        float y = (getHeight() - 100) / 2f;
        // The record keeps hollowness as a boolean, so it is mapped back to the two style
        // constants here.
        int style = data.isHollow ? STYLE_TRANSPARENT_BG : STYLE_SOLID;
        return addTextItem(data.text, x, y, data.color, data.size, style, true); 
    }
    
    /**
     * 从TextOperationData恢复添加文字项（用于撤销操作）- 重载方法
     */
    public TextItem addTextFromData(UndoManager.TextOperationData data) {
        return addTextFromData(data, false);
    }

    /**
     * 获取最后一个文字项
     */
    public TextItem getLastTextItem() {
        if (textItems.isEmpty()) {
            return null;
        }
        return textItems.get(textItems.size() - 1);
    }

    /**
     * 删除指定的文字项
     */
    public void removeTextItem(TextItem textItem) {
        // TextItem does not override equals, so contains and remove match by reference, and a copy
        // with the same id does not count.
        if (textItems.contains(textItem)) {
            // 创建删除操作数据
            UndoManager.TextOperationData operationData = 
                new UndoManager.TextOperationData("REMOVE", textItem);
            // The REMOVE record is sent before the item leaves the list, so the listener can still
            // look up its index or id.
            notifyTextChanged(operationData);
            
            textItems.remove(textItem);
            
            if (selectedTextItem == textItem) {
                selectedTextItem = null;
            }
            
            invalidate();
        }
    }

    /**
     * 更新文字内容
     */
    public void updateTextItem(TextItem textItem, String newText, int newColor, float newSize, int newStyle) {
        if (textItems.contains(textItem)) {
            // 记录更新前的状态
            TextItem oldItem = new TextItem(textItem);
            
            textItem.text = newText;
            textItem.color = newColor;
            textItem.size = newSize;
            textItem.style = newStyle;
            
            // 重新计算文字尺寸
            textPaint.setTextSize(newSize);
            
            // 检查是否包含换行符
            if (newText.contains("\n")) {
                // 对于多行文本，计算最长行的宽度
                String[] lines = newText.split("\n");
                float maxLineWidth = 0;
                
                textPaint.setTextSize(newSize);
                for (String line : lines) {
                    Rect lineBound = new Rect();
                    textPaint.getTextBounds(line, 0, line.length(), lineBound);
                    maxLineWidth = Math.max(maxLineWidth, lineBound.width());
                }
                
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // 最大宽度为屏幕宽度减去100像素
                float maxWidth = screenWidth - 100;
                float actualTextWidth = Math.min(maxLineWidth, maxWidth); // 限制在屏幕宽度内
                float staticLayoutWidth = Math.max(actualTextWidth, maxLineWidth + STATIC_LAYOUT_EXTRA_WIDTH);
                
                StaticLayout staticLayout = new StaticLayout(newText, textPaint, (int)staticLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                
                // 宽高加上边距
                textItem.width = staticLayoutWidth + BORDER_PADDING  * 3;
                textItem.height = staticLayout.getHeight() + BORDER_PADDING * 3;
            } else {
                // 单行文本直接按文字边界计算
                Rect textBound = new Rect();
                textPaint.getTextBounds(newText, 0, newText.length(), textBound);
                textItem.width = textBound.width() + BORDER_PADDING  * 3;
                textItem.height = textBound.height() + BORDER_PADDING  * 3;
            }
            
            // 创建更新操作数据
            UndoManager.TextOperationData operationData = 
                new UndoManager.TextOperationData("UPDATE", textItem);
            operationData.oldItem = oldItem;
            notifyTextChanged(operationData);
            
            // Restarts the 3 s hide timer, unless a drag or resize is in progress.
            if (!isOperating) {
                removeCallbacks(hideBorderRunnable);
                postDelayed(hideBorderRunnable, 3000);
            }
            
            invalidate();
        }
    }

    /**
     * 删除所有文字
     */
    public void clearAllText() {
        if (!textItems.isEmpty()) {
            textItems.clear();
            selectedTextItem = null;
            invalidate();
        }
    }

    // 设置锁定状态
    public void setLocked(boolean locked) {
            // Affects only onTouchEvent. While unlocked, touches are declined, and items still
            // draw.
            this.isLocked = locked;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isDrawAll) {
                startRow = 0;
                endRow = 0;
                isDrawAll = false;
            }

            Log.d(TAG, "onDraw: 绘制文字项数量=" + textItems.size() + ", 视图尺寸=" + getWidth() + "x" + getHeight());
            
            // 确保textItems不为空
            if (textItems == null) {
                Log.e(TAG, "onDraw: textItems为空");
                textItems = new ArrayList<>();
                return;
            }
            
            // 绘制所有文字项
            for (TextItem item : textItems) {
                if (item == null) {
                    Log.e(TAG, "onDraw: 文字项为空");
                    continue;
                }
                
                Log.d(TAG, "onDraw: 绘制文字项 text=" + item.text + ", x=" + item.x + ", y=" + item.y + 
                      ", color=" + item.color + ", size=" + item.size);
                drawTextItem(canvas, item);
            }
        }

        // 绘制单个文字项
        private void drawTextItem(Canvas canvas, TextItem item) {
            // 设置画笔属性
            textPaint.setTextSize(item.size);

            if (item.text.contains("\n")) {
                drawMultilineText(canvas, item);
            }else {
                drawSingleLineText(canvas, item);
            }

            // 如果是选中状态，绘制边框和控制按钮
            if (item.showBorder) {
                drawBorderAndControls(canvas, item);
            }
        }

        // 绘制单行文字
        private void drawSingleLineText(Canvas canvas, TextItem item) {
            Rect textBound = new Rect();
            textPaint.getTextBounds(item.text, 0, item.text.length(), textBound);
            float textWidth = textBound.width();
            float textHeight = textBound.height();

            // 样式1：实体样式
            if (item.style == STYLE_SOLID) {
                textPaint.setColor(item.color);
                textPaint.setStyle(Paint.Style.FILL); // 使用填充样式确保文字完全不透明
                textPaint.setStrokeWidth(1); // 设置笔画宽度，防止颜色渐变
            }
            // 样式2：白字+色块
            else if (item.style == STYLE_TRANSPARENT_BG) {
                // 绘制半透明背景
                Paint bgPaint = new Paint();
                bgPaint.setColor(item.color);
                bgPaint.setAlpha(BG_ALPHA);
                bgPaint.setStyle(Paint.Style.FILL);

                // The block spans from 6 px inside the box's top-left corner to text width or
                // height + 54. With a 260 × 100 box around 200 × 40 text, that is x + 6 to x + 254
                // and y + 6 to y + 94, leaving a 6 px margin inside each edge.
                RectF bgRect = new RectF(
                        item.x + 30 - 24,
                        item.y + 30 - 24,
                        item.x + 30 + textWidth + 24,
                        item.y + 30 + textHeight + 24
                );

                // Corner radius 0.6 × 20 = 12 px on both axes.
                canvas.drawRoundRect(bgRect, BORDER_PADDING * 0.6f, BORDER_PADDING * 0.6f, bgPaint);

                // 绘制白色文字
                textPaint.setColor(Color.WHITE);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(1); // 设置笔画宽度，防止颜色渐变
            }

            // 绘制文字 - 基线距底边30像素
            canvas.drawText(item.text, 
                           item.x + 30, 
                           item.y + item.height - 30, 
                           textPaint);
        }

        // 绘制多行文字
        private void drawMultilineText(Canvas canvas, TextItem item) {
            textPaint.setTextSize(item.size);
            
            // 计算文本的实际宽度
            String[] lines = item.text.split("\n");
            float maxLineWidth = 0;
            
            for (String line : lines) {
                Rect lineBound = new Rect();
                textPaint.getTextBounds(line, 0, line.length(), lineBound);
                maxLineWidth = Math.max(maxLineWidth, lineBound.width());
            }
            
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // 最大宽度为屏幕宽度减去100像素
            float maxWidth = screenWidth - 100;
            float actualTextWidth = Math.min(maxLineWidth, maxWidth); // 限制在屏幕宽度内
            float staticLayoutWidth = Math.max(actualTextWidth, maxLineWidth + STATIC_LAYOUT_EXTRA_WIDTH);
            
            // 创建静态布局
            StaticLayout staticLayout = new StaticLayout(
                item.text,
                textPaint,
                (int)staticLayoutWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            );
            
            float textWidth = staticLayoutWidth;
            float textHeight = staticLayout.getHeight();
            
            // 样式2：白字+色块
            if (item.style == STYLE_TRANSPARENT_BG) {
                // 绘制半透明背景
                Paint bgPaint = new Paint();
                bgPaint.setColor(item.color);
                bgPaint.setAlpha(BG_ALPHA);
                bgPaint.setStyle(Paint.Style.FILL);
                
                // The same 6 px inset block as the single-line case, but sized from the layout
                // width (longest line + 20) and the layout height.
                RectF bgRect = new RectF(
                    item.x + 30 - 24,
                    item.y + 30 - 24,
                    item.x + 30 + textWidth + 24,
                    item.y + 30 + textHeight + 24
                );
                
                canvas.drawRoundRect(bgRect, BORDER_PADDING * 0.6f, BORDER_PADDING * 0.6f, bgPaint);
                
                // 绘制白色文字
                textPaint.setColor(Color.WHITE);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(1);
            } else {
                textPaint.setColor(item.color);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setStrokeWidth(1);
            }
            
            // 保存画布状态
            canvas.save();
            
            // 移动到文字起始位置 - 保持30像素边距
            canvas.translate(item.x + 30, item.y + 30);
            
            // 绘制多行文字
            staticLayout.draw(canvas);
            
            // 恢复画布状态
            canvas.restore();
        }

        // 绘制边框和控制按钮
        private void drawBorderAndControls(Canvas canvas, TextItem item) {
            // 绘制边框
            canvas.drawRect(
                    item.x,
                    item.y,
                    item.x + item.width,
                    item.y + item.height,
                    borderPaint
            );

            // 绘制删除按钮
            float deleteX = item.x + item.width;
            float deleteY = item.y;
            canvas.drawCircle(deleteX, deleteY, BTN_RADIUS, deleteBtnPaint);
            
            // 创建画笔用于绘制图标
            Paint iconPaint = new Paint();
            iconPaint.setColor(Color.WHITE);
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(3);
            iconPaint.setAntiAlias(true);
            
            // 绘制删除图标（叉号）
            float iconSize = 14f;
            // 绘制叉号
            canvas.drawLine(deleteX - iconSize, deleteY - iconSize, 
                           deleteX + iconSize, deleteY + iconSize, iconPaint);
            canvas.drawLine(deleteX + iconSize, deleteY - iconSize, 
                           deleteX - iconSize, deleteY + iconSize, iconPaint);

            // 绘制调整大小按钮
            float resizeX = item.x + item.width;
            float resizeY = item.y + item.height;
            canvas.drawCircle(resizeX, resizeY, BTN_RADIUS, resizeBtnPaint);
            
            // 绘制调整大小图标（双向箭头）
            float arrowSize = 14f;
           // 两端箭头
            canvas.drawLine(resizeX, resizeY, 
                           resizeX + arrowSize, resizeY + arrowSize, iconPaint);
            canvas.drawLine(resizeX + arrowSize, resizeY + arrowSize, 
                           resizeX + arrowSize, resizeY + arrowSize/2, iconPaint);
            canvas.drawLine(resizeX + arrowSize, resizeY + arrowSize, 
                           resizeX + arrowSize/2, resizeY + arrowSize, iconPaint);
            canvas.drawLine(resizeX, resizeY, 
                           resizeX - arrowSize, resizeY - arrowSize, iconPaint);
            canvas.drawLine(resizeX - arrowSize, resizeY - arrowSize, 
                           resizeX - arrowSize, resizeY - arrowSize/2, iconPaint);
            canvas.drawLine(resizeX - arrowSize, resizeY - arrowSize, 
                           resizeX - arrowSize/2, resizeY - arrowSize, iconPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 未锁定时不处理触摸事件
            if (!isLocked) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 优先处理当前选中文字的控制按钮
                    if (selectedTextItem != null && selectedTextItem.showBorder) {
                        // 检查是否点击了删除按钮
                        if (isInDeleteButton(x, y, selectedTextItem)) {
                            // 删除选中的文字
                            removeTextItem(selectedTextItem);
                            return true;
                        }
                        // 检查是否点击了调整大小按钮
                        if (isInResizeButton(x, y, selectedTextItem)) {
                            isResizing = true;
                            isOperating = true; // 标记正在操作
                            lastTouchX = x;
                            lastTouchY = y;
                            // 保存调整大小前的状态
                            originalResizeItem = new TextItem(selectedTextItem);
                            // 移除自动隐藏的Runnable，防止操作时边框消失
                            removeCallbacks(hideBorderRunnable);
                            return true;
                        }
                    }

                    // 检查是否点击了某个文字项
                    TextItem touchedItem = getTextItemAt(x, y);
                    if (touchedItem != null) {
                        // 双击进入编辑模式
                        long downTime = event.getEventTime();
                        // The tapped item must already be selected. A first tap at 1000 ms selects
                        // it and records the time, and a second down at 1250 ms gives 250 < 300,
                        // which opens the editor instead of starting a drag.
                        if (touchedItem == selectedTextItem && downTime - lastDownTime < 300) {
                            isEditing = true;
                            // 通知监听器进入编辑模式
                            if (textChangedListener != null) {
                                textChangedListener.onTextEdit(touchedItem);
                            }
                            return true;
                        }
                        // lastDownTime is updated on every item tap that does not open the editor,
                        // so three quick taps open the editor on the second tap, and the third
                        // starts a new count.
                        lastDownTime = downTime;

                        // 选中该文字项
                        if (selectedTextItem != null && selectedTextItem != touchedItem) {
                            selectedTextItem.showBorder = false;
                        }
                        selectedTextItem = touchedItem;
                        selectedTextItem.showBorder = true;
                        
                        // 开始移动
                        isMoving = true;
                        isOperating = true; // 标记正在操作
                        lastTouchX = x;
                        lastTouchY = y;
                        // 保存移动前的原始位置
                        originalX = selectedTextItem.x;
                        originalY = selectedTextItem.y;

                        // 移除自动隐藏的Runnable，防止操作时边框消失
                        removeCallbacks(hideBorderRunnable);
                        invalidate();
                        return true;
                    } else {
                        // 点击空白处，取消选中
                        if (selectedTextItem != null) {
                            selectedTextItem.showBorder = false;
                            selectedTextItem = null;
                            invalidate();
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The item follows the finger by the delta from the previous event, so the
                    // grab offset inside the box is kept.
                    if (isMoving && selectedTextItem != null) {
                        // 移动文字
                        float dx = x - lastTouchX;
                        float dy = y - lastTouchY;
                        selectedTextItem.x += dx;
                        selectedTextItem.y += dy;
                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                        return true;
                    }

                    if (isResizing && selectedTextItem != null) {
                        // 调整文字大小
                        float width = x - selectedTextItem.x;
                        float height = y - selectedTextItem.y;
                        
                        // The floors of 50 × 30 px keep the target box from collapsing to zero or
                        // going negative when the finger crosses to the left of or above the
                        // corner.
                        width = Math.max(50, width);
                        height = Math.max(30, height);

                        // The smaller ratio wins, so the text never outgrows the dragged rectangle
                        // on either axis.
                        float scale = Math.min(width / selectedTextItem.width, height / selectedTextItem.height);
                        float newSize = selectedTextItem.size * scale;

                        // Width and height are re-measured from the new size, so each later MOVE
                        // scales against the updated box, and the ratio moves toward 1 as the box
                        // catches up with the finger.
                        selectedTextItem.size = newSize;
                        // 重新计算文字尺寸
                        textPaint.setTextSize(newSize);
                        
                        // 检查是否包含换行符
                        if (selectedTextItem.text.contains("\n")) {
                            String[] lines = selectedTextItem.text.split("\n");
                            float maxLineWidth = 0;
                            
                            for (String line : lines) {
                                Rect lineBound = new Rect();
                                textPaint.getTextBounds(line, 0, line.length(), lineBound);
                                maxLineWidth = Math.max(maxLineWidth, lineBound.width());
                            }
                            
                            int screenWidth = getResources().getDisplayMetrics().widthPixels;
                            // 最大宽度为屏幕宽度减去100像素
                            float maxWidth = screenWidth - 100;
                            float actualTextWidth = Math.min(maxLineWidth, maxWidth); // 限制在屏幕宽度内
                            float staticLayoutWidth = Math.max(actualTextWidth, maxLineWidth + STATIC_LAYOUT_EXTRA_WIDTH);
                            
                            StaticLayout staticLayout = new StaticLayout(selectedTextItem.text, textPaint, (int)staticLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            
                            // 宽高加上边距
                            selectedTextItem.width = staticLayoutWidth + BORDER_PADDING  * 3;
                            selectedTextItem.height = staticLayout.getHeight() + BORDER_PADDING * 3;
                        } else {
                            // 单行文本直接按文字边界计算
                            Rect textBound = new Rect();
                            textPaint.getTextBounds(selectedTextItem.text, 0, selectedTextItem.text.length(), textBound);
                            selectedTextItem.width = textBound.width() + BORDER_PADDING  * 3;
                            selectedTextItem.height = textBound.height() + BORDER_PADDING  * 3;
                        }
                        
                        lastTouchX = x;
                        lastTouchY = y;
                        invalidate();
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                // CANCEL is handled the same as UP, so a drag cut short by the parent still sends
                // its MOVE or RESIZE record.
                case MotionEvent.ACTION_CANCEL:
                    // 结束所有操作
                    if (isMoving && selectedTextItem != null) {
                        // 检查位置是否真的发生了变化（精度到1像素）
                        if (Math.abs(selectedTextItem.x - originalX) > 1 || 
                            Math.abs(selectedTextItem.y - originalY) > 1) {
                            // 创建一个包含移动前后位置信息的操作数据
                            UndoManager.TextOperationData operationData = 
                                new UndoManager.TextOperationData("MOVE", selectedTextItem);
                            operationData.oldX = originalX;
                            operationData.oldY = originalY;
                            notifyTextChanged(operationData);
                            Log.d(TAG, "触发移动");
                        }
                        isMoving = false;
                        isOperating = false; // 标记操作结束
                        // Restarting the timer here hides the border 3 s after release, since DOWN
                        // removed any pending hide.
                        removeCallbacks(hideBorderRunnable); // 移除可能存在的Runnable
                        postDelayed(hideBorderRunnable, 3000); // 3秒后自动隐藏边框
                    }
                    if (isResizing && selectedTextItem != null) {
                        // 检查大小是否真的发生了变化
                        if (originalResizeItem != null && 
                            Math.abs(selectedTextItem.size - originalResizeItem.size) > 0.5f) {
                            UndoManager.TextOperationData operationData = 
                                new UndoManager.TextOperationData("RESIZE", selectedTextItem);
                            operationData.oldItem = originalResizeItem;
                            notifyTextChanged(operationData);
                            Log.d(TAG, "触发调整大小");
                        }
                        originalResizeItem = null; // 清空原始对象
                        isResizing = false;
                        isOperating = false; // 标记操作结束
                        removeCallbacks(hideBorderRunnable); // 移除可能存在的Runnable
                        postDelayed(hideBorderRunnable, 3000); // 3秒后自动隐藏边框
                    }
                    break;
            }
            // When no branch consumed the event, the base View handler decides the return value.
            return super.onTouchEvent(event);
        }

        // 判断是否在删除按钮内
        private boolean isInDeleteButton(float x, float y, TextItem item) {
            float centerX = item.x + item.width;
            float centerY = item.y;
            double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
            return distance <= BTN_RADIUS;
        }

        // 判断是否在调整大小按钮内
        private boolean isInResizeButton(float x, float y, TextItem item) {
            float centerX = item.x + item.width;
            float centerY = item.y + item.height;
            double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
            return distance <= BTN_RADIUS;
        }

        // 获取指定坐标位置的文字项
        private TextItem getTextItemAt(float x, float y) {
            // 从后往前遍历，保证上层优先
            for (int i = textItems.size() - 1; i >= 0; i--) {
                TextItem item = textItems.get(i);
                if (x >= item.x && x <= item.x + item.width &&
                        y >= item.y && y <= item.y + item.height) {
                    return item;
                }
            }
            return null;
        }

    /**
     * startRow and endRow are written by onScrollChanged and set to 0 by onDraw when a draw-all
     * request is pending.
     */
    private int startRow;
    private int endRow;
    private boolean isDrawAll = false;

    @Override
    public void onScrollChanged(int startRow, int endRow) {
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void onPosDraw() {
        invalidate();
    }

    @Override
    public void isDrawAll(boolean drawAll) {
            this.isDrawAll = drawAll;
    }

    /**
     * 设置监听器
     */
    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.textChangedListener = listener;
    }

    /**
     * 通知文字变化
     */
    private void notifyTextChanged(UndoManager.TextOperationData operation) {
        // 如果正在进行撤销操作，不记录新的操作
        if (textChangedListener != null && !isUndoing) {
            // 确保操作数据包含必要的标识信息
            if (operation.item != null && operation.item instanceof TextItem) {
                TextItem item = (TextItem) operation.item;
                // 确保itemId字段被正确设置
                operation.itemId = item.id;
            }
            if (operation.oldItem != null && operation.oldItem instanceof TextItem) {
                TextItem oldItem = (TextItem) operation.oldItem;
                operation.oldItemId = oldItem.id;
            }
            
            textChangedListener.onTextChanged(operation);
        }
    }

    /**
     * 撤销上一个文字操作 - 直接使用保存的TextOperationData
     */
    public boolean undoLastTextOperation(UndoManager.TextOperationData operation) {
        if (operation == null) {
            Log.e(TAG, "撤销文字操作失败: 操作数据为空");
            return false;
        }
        
        // The flag is reset in finally, so an exception in any branch cannot leave recording
        // switched off.
        isUndoing = true;
        try {
            String operationType = operation.operationType;
            Log.d(TAG, "撤销文字操作: " + operationType);
        
            // The item is removed by reference. If the removed item was selected, the selection is
            // cleared so that no touch acts on an item outside the list.
            if ("ADD".equals(operationType)) {
                // 撤销添加操作 - 删除该文字项
                if (operation.item != null) {
                    TextItem item = (TextItem) operation.item;
                    // 直接删除对象
                    textItems.remove(item);
                    if (selectedTextItem == item) {
                        selectedTextItem = null;
                    }
                } else if (operation.itemId != null && !operation.itemId.isEmpty()) {
                    // 从保存的数据中找到对应的文本项并删除
                    TextItem item = getTextItemById(operation.itemId);
                    if (item != null) {
                        textItems.remove(item);
                        if (selectedTextItem == item) {
                            selectedTextItem = null;
                        }
                    }
                }
                
            } else if ("REMOVE".equals(operationType)) {
                // 撤销删除操作 - 恢复被删除的文字项
                if (operation.item != null) {
                    TextItem item = (TextItem) operation.item;
                    textItems.add(item);
                } else if (operation.itemId != null && !operation.itemId.isEmpty()) {
                    // 从保存的数据中恢复文本项
                    TextItem restoredItem = new TextItem();
                    restoredItem.id = operation.itemId;
                    restoredItem.text = operation.text;
                    restoredItem.color = operation.color;
                    restoredItem.size = operation.size;
                    restoredItem.x = operation.x;
                    restoredItem.y = operation.y;
                    restoredItem.width = operation.width;
                    restoredItem.height = operation.height;
                    restoredItem.style = operation.style;
                    restoredItem.showBorder = false;
                    
                    textItems.add(restoredItem);
                    Log.d(TAG, "从保存的数据恢复已删除的文本项: " + restoredItem.text);
                }
                
            } else if ("UPDATE".equals(operationType)) {
                // 撤销更新操作 - 恢复到旧状态
                if (operation.item != null && operation.oldItem != null) {
                    TextItem currentItem = (TextItem) operation.item;
                    TextItem oldItem = (TextItem) operation.oldItem;
                    // UPDATE undo copies the snapshot's values back into the live object, so
                    // operation.item stays in textItems and earlier records still find it.
                    int index = textItems.indexOf(currentItem);
                    if (index >= 0) {
                        // The copy keeps the post-edit values so redo can reapply them. The entry
                        // is keyed by this exact record object.
                        undoneUpdates.put(operation, new TextItem(currentItem));
                        currentItem.text = oldItem.text;
                        currentItem.color = oldItem.color;
                        currentItem.size = oldItem.size;
                        currentItem.style = oldItem.style;
                        currentItem.width = oldItem.width;
                        currentItem.height = oldItem.height;
                    }
                } else if (operation.itemId != null && !operation.itemId.isEmpty()) {
                    // 从保存的数据中恢复文本项的旧状态
                    TextItem item = getTextItemById(operation.itemId);
                    if (item != null && operation.text != null) {
                        item.text = operation.text;
                        item.color = operation.color;
                        item.size = operation.size;
                        item.style = operation.isHollow ? STYLE_TRANSPARENT_BG : STYLE_SOLID;
                        // 位置和尺寸保持不变
                    }
                }
                
            } else if ("MOVE".equals(operationType)) {
                // 撤销移动操作 - 恢复到原始位置
                if (operation.item != null) {
                    TextItem item = (TextItem) operation.item;
                    item.x = operation.oldX;
                    item.y = operation.oldY;
                } else if (operation.itemId != null && !operation.itemId.isEmpty()) {
                    // 从保存的数据中恢复位置
                    TextItem item = getTextItemById(operation.itemId);
                    if (item != null) {
                        item.x = operation.oldX;
                        item.y = operation.oldY;
                    }
                }
                
            } else if ("RESIZE".equals(operationType)) {
                // 撤销调整大小操作 - 恢复到原始大小
                if (operation.oldItem != null) {
                    TextItem oldItem = (TextItem) operation.oldItem;
                    TextItem currentItem = null;
                    
                    // 优先使用itemId进行精确匹配
                    if (operation.itemId != null && !operation.itemId.isEmpty()) {
                        currentItem = getTextItemById(operation.itemId);
                    }
                    
                    // 如果没有找到，再使用传统的item匹配
                    if (currentItem == null && operation.item != null) {
                        TextItem item = (TextItem) operation.item;
                        int index = textItems.indexOf(item);
                        if (index >= 0) {
                            currentItem = textItems.get(index);
                        }
                    }
                    
                    if (currentItem != null) {
                        currentItem.width = oldItem.width;
                        currentItem.height = oldItem.height;
                        currentItem.size = oldItem.size;
                    }
                }
                
            } else if ("CLEAR".equals(operationType)) {
                // 撤销清除操作 - 恢复所有文字项
                if (operation.allItems != null) {
                    for (Object obj : operation.allItems) {
                        if (obj instanceof TextItem) {
                            textItems.add((TextItem) obj);
                        }
                    }
                }
            }
            
            invalidate();
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "撤销文字操作时出错", e);
            return false;
        } finally {
            isUndoing = false;
        }
    }
    
    /**
     * 重做文字操作 - 直接使用保存的TextOperationData
     */
    public boolean redoLastTextOperation(UndoManager.TextOperationData operation) {
        isUndoing = true;
        try {
            String operationType = operation.operationType;
            
            if ("ADD".equals(operationType)) {
                // 重做添加操作 - 重新添加该文字项
                if (operation.item != null) {
                    TextItem item = (TextItem) operation.item;
                    textItems.add(item);
                } else if (operation.text != null) {
                    // 从保存的数据重新创建文本项
                    TextItem added = addTextFromData(operation, true);
                    if (added != null) {
                        if (operation.itemId != null && !operation.itemId.isEmpty()) {
                            added.id = operation.itemId;
                        }
                        // The position is set after creation, replacing the centered default that
                        // addTextFromData picks.
                        added.x = operation.x;
                        added.y = operation.y;
                    }
                }
            } else if ("REMOVE".equals(operationType)) {
                // 重做删除操作 - 删除该文字项
                TextItem item = null;
                
                // 优先使用itemId查找
                if (operation.itemId != null && !operation.itemId.isEmpty()) {
                    item = getTextItemById(operation.itemId);
                }
                
                // 如果找不到，再使用传统的item查找
                if (item == null && operation.item != null) {
                    item = (TextItem) operation.item;
                }
                
                if (item != null) {
                    textItems.remove(item);
                    if (selectedTextItem == item) {
                        selectedTextItem = null;
                    }
                }
            } else if ("UPDATE".equals(operationType)) {
                // 重做更新操作 - 设置为新状态
                if (operation.oldItem != null) {
                    TextItem oldItem = (TextItem) operation.oldItem;
                    TextItem currentItem = null;
                    
                    // 优先使用oldItemId查找
                    if (operation.oldItemId != null && !operation.oldItemId.isEmpty()) {
                        currentItem = getTextItemById(operation.oldItemId);
                    }
                    
                    // 如果找不到，再使用传统的item查找
                    if (currentItem == null) {
                        // indexOf(oldItem) finds only the snapshot object itself.
                        int index = textItems.indexOf(oldItem);
                        if (index >= 0) {
                            currentItem = textItems.get(index);
                        }
                    }
                    
                    if (currentItem != null && operation.item != null) {
                        // 找到当前项在列表中的位置并替换
                        int currentIndex = textItems.indexOf(currentItem);
                        if (currentIndex >= 0) {
                            TextItem newItem = (TextItem) operation.item;
                            // remove takes the saved values out of the map, so each undo stores
                            // one copy and the next redo uses it up. If no undo stored a copy,
                            // operation.item is placed as it stands.
                            TextItem newValues = undoneUpdates.remove(operation);
                            if (newValues != null) {
                                newItem.text = newValues.text;
                                newItem.color = newValues.color;
                                newItem.size = newValues.size;
                                newItem.style = newValues.style;
                                newItem.width = newValues.width;
                                newItem.height = newValues.height;
                            }
                            // When the live item is operation.item itself, as after an in-place
                            // undo, set writes the same reference back.
                            textItems.set(currentIndex, newItem);
                        }
                    }
                }
            } else if ("MOVE".equals(operationType)) {
                // 重做移动操作：暂不处理
            } else if ("RESIZE".equals(operationType)) {
                // 重做调整大小操作：暂不处理
            }
            
            invalidate();
        } finally {
            isUndoing = false;
        }
        return true;
    }

    /**
     * 将文字数据转换为JSON格式
     */
    public JSONObject getTextAsJson() {
        JSONObject json = new JSONObject();
        try {
            // 保存所有文字项
            JSONArray textItemsArray = new JSONArray();
            for (TextItem item : textItems) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("id", item.id);
                itemJson.put("text", item.text);
                itemJson.put("x", item.x);
                itemJson.put("y", item.y);
                itemJson.put("width", item.width);
                itemJson.put("height", item.height);
                itemJson.put("color", item.color);
                itemJson.put("size", item.size);
                itemJson.put("style", item.style);
                textItemsArray.put(itemJson);
            }
            json.put("items", textItemsArray);
        } catch (JSONException e) {
            Log.e(TAG, "将文字转换为JSON时出错", e);
        }
        return json;
    }
    
    /**
     * 从JSON加载文字数据
     */
    public void loadTextFromJson(JSONObject json) {
        try {
            // 清空当前数据
            textItems.clear();
            selectedTextItem = null;
            
            // 加载文字项
            if (json.has("items")) {
                JSONArray textItemsArray = json.getJSONArray("items");
                for (int i = 0; i < textItemsArray.length(); i++) {
                    JSONObject itemJson = textItemsArray.getJSONObject(i);
                    TextItem item = new TextItem();
                    // 读取ID字段，如果没有则保留新生成的ID
                    if (itemJson.has("id")) {
                        item.id = itemJson.getString("id");
                    }
                    // Missing fields fall back to empty text, position and box 0, black, size 16
                    // and STYLE_SOLID. A 0 × 0 box can only be tapped at its exact corner.
                    item.text = itemJson.optString("text", "");
                    item.x = (float) itemJson.optDouble("x", 0);
                    item.y = (float) itemJson.optDouble("y", 0);
                    item.width = (float) itemJson.optDouble("width", 0);
                    item.height = (float) itemJson.optDouble("height", 0);
                    item.color = itemJson.optInt("color", Color.BLACK);
                    item.size = (float) itemJson.optDouble("size", 16);
                    item.style = itemJson.optInt("style", STYLE_SOLID);
                    item.showBorder = false; // 默认不显示边框
                    textItems.add(item);
                }
            }
            
            invalidate();
        } catch (JSONException e) {
            Log.e(TAG, "从JSON加载文字时出错", e);
        }
    }
    
    /**
     * 获取所有文本项的副本
     */
    public java.util.List<TextItem> getTextItems() {
        return new java.util.ArrayList<>(textItems);
    }
    
    /**
     * 根据索引获取文本项
     */
    public TextItem getTextItemByIndex(int index) {
        if (index >= 0 && index < textItems.size()) {
            return textItems.get(index);
        }
        return null;
    }
    
    /**
     * 获取文本项的索引
     */
    public int getTextItemIndex(TextItem item) {
        return textItems.indexOf(item);
    }
    
    /**
     * 保存加载的TextOperationData
     */
    public void saveLoadedTextOperation(UndoManager.TextOperationData operationData) {
        if (operationData != null) {
            loadedTextOperations.add(operationData);
            Log.d(TAG, "保存加载的TextOperationData: " + operationData.operationType);
        }
    }
    
    /**
     * 获取指定索引的TextOperationData
     */
    public UndoManager.TextOperationData getLoadedTextOperation(int index) {
        if (index >= 0 && index < loadedTextOperations.size()) {
            return loadedTextOperations.get(index);
        }
        return null;
    }
    
    /**
     * 获取加载的TextOperationData数量
     */
    public int getLoadedTextOperationCount() {
        return loadedTextOperations.size();
    }
    
    /**
     * 清空加载的TextOperationData列表
     */
    public void clearLoadedTextOperations() {
        loadedTextOperations.clear();
    }
    
    /**
     * 根据ID获取文字项
     */
    public TextItem getTextItemById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        
        for (TextItem item : textItems) {
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 橡皮擦：删除左上角落在圆形范围内的所有文字项
     * @param x 橡皮擦中心 x
     * @param y 橡皮擦中心 y
     * @param radius 橡皮擦半径
     */
    public void eraseTextsInArea(float x, float y, float radius) {
        boolean changed = false;
        // 使用迭代器安全删除
        Iterator<TextItem> it = textItems.iterator();
        while (it.hasNext()) {
            TextItem item = it.next();
            float itemX = item.x;
            float itemY = item.y;
            float dx = itemX - x;
            float dy = itemY - y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            if (dist <= radius) {
                // 通知删除（用于撤销）
                notifyTextChanged(new UndoManager.TextOperationData("REMOVE", item));
                it.remove();
                changed = true;
            }
        }
        if (changed) invalidate();
    }
    
        // 文字项数据类
        public static class TextItem {
            /**
             * Used for lookups across undo, redo and JSON. Copies share it, so it is not unique
             * once snapshots exist.
             */
            public String id; // 唯一标识符
            public String text;
            /**
             * x and y are the top-left corner of the padded box in view coordinates, not the text
             * baseline.
             */
            public float x;
            public float y;
            /**
             * width and height include the 60 px padding added by the sizing code.
             */
            public float width;
            public float height;
            public int color;
            /**
             * The font size in pixels, passed straight to TextPaint.setTextSize.
             */
            public float size;
            public int style;
            /**
             * Controls whether the outline and corner buttons are drawn, and therefore whether the
             * buttons can be tapped.
             */
            public boolean showBorder;

            /**
             * Each new item gets a fresh id, which callers may overwrite with a saved one.
             */
            public TextItem() {
                // 生成唯一ID
                this.id = generateUniqueId();
            }
            
            // 复制构造函数
            public TextItem(TextItem other) {
                this.id = other.id; // 保持相同的ID
                this.text = other.text;
                this.x = other.x;
                this.y = other.y;
                this.width = other.width;
                this.height = other.height;
                this.color = other.color;
                this.size = other.size;
                this.style = other.style;
                this.showBorder = other.showBorder;
            }
            
            /**
             * The id has the form "text_", then the current time in milliseconds, then "_" and a
             * random integer from 0 to 9999.
             */
            private String generateUniqueId() {
                // 使用时间戳和随机数生成唯一ID
                return "text_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
            }
        }
    }
