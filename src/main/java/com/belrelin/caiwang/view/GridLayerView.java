/*
 * Fetches recent draw records over a Retrofit call, turns each record into LotteryData rows,
 * appends blank rows for entry, and paints them as a grid of GridCell rectangles. setLotteryType
 * sets the column count, sum-column flag and row height, then starts the asynchronous load through
 * initGrid. The response callback runs processLotteryData, which rebuilds lotteryDataList and
 * gridCells through setupGrid; calculateCellSizes then recomputes each cell's geometry and border
 * style from the view width. Cell geometry is computed again from onMeasure when a listener is
 * set, and after highlights change. As a scroll listener the view stores the visible row range and
 * draws only those rows, plus two rows above them.
 */
package com.belrelin.caiwang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryResponse;
import com.belrelin.caiwang.utils.ColorUtils;
import com.belrelin.caiwang.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 网格图层视图 - 支持多种彩票类型动态渲染
 * 继承自View
 */
public class GridLayerView extends View implements CustomNestedScrollView.ScrollListener {
    private static final String TAG = "GridLayerView";
    /**
     * Number of draws requested per load. Each kl8 draw becomes two rows, so that type yields
     * twice as many data rows.
     */
    private static final int DEFAULT_DATA_COUNT = 100;
    /**
     * getCurrentDrawingRow subtracts this constant, not the configurable emptyRowsCount.
     */
    private static final int DEFAULT_EMPTY_ROWS_COUNT = 4;
    /**
     * Kept for the density lookup in setLotteryType and the theme lookups in calculateCellSizes.
     */
    private Context context;
    
    // 用于绘制网格的画笔
    private Paint gridPaint;
    
    // 用于绘制文本的画笔
    private Paint textPaint;
    
    // 用于绘制头部文本的画笔
    private Paint headerTextPaint;

    // 用于绘制选中状态的画笔
    private Paint selectedPaint;
    
    // 网格行数
    private int rows;
    // 网格列数
    private int columns;
    // 单元格宽度
    private float cellWidth;
    // 单元格高度
    private float cellHeight = 0;
    // 可见区域的起止行
    private int startRow;
    /**
     * Set by onScrollChanged. onDraw treats endRow as exclusive, and a value of 0 means "to the
     * last row".
     */
    private int endRow;

    /**
     * GridCell.draw doubles each of these widths, with a floor of 2 px. So 3 becomes a 6 px
     * stroke, 5 becomes 10 px and 1 becomes 2 px.
     */
    private final float leftLineWidth = 3;
    private final float rightLineWidth = 3;
    private final float splitLineWidth = 5;
    private final float defaultLineWidth = 1;
    /**
     * Running maximum of the draws' total field, raised in processLotteryData as each draw is
     * parsed.
     */
    private int total;

    /**
     * One-shot flag. The next onDraw resets the row range to the whole list and clears the flag.
     */
    private boolean isDrawAll = false;
    
    // 网格单元格数据
    private GridCell[][] gridCells;
    
    // 彩票历史数据
    private List<LotteryData> lotteryDataList;
    
    // 彩种类型
    private static final String TYPE_PL5 = "pl5"; // 排列五
    /**
     * Each key is sent as the type argument of the API request. It also chooses the parsing,
     * column count and border layout used throughout the class.
     */
    private static final String TYPE_QXC = "qxc"; // 七星彩
    private static final String TYPE_FC3D = "fc3d"; // 福彩3D
    private static final String TYPE_DLT = "dlt"; // 大乐透
    private static final String TYPE_SSQ = "ssq"; // 双色球
    private static final String TYPE_KL8 = "kl8"; // 快乐8
    
    // 当前彩种
    private String currentLotteryType = TYPE_PL5;
    
    // 和值列开关
    private boolean isSumValue = false;
    
    // 空白行数量，默认为4行
    private int emptyRowsCount = DEFAULT_EMPTY_ROWS_COUNT;
    
    // 锁定状态，默认为锁定状态（不可编辑）
    private boolean isLocked = true;
    
    // 数据加载回调接口
    public interface OnDataLoadedListener {
        /**
         * Called from onMeasure on every measure pass that has data, so it can fire more than once
         * per load.
         */
        void onDataLoaded();
    }
    
    /**
     * Its presence also decides whether onMeasure recomputes cell geometry.
     */
    private OnDataLoadedListener onDataLoadedListener;
    
    // 触摸状态相关
    private float lastTouchX, lastTouchY;
    private boolean isTouching = false;
    private int touchMode = TOUCH_MODE_NONE;
    
    /**
     * touchMode starts at TOUCH_MODE_NONE.
     */
    private static final int TOUCH_MODE_NONE = 0;
    private static final int TOUCH_MODE_SCROLL = 1;
    private static final int TOUCH_MODE_CLICK = 2;
    private static final int CLICK_THRESHOLD = 10;
    
    /**
     * Every constructor calls init, so the paints and the default 50dp row height exist before any
     * type or data is set.
     */
    public GridLayerView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void onScrollChanged(int startRow, int endRow) {
        // The range is stored as given. onDraw later changes startRow in place.
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public void onPosDraw() {
        // Redraws with the range most recently received from onScrollChanged.
        invalidate();
    }

    @Override
    public void isDrawAll(boolean isDrawAll) {
        this.isDrawAll = isDrawAll;
    }

    public GridLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public GridLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    public void setOnDataLoadedListener(OnDataLoadedListener listener) {
        this.onDataLoadedListener = listener;
    }

    /**
     * 获取当前绘制行（数据条数减4）
     */
    public int getCurrentDrawingRow() {
        // With the default four blank rows, 100 draws give 104 rows and this returns 100, the
        // index of the first blank row. For kl8, 100 draws give 204 rows and this returns 200.
        if (lotteryDataList != null && !lotteryDataList.isEmpty()) {
            return lotteryDataList.size() - DEFAULT_EMPTY_ROWS_COUNT;
        }
        return 0;
    }

    /**
     * 获取数据行数
     */
    public int getRowCount() {
        return lotteryDataList != null ? lotteryDataList.size() : 0;
    }


    /**
     * Maps "row,col" key strings to the caller's original opaque color. clearAllHighlights parses
     * these keys again to find the cells.
     */
    private Map<String, Integer> highlightedCells = new HashMap<>();

    /**
     * 高亮指定位置的单元格
     * @param row 行
     * @param rowCol "行,列"格式的单元格键
     * @param color 高亮颜色
     */
    public void highlightCell(int row, String rowCol, int color) {
        // The cell position comes only from the rowCol key.
        if (rowCol == null || rowCol.isEmpty()) return;

        // 解析行和列
        String[] parts = rowCol.split(",");
        // A key without exactly one comma is ignored, for example "3,4,5" or "7".
        if (parts.length != 2) return;

        try {
            // A non-numeric part throws NumberFormatException, which the catch below logs. The
            // range check that follows uses the data row count and the column count.
            int targetRow = Integer.parseInt(parts[0]);
            int targetCol = Integer.parseInt(parts[1]);

            // 检查行列是否在有效范围内
            if (targetRow < 0 || targetRow >= getRowCount() || targetCol < 0 || targetCol >= columns) {
                return;
            }

            // Checked again against the array itself, because gridCells may be null or may have
            // been sized at the last setupGrid.
            if (gridCells != null && targetRow < gridCells.length && targetCol < gridCells[targetRow].length) {
                // 将行列信息存储到高亮列表中
                highlightedCells.put(rowCol, color);

                // 创建带透明度的颜色
                int transparentColor = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color));
                // Alpha 80 out of 255 (about 31%) keeps the cell's contents readable. Marking the
                // cell selected stops calculateCellSizes from overwriting this background with the
                // theme color.
                gridCells[targetRow][targetCol].setBackgroundColor(transparentColor);
                gridCells[targetRow][targetCol].setSelected(true);
                // Reapplies geometry and borders but does not invalidate, so the caller must
                // trigger the redraw.
                calculateCellSizes();
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "解析单元格键失败: " + rowCol, e);
        }
    }

    /**
     * 清除所有高亮
     */
    public void clearAllHighlights() {
        if (highlightedCells.isEmpty()) return;

        // Keys that no longer fit the current rows or columns are skipped, yet they are still
        // removed by the clear below.
        for (String rowCol : highlightedCells.keySet()) {
            String[] parts = rowCol.split(",");
            if (parts.length != 2) continue;

            try {
                int targetRow = Integer.parseInt(parts[0]);
                int targetCol = Integer.parseInt(parts[1]);

                if (targetRow >= 0 && targetRow < getRowCount() && targetCol >= 0 && targetCol < columns) {
                    if (gridCells != null && targetRow < gridCells.length && targetCol < gridCells[targetRow].length) {
                        // Set to transparent and unselected here. calculateCellSizes then fills
                        // the theme background again, because the cell is no longer selected.
                        gridCells[targetRow][targetCol].setBackgroundColor(Color.TRANSPARENT);
                        gridCells[targetRow][targetCol].setSelected(false);
                    }
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "解析单元格键失败: " + rowCol, e);
            }
        }

        highlightedCells.clear();
        calculateCellSizes();
    }
    
    private void init(Context context) {
        this.context = context;
        // 计算默认单元格高度（50dp）
        cellHeight = 50 * context.getResources().getDisplayMetrics().density;
        
        // 初始化绘制网格的画笔
        gridPaint = new Paint();
        // Serves as the template that GridCell.draw copies for each cell. The stroke color is
        // overridden per edge there.
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(2.0f);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        
        // 初始化绘制内容文本的画笔
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        // Text sizes are raw pixels and are not scaled by density.
        textPaint.setTextSize(36);  // 数字文本大小
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // 初始化绘制头部文本的画笔
        headerTextPaint = new TextPaint();
        headerTextPaint.setColor(Color.BLACK);
        headerTextPaint.setTextSize(30);
        headerTextPaint.setTextAlign(Paint.Align.CENTER);
        headerTextPaint.setFakeBoldText(true);
        
        // 初始化选中状态画笔
        selectedPaint = new Paint();
        // Half-transparent fill taken from the app's primary color resource.
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        selectedPaint.setAlpha(180); // 设置半透明效果
        selectedPaint.setStyle(Paint.Style.FILL);
        
        // 初始化数据列表
        lotteryDataList = new ArrayList<>();
        
        // 初始化网格单元格数组
        gridCells = null;
    }

    /**
     * Only invalidates. Highlights stay until clearAllHighlights is called.
     */
    public void clearSelection() {
        invalidate();
    }
    /**
     * 滚动到底部（由NestedScrollView处理）
     */
    public void scrollToBottom() {
        // Only logs. Scrolling is left to the enclosing scroll container.
        Log.d(TAG, "滚动到底部由NestedScrollView处理");
    }
    
    /**
     * 从API加载彩票数据
     */
    private void loadLotteryData(String lotteryType) {
        // Requests the most recent DEFAULT_DATA_COUNT draws for the given type key. Retrofit on
        // Android delivers enqueue callbacks on the main thread, so the callback can change view
        // state directly.
        Call<LotteryResponse> call = ApiClient.getInstance().getApiService().getLotteryData(lotteryType,"recent", DEFAULT_DATA_COUNT);
        
        call.enqueue(new Callback<LotteryResponse>() {
            @Override
            public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
                // On an HTTP error or an empty body, the error is only logged and the existing
                // grid stays as it was.
                if (response.isSuccessful() && response.body() != null) {
                    LotteryResponse lotteryResponse = response.body();
                    List<LotteryDraw> data = lotteryResponse.getData();
                    // processLotteryData reads currentLotteryType when the response arrives, not
                    // the type that was requested.
                    processLotteryData(data);
                } else {
                    Log.e(TAG, "API请求失败: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<LotteryResponse> call, Throwable t) {
                Log.e(TAG, "API请求异常: " + t.getMessage());
            }
        });
    }
    
    /**
     * 处理API返回的彩票数据
     */
    private void processLotteryData(List<LotteryDraw> data) {
        // A null or empty result keeps the previous rows and grid untouched.
        if (data == null || data.isEmpty()) {
            return;
        }
        
        // 清空现有数据
        lotteryDataList.clear();

        // 逆序填充数据
        for (LotteryDraw draw : data) {
            // getTotal must be a numeric string. It is parsed here and again for each row built
            // below.
            if(Integer.parseInt(draw.getTotal()) > total){
                total = Integer.parseInt(draw.getTotal());
            }
            // For ssq and kl8 the first two characters of the draw number are dropped, so
            // "1234567" becomes "34567". addEmptyRows later pads the next issue number to five
            // digits.
            String drawNum = draw.getDrawNum();
            if (currentLotteryType.equals(TYPE_SSQ) || currentLotteryType.equals(TYPE_KL8)) {
                drawNum = drawNum.substring(2);
            }
            
            // 解析开奖结果字符串
            int[] numbers = parseDrawResult(draw.getDrawResult());
            // A kl8 draw's 20 numbers are split into two rows of ten. Both rows are inserted at
            // index 0, the second half first, so the first-ten row (with the issue and total 0)
            // sits directly above the last-ten row (with the total and an empty issue).
            if (currentLotteryType.equals(TYPE_KL8)) {
                int[] firstTen = Arrays.copyOf(numbers, 10);
                int[] lastTen = Arrays.copyOfRange(numbers, 10, numbers.length);
                lotteryDataList.add(0, new LotteryData(Integer.parseInt(draw.getTotal()), "", lastTen,0, draw.getDrawTime()));
                lotteryDataList.add(0, new LotteryData(0, drawNum, firstTen,0, draw.getDrawTime()));
            } else {
                // 创建LotteryData对象并添加到列表头部
                lotteryDataList.add(0, new LotteryData(Integer.parseInt(draw.getTotal()), drawNum, numbers,0, draw.getDrawTime()));
            }
        }
        
        // 添加空白行
        addEmptyRows();
        
        // The row count includes the blank rows just appended.
        rows = lotteryDataList.size();

        // Must run after addEmptyRows, so that the array has one row of cells for every data row,
        // blank rows included.
        setupGrid();
        
        // 请求重新布局和绘制
        requestLayout();
        // requestLayout lets onMeasure size the view to the new row count. invalidate repaints it.
        invalidate();
        
        Log.d(TAG, "数据加载完成，共 " + lotteryDataList.size() + " 条数据");
    }
    
    /**
     * 设置网格结构
     */
    private void setupGrid() {
        // 初始化或重新创建网格单元格数组
        gridCells = new GridCell[lotteryDataList.size()][columns];
        
        // 填充网格单元格
        for (int i = 0; i < lotteryDataList.size(); i++) {
            // Cells are created anew on each load, so selection and highlight backgrounds from
            // before are not carried onto the new cells.
            for (int j = 0; j < columns; j++) {
                // Geometry is left at zero until calculateCellSizes fills it.
                gridCells[i][j] = new GridCell();
            }
        }
        // Uses the current getWidth. This gives zero-width cells until the view has been laid out,
        // which is why onMeasure calls it again.
        calculateCellSizes();

    }
    
    /**
     * 添加空白行到数据列表中
     */
    private void addEmptyRows() {
        // Never runs on an empty list, because processLotteryData returns early on empty input.
        if (lotteryDataList.isEmpty()) {
            return;
        }
        
        // 获取最后一行的期号
        String nextIssueNumberStr = lotteryDataList.get(lotteryDataList.size() - (TYPE_KL8.equals(currentLotteryType) ? 2 : 1)).getIssue();
        // For kl8 the issue is read from the second-to-last row, because the last row of a kl8
        // draw has an empty issue. parseInt drops leading zeros and the %05d format restores them:
        // "00999" becomes 1000, then "01000".
        try {
            int nextIssueNum = Integer.parseInt(nextIssueNumberStr) + 1;
            String nextIssue = String.format("%05d", nextIssueNum);
            
            // 创建空数字数组
            int[] emptyNumbers = new int[columns];
            // -1 marks a cell with no number. The LotteryData constructor is given sum -1 for
            // these rows, so their sum is also -1.
            for (int j = 0; j < columns; j++) {
                emptyNumbers[j] = -1; // -1表示空值
            }
            
            // 添加第一行带有期号的空行
            lotteryDataList.add(new LotteryData(lotteryDataList.get(lotteryDataList.size() - 1).getTotal() + 1,nextIssue, emptyNumbers,-1, ""));
            
            // 添加剩余的空行（这些行没有期号）
            for (int j = 0; j < emptyRowsCount - 1; j++) {
                // Each blank row's total is one more than the row above it, so the every-fourth
                // split lines continue through the blank rows. If the last draw has total 99, the
                // blanks get 100, 101, 102 and 103. With emptyRowsCount 0, the one issue row above
                // is still added.
                int[] emptyNumbersNoIssue = new int[columns];
                for (int k = 0; k < columns; k++) {
                    emptyNumbersNoIssue[k] = -1; // -1表示空值
                }
                lotteryDataList.add(new LotteryData(lotteryDataList.get(lotteryDataList.size() - 1).getTotal() + 1,"", emptyNumbersNoIssue,-1, ""));
            }
        } catch (NumberFormatException e) {
            // Parsing fails before any row is added, so this path adds exactly emptyRowsCount
            // blank rows, none of them with an issue number.
            Log.e(TAG, "解析期号失败: " + nextIssueNumberStr);
            
            // 即使解析期号失败，也添加空白行
            for (int j = 0; j < emptyRowsCount; j++) {
                int[] emptyNumbers = new int[columns];
                for (int k = 0; k < columns; k++) {
                    emptyNumbers[k] = -1; // -1表示空值
                }
                lotteryDataList.add(new LotteryData(lotteryDataList.get(lotteryDataList.size() - 1).getTotal() + 1,"", emptyNumbers,-1, ""));
            }
        }
    }
    
    /**
     * 解析开奖结果字符串为数字数组
     */
    private int[] parseDrawResult(String result) {
        // Empty input yields zeros sized to the grid's column count, so the row's sum becomes 0.
        if (result == null || result.isEmpty()) {
            int[] emptyNumbers = new int[columns];
            for (int i = 0; i < columns; i++) {
                emptyNumbers[i] = 0;
            }
            return emptyNumbers;
        }
        
        // Whitespace is removed, then five single digits are read, for example "1 2 3 4 5" becomes
        // [1,2,3,4,5].
        if (TYPE_PL5.equals(currentLotteryType)) {
            // 排列五
            result = result.replaceAll("\\s+", ""); // 去除所有空格
            return parseNumberString(result, 5);
        } else if (TYPE_QXC.equals(currentLotteryType)) {
            // 七星彩
            result = result.replaceAll("\\s+", ""); // 去除所有空格
            // The length of the stripped string sets the count. For "1234567" this gives
            // [1,2,3,4,5,6,7].
            return parseNumberString(result, result.length());
        } else if (TYPE_FC3D.equals(currentLotteryType)) {
            // 福彩3D，去除逗号
            result = result.replaceAll(",", "");
            // Commas are stripped before reading, so "1,2,3" becomes "123" and then [1,2,3].
            return parseNumberString(result, 3);
        } else if (TYPE_DLT.equals(currentLotteryType)) {
            // 大乐透，以空格分隔
            String[] parts = result.split(" ");
            // Seven slots are filled from space-separated parts. A part that does not parse stays
            // at 0, and a short result leaves its trailing slots at 0.
            int[] numbers = new int[7];
            for (int i = 0; i < parts.length; i++) {
                try {
                    numbers[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    numbers[i] = 0;
                }
            }
            return numbers;
        } else if (TYPE_SSQ.equals(currentLotteryType)) {
            // 双色球，以逗号分隔
            String[] parts = result.split(",");
            // Same scheme as the dlt branch but split on commas.
            int[] numbers = new int[7];
            for (int i = 0; i < parts.length; i++) {
                try {
                    numbers[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    numbers[i] = 0;
                }
            }
            return numbers;
        } else if (TYPE_KL8.equals(currentLotteryType)) {
            // 快乐8，以逗号分隔
            String[] parts = result.split(",");
            // Twenty slots. processLotteryData later splits them into two rows of ten.
            int[] numbers = new int[20];
            for (int i = 0; i < parts.length; i++) {
                try {
                    numbers[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    numbers[i] = 0;
                }
            }
            return numbers;
        }

        // 其他彩种，返回全0数组
        int[] emptyNumbers = new int[columns];
        // Any other type gets zeros sized to the column count.
        for (int i = 0; i < columns; i++) {
            emptyNumbers[i] = 0;
        }
        return emptyNumbers;
    }
    
    /**
     * 解析数字字符串为整数数组
     */
    private int[] parseNumberString(String numberStr, int expectedLength) {
        // The first six positions are read one character each. From position 6 on, the whole rest
        // of the string is parsed as a number. Non-digits give -1 from getNumericValue and are
        // clamped to 0. Reading past the end is caught and gives 0, so "12-" with an expected
        // length of 5 becomes [1,2,0,0,0].
        int[] numbers = new int[expectedLength];
        for (int i = 0; i < expectedLength; i++) {
            try {
                if (i < 6) {
                    numbers[i] = Character.getNumericValue(numberStr.charAt(i));
                } else {
                    numbers[i] = Integer.parseInt(numberStr.substring(i));
                }
                if (numbers[i] < 0) {
                    numbers[i] = 0; // 最小值为0
                }
            } catch (Exception e) {
                numbers[i] = 0;
            }
        }
        return numbers;
    }
    
    /**
     * 初始化网格 - 使用API获取实际开奖数据
     */
    public void initGrid() {
        // 从API获取数据
        loadLotteryData(currentLotteryType);
        // This redraws the old rows straight away. New rows arrive later through the Retrofit
        // callback.
        invalidate(); // 刷新视图
    }
    
    /**
     * 设置彩种类型并重新初始化网格
     */
    public void setLotteryType(String lotteryType) {
        // The type is stored before initGrid, because parsing and layout in the callback read it.
        this.currentLotteryType = lotteryType;

        switch (lotteryType) {
            case TYPE_PL5:
                //排列5,七星彩开启和值
                isSumValue = true;
                // The column count is the issue column, plus a sum column when isSumValue is set,
                // plus the number columns. For pl5, 7 is issue + sum + five numbers. For dlt and
                // ssq, 8 is issue + seven numbers.
                columns = 7;
                initGrid();
                break;
            case TYPE_QXC:
                isSumValue = true;
                columns = 9;
                initGrid();
                break;
            case TYPE_FC3D:
                isSumValue = true;
                columns = 7;
                initGrid();
                break;
            case TYPE_DLT:
                isSumValue = false;
                columns = 8;
                initGrid();
                break;
            case TYPE_SSQ:
                isSumValue = false;
                columns = 8;
                initGrid();
                break;
            case TYPE_KL8:
                isSumValue = false;
                columns = 11;
                // Each kl8 draw spans two rows, so each row is half of 55dp. At density 2.0 this
                // gives 110 / 2 = 55 px.
                cellHeight = 55 * context.getResources().getDisplayMetrics().density;
                cellHeight /= 2;
                // Replaces the gray stroke template from init with a default Paint. Each cell's
                // edge colors still come from calculateCellSizes.
                gridPaint = new Paint();
                initGrid();
                break;
            // An unknown key keeps the previous column count. If that count is 0, onDraw draws
            // nothing.
            default:
                // 未知彩种直接初始化
                initGrid();
                break;
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size changes do not recompute cell geometry here.
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (lotteryDataList == null || lotteryDataList.isEmpty()) {
            return;
        }
        // Height is the row count times the row height, with no header. For example, 104 rows ×
        // 150 px = 15600 px.
        float measuredHeight = lotteryDataList.size() * cellHeight;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = (int) measuredHeight;
        // An exact spec can only make the view taller than its rows, never shorter.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = Math.max(height, heightSize);
        }
        Log.d(TAG, "计算高度: 数据条数=" + lotteryDataList.size() + ", 单元格高度=" + cellHeight + ", 总高度=" + height);
        setMeasuredDimension(getMeasuredWidth(), height);
        // Geometry is recomputed and the listener is notified on every measure that has data, but
        // only when a listener has been set.
        if (onDataLoadedListener != null) {
            calculateCellSizes(); // 重新计算单元格布局
            onDataLoadedListener.onDataLoaded();
        }
    }

    /**
     * 绘制视图
     * 根据滚动状态绘制可见范围内的网格
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Zeroing both bounds makes the checks below draw from row 0 to the end of the list.
        if (isDrawAll) {
            startRow = 0;
            endRow = 0;
            isDrawAll = false;
        }
        // 如果没有数据，则不绘制
        if (columns <= 0 || rows <= 0 || lotteryDataList.isEmpty()) {
            return;
        }
        // An endRow of 0 means "to the last row".
        if(endRow == 0){
            endRow = lotteryDataList.size();
        }
        int minRow;
        // startRow itself is written back, so each onDraw without a new onScrollChanged moves it
        // up two more rows, for example 10, then 8, then 6.
        if (startRow - 2 < 0){
            minRow = startRow = 0;
        } else {
            minRow = startRow -= 2;
        }

        // endRow is exclusive. Both bounds are clamped to the list size and the array length.
        for (int i = minRow; i < lotteryDataList.size() && i < endRow; i++) {
            if (gridCells != null && i < gridCells.length && gridCells[i] != null) {
                for (int j = 0; j < columns; j++) {
                    // gridPaint is only a template. Each cell copies it and sets its own edge
                    // colors and widths.
                    gridCells[i][j].draw(canvas, gridPaint);
                }
            }
        }
    }
    
    /**
     * 计算单元格尺寸和边框宽度
     */
    private void calculateCellSizes() {
        // getWidth is 0 before layout, which gives every cell zero width.
        float width = getWidth();
        // 和值列开关
        int sumColumnCount = isSumValue ? 1 : 0;
        int sumRow;
        int column = columns;

        // 设置边框颜色和背景色
        int primaryColor = ThemeManager.getPrimaryColor(context);
        int backgroundColor = ThemeManager.getBackgroundColor(context);
        // Lines use the primary color mixed halfway with white. In a dark theme, lines take the
        // background color and cells are filled with #333333.
        int colorLine = ColorUtils.mixWithWhite(primaryColor, 0.5f);
        int colorBg = backgroundColor;
        if (ThemeManager.isDarkTheme(context)) {
            colorLine = backgroundColor;
            colorBg = Color.parseColor("#333333");
        }

        // 遍历设置每个单元格的属性
        for (int i = 0; i < lotteryDataList.size(); i++) {
            // Rows are stacked from y = 0 with no header offset, which matches getHeaderHeight
            // returning 0.
            final float y = i * cellHeight;
            float x = 0;
            float cellW = 0;

            for (int j = 0; j < columns; j++) {
                // 确保网格数组已初始化，避免空指针异常
                if (gridCells == null || i >= gridCells.length || gridCells[i] == null) {
                    continue;
                }
                if(currentLotteryType.equals(TYPE_KL8)) {
                    // 设置单元格位置和大小
                    sumRow = 1;
                    // Width is split into columns + 1 units, and the issue column takes two. At
                    // width 1080 each unit is 90, the issue column is 180 and the ten number
                    // columns take 900.
                    cellW = width / (column + sumRow);
                    if(j == 0){
                        cellW += cellW;
                    }
                    gridCells[i][j].setX(x);
                    gridCells[i][j].setY(y);
                    gridCells[i][j].setWidth(cellW);
                    gridCells[i][j].setHeight(cellHeight);
                    gridCells[i][j].setRow(i);
                    gridCells[i][j].setColumn(j);
                    // 统一设置所有边框
                    gridCells[i][j].setRightLineColor(colorLine);
                    gridCells[i][j].setLeftLineColor(colorLine);
                    gridCells[i][j].setBottomLineColor(colorLine);
                    gridCells[i][j].setTopLineColor(colorLine);
                    if (!gridCells[i][j].isSelected()) {
                        gridCells[i][j].setBackgroundColor(colorBg);
                    }
                    // Even rows hide the issue cell's bottom line and odd rows hide its top line,
                    // so the two issue cells of one draw read as a single cell.
                    if (j == 0 && i % 2 == 0) {
                        gridCells[i][j].setBottomLineColor(colorBg);
                    }else if (j == 0){
                        gridCells[i][j].setTopLineColor(colorBg);
                    }
                    gridCells[i][j].setLeftLineWidth(defaultLineWidth);
                    gridCells[i][j].setRightLineWidth(defaultLineWidth);
                    gridCells[i][j].setTopLineWidth(defaultLineWidth);
                    gridCells[i][j].setBottomLineWidth(defaultLineWidth);
                    // A thick line separates the issue column from the numbers.
                    if (j == 1) {
                        gridCells[i][j].setLeftLineWidth(leftLineWidth);
                    }
                    // A thick bottom on each odd row marks the end of one two-row draw.
                    if (i % 2 == 1) {
                        gridCells[i][j].setBottomLineWidth(splitLineWidth);
                        gridCells[i][j].setBottomLineColor(colorLine);
                    }
                }else {
                    // left is the number of narrow columns at the right edge. right places the
                    // thick divider, which sits at column columns - right.
                    int left = 1,right = 1;
                    if(currentLotteryType.equals(TYPE_PL5)){
                        left = 1;
                        right = 1;
                    }else if(currentLotteryType.equals(TYPE_QXC)){
                        left = 3;
                        right = 3;
                    }else if(currentLotteryType.equals(TYPE_SSQ)){
                        left = 0;
                        right = 1;
                    }else if(currentLotteryType.equals(TYPE_DLT) || currentLotteryType.equals(TYPE_FC3D)){
                        left = 0;
                        right = 2;
                    }

                    // sumRow counts all half-width columns: the sum column plus the narrow
                    // trailing ones.
                    sumRow = sumColumnCount + left;

                    float cellWidth = width / column;
                    float joinCell = cellWidth/2 *sumRow;
                    // Narrow columns take half the base width, and the width they give up is
                    // shared among the wide columns. For pl5 at width 1080, base 154.29 gives
                    // narrow 77.14 (sum column and column 6) and wide 154.29 + 154.29 / 5 =
                    // 185.14. Then 5 × 185.14 + 2 × 77.14 = 1080.
                    cellW = cellWidth + joinCell / (column - sumRow);
                    if (j != 0) {
                        if ((sumColumnCount != 0 && j == 1) || j >= this.columns -left){
                            cellW = cellWidth/2;
                        }
                    }
                    // 设置单元格位置和大小
                    gridCells[i][j].setX(x);
                    gridCells[i][j].setY(y);
                    gridCells[i][j].setWidth(cellW);
                    gridCells[i][j].setHeight(cellHeight);
                    gridCells[i][j].setRow(i);
                    gridCells[i][j].setColumn(j);
                    // 统一设置所有边框
                    gridCells[i][j].setRightLineColor(colorLine);
                    gridCells[i][j].setLeftLineColor(colorLine);
                    gridCells[i][j].setBottomLineColor(colorLine);
                    gridCells[i][j].setTopLineColor(colorLine);
                    if (!gridCells[i][j].isSelected()) {
                        gridCells[i][j].setBackgroundColor(colorBg);
                    }
                    gridCells[i][j].setLeftLineWidth(defaultLineWidth);
                    gridCells[i][j].setRightLineWidth(defaultLineWidth);
                    gridCells[i][j].setTopLineWidth(defaultLineWidth);
                    gridCells[i][j].setBottomLineWidth(defaultLineWidth);

                    // Both sides of the sum column get a thick line: the left edges of columns 1
                    // and 2.
                    if (sumColumnCount != 0 && j == 2) {
                        gridCells[i][j].setLeftLineWidth(leftLineWidth);
                        gridCells[i][j-1].setLeftLineWidth(leftLineWidth);
                    }
                    // && binds tighter than ||, so this is (j + right == columns) or (left == 0
                    // and j == 1). For qxc, 9 - 3 gives a thick line left of column 6. When left
                    // is 0, column 1 also gets one after the issue column.
                    if ((j+ right) == this.columns || left == 0 && j == 1) {
                        gridCells[i][j].setLeftLineWidth(leftLineWidth);
                    }
                    // A thick bottom goes on every row whose total + 1 is divisible by 4, for
                    // example totals 3, 7 and 11.
                    int sum = lotteryDataList.get(i).getTotal()+1;
                    if (sum % 4 == 0) {
                        gridCells[i][j].setBottomLineWidth(splitLineWidth);
                        gridCells[i][j].setBottomLineColor(colorLine);
                    }
                }

                // x accumulates so each row's cells sit edge to edge.
                x += cellW;
            }
        }

        // 更新平均单元格宽度
        cellWidth = width / columns;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning false while locked lets the touch go to the parent.
        if (isLocked) {
            return false;
        }

        // ACTION_DOWN has no handling of its own, so every action falls through to View's default
        // handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
        }
        
        // This is reached only when unlocked.
        return super.onTouchEvent(event);
    }
    
    /**
     * 设置锁定状态
     * @param locked 是否锁定
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }
    
    /**
     * 获取锁定状态
     * @return 是否锁定
     */
    public boolean isLocked() {
        return isLocked;
    }
    
    
    /**
     * 获取期号列宽度
     * @return 期号列宽度（像素）
     */
    public float getIssueColumnWidth() {
        // Reads the first row's issue cell. The value is meaningful only after calculateCellSizes
        // has run with a nonzero width.
        if (gridCells != null) {
            return gridCells[0][0].getWidth();
        }
        return 0;
    }
    
    /**
     * 获取和值列宽度
     * @return 和值列宽度（像素），如果没有和值列则返回0
     */
    public float getSumColumnWidth() {
        if (gridCells != null && isSumValue) {
            // Column 1 is the sum column whenever isSumValue is set.
            return gridCells[0][1].getWidth();
        }
        return 0;
    }
    
    /**
     * 获取是否有和值列
     * @return 是否有和值列
     */
    public boolean isSumValue() {
        return isSumValue;
    }
    
    /**
     * 获取指定行列的单元格
     * 
     * @param row 行
     * @param column 列
     * @return 指定的单元格，如果索引无效则返回null
     */
    public GridCell getCellAt(int row, int column) {
        // 检查索引是否有效
        if (gridCells == null || row < 0 || row >= gridCells.length || 
            column < 0 || column >= gridCells[row].length) {
            // Returns null instead of throwing for any index outside the array.
            return null;
        }
        
        return gridCells[row][column];
    }
    
    /**
     * 根据坐标获取单元格
     * @param x 坐标x
     * @param y 坐标y
     * @return 单元格，如果没有找到则返回null
     */
    public GridCell getCellAt(float x, float y) {

        // Scans the cells linearly. contains includes the edges, so a point on a shared border
        // returns the earlier cell, above or to the left.
        if (gridCells == null) {
            return null;
        }
        
        // 遍历二维数组查找
        for (int i = 0; i < gridCells.length; i++) {
            for (int j = 0; j < gridCells[i].length; j++) {
                if (gridCells[i][j].contains(x, y)) {
                    return gridCells[i][j];
                }
            }
        }
        
        return null;
    }

    /**
     * 获取指定坐标位置的单元格行列信息
     * 
     * @param x 触摸点的X坐标
     * @param y 触摸点的Y坐标
     * @return 包含行列索引的数组 [row, column]，如果未命中单元格则返回null
     */
    public int[] getCellAtPoint(float x, float y) {
        // 检查数据是否已初始化
        if (gridCells == null) {
            // Same scan as getCellAt(float, float), but it skips null rows and cells and returns
            // indices instead of the cell.
            return null;
        }

        // 遍历所有行
        for (int i = 0; i < gridCells.length; i++) {
            // 确保当前行数据有效
            if (gridCells[i] == null) {
                continue;
            }
            
            // 遍历当前行的所有列
            for (int j = 0; j < gridCells[i].length; j++) {
                GridCell cell = gridCells[i][j];
                // 检查当前单元格是否包含触摸点
                if (cell != null && cell.contains(x, y)) {
                    return new int[]{i, j}; // 返回行列索引
                }
            }
        }
        
        // 未找到匹配的单元格
        return null;
    }
    
    /**
     * 通过行列获取指定坐标位置的单元格内容
     * 
     * @param row 单元格行索引
     * @param column 单元格列索引
     * @return 单元格的字符串内容，如果未找到单元格或数据无效则返回空字符串
     */
    public String getCellText(int row, int column) {
        // 检查行列索引是否有效
        if (row < 0 || column < 0 || lotteryDataList == null || row >= lotteryDataList.size()) {
            // A negative index, a missing list or a row past the end gives "" rather than an
            // exception.
            return "";
        }
        LotteryData data = lotteryDataList.get(row);
        if (data == null) {
            return "";
        }
        
        // 处理期号列
        if (column == 0) {
            // Blank rows after the first have an empty issue, so "" is returned for them too.
            return data.getIssue();
        }
        
        // 处理和值列（如果存在）
        if (isSumValue && column == 1) {
            // Blank rows give "-1", because their sum is stored as -1.
            return String.valueOf(data.getSum());
        }
        
        // 计算在numbers数组中的索引
        int numbersIndex = isSumValue ? column - 2 : column - 1;
        
        // 检查索引有效性
        if (data.getNumbers() == null || numbersIndex < 0 || 
                numbersIndex >= data.getNumbers().length) {
            // Grid columns map to numbers[column - 2] when there is a sum column, or
            // numbers[column - 1] when there is not. So pl5 column 3 reads numbers[1]. Blank cells
            // return "-1".
            return "";
        }
        
        return String.valueOf(data.getNumbers()[numbersIndex]);
    }
    
    /**
     * 获取头部高度
     * @return 头部高度（像素）
     */
    public float getHeaderHeight() {
        // Always 0, so findCellAtPosition maps y straight to a row.
        return 0;
    }

    public LotteryData[] getLotteryDataForDrawing() {
        // 确保返回的数据是安全的
        if (lotteryDataList == null || lotteryDataList.isEmpty()) {
            return new LotteryData[0];
        }
        // Returns a new array, but the LotteryData objects inside are the same ones the view
        // holds, so changes to them show up in the grid.
        return lotteryDataList.toArray(new LotteryData[0]);
    }
    /**
     * index is a position in the numbers array, not a grid column. It is bounded by the column
     * count here and by the array length in LotteryData. Nothing is redrawn.
     */
    public void setNumber(int row, int index, int  number) {
        if (row < 0 || row >= lotteryDataList.size() || index < 0 || index >= columns) {
            return;
        }

        LotteryData data = lotteryDataList.get(row);
        data.setNumbers(index, number);
    }

    public int getColumns() {
        return columns;
    }

    public float getCellHeight() {
        return cellHeight;
    }

    /**
     * 获取指定行列的数字
     * @param row 行
     * @param column 列
     * @return 单元格数据的数字，如果无数据则返回-1
     */
    public int getNumber(int row, int column) {
        // 检查行列索引有效性
        if (row < 0 || row >= lotteryDataList.size()) {
            return -1;
        }
        LotteryData data = lotteryDataList.get(row);

        // 检查数据有效性
        if (data == null || data.getNumbers() == null || column >= data.getNumbers().length) {
            return -1;
        }
        return data.getNumbers()[column];
    }

    /**
     * 根据坐标查找单元格（先按单元格高度定位行）
     * @param x 坐标x
     * @param y 坐标y
     * @return 单元格，如果没有找到则返回null
     */
    public GridCell findCellAtPosition(float x, float y) {
        if (gridCells == null) {
            return null;
        }
        // The row is found by division. For example, y = 370 with cellHeight 150 gives row 2. A y
        // slightly above 0 (such as -50) truncates to row 0, and the bounds test on each cell then
        // rejects it.
        int row = (int) ((y - getHeaderHeight()) / cellHeight);
        if (row < 0 || row >= gridCells.length) {
            return null;
        }
        for (int j = 0; j < gridCells[row].length; j++) {
            GridCell cell = gridCells[row][j];
            if (cell != null && x >= cell.getX() && x <= cell.getX() + cell.getWidth()
                    && y >= cell.getY() && y <= cell.getY() + cell.getHeight()) {
                return cell;
            }
        }
        return null;
    }

    /**
     * 设置网格线颜色
     */
    public void setGridColor(int color) {
        if (gridPaint != null) {
            // calculateCellSizes reapplies the theme line and background colors to each cell
            // before the redraw.
            gridPaint.setColor(color);
            calculateCellSizes();
            invalidate();
        }
    }

    /**
     * 获取网格线颜色
     */
    public int getGridColor() {
        // Gray is the fallback when no paint exists.
        return gridPaint != null ? gridPaint.getColor() : Color.GRAY;
    }

    public int getEmptyRowsCount() {
        return emptyRowsCount;
    }

    /**
     * 设置空白行数量，负数将被忽略
     */
    public void setEmptyRowsCount(int emptyRowsCount) {
        // Takes effect at the next load, because addEmptyRows reads the value only while
        // processing a response.
        if (emptyRowsCount >= 0) {
            this.emptyRowsCount = emptyRowsCount;
            Log.d(TAG, "设置空白行数量: " + emptyRowsCount);
        } else {
            Log.w(TAG, "空白行数量不能为负数: " + emptyRowsCount);
        }
    }

    /**
     * 重置空白行数量为默认值
     */
    public void resetEmptyRowsCount() {
        // Like setEmptyRowsCount, this affects only the next load.
        emptyRowsCount = DEFAULT_EMPTY_ROWS_COUNT;
        Log.d(TAG, "重置空白行数量为默认值: 4");
    }

    /**
     * 彩票数据类 - 表示一期彩票数据
     */
    public static class LotteryData {
        private String issue;      // 期号
        private int[] numbers;     // 中奖号码数组
        private int sum;           // 和值
        private String date;       // 开奖日期
        /**
         * Draw counter from the API. Blank rows continue it by +1, and the first-ten row of a kl8
         * draw has 0. calculateCellSizes uses it to place the split lines.
         */
        private int total;
        /**
         * A sum of -1 marks an empty row. A sum of 0 (what processLotteryData always passes) means
         * compute it from the first four numbers, skipping -1 entries. Any other value is kept as
         * given.
         */
        public LotteryData(int total, String issue, int[] numbers, int sum, String date) {
            this.total = total;
            this.issue = issue;
            this.numbers = numbers;
            this.date = date;
            
            // 如果和值为-1，表示空数据
            if (sum == -1) {
                this.sum = -1;
            } else if (sum == 0 && numbers != null) {
                // 计算和值
                int sumValue = 0;
                boolean hasValidNumber = false;
                // Only the first four numbers count, so [1,2,3,4,5] gives 10. An all -1 row gives
                // -1.
                for (int i = 0; i < 4 && i < numbers.length; i++) {
                    if (numbers[i] != -1) {
                        sumValue += numbers[i];
                        hasValidNumber = true;
                    }
                }
                this.sum = hasValidNumber ? sumValue : -1; // 如果没有有效数字，设为-1
            } else {
                this.sum = sum;
            }
        }
        
        public String getIssue() { return issue; }
        public int[] getNumbers() { return numbers; }
        public int getSum() { return sum; }
        public String getDate() { return date; }
        public void setNumbers(int index, int number) {
            // Only the upper bound is checked before writing.
            if (index < numbers.length) {
                numbers[index] = number;
            }
        }
        public int getTotal() { return total;}
    }

    /**
     * 网格单元格类 - 表示网格中的单个单元格
     */
     public static class GridCell {
        /**
         * Coordinates and size are in view pixels and are set by calculateCellSizes.
         */
        private float x;      // X坐标
        private float y;      // Y坐标
        private float width;  // 宽度
        private float height; // 高度
        
        private int backgroundColor = Color.TRANSPARENT;  // 背景色
        
        /**
         * These defaults are overwritten by calculateCellSizes for every cell it lays out.
         */
        private float topLineWidth = 2.0f;    // 上边框宽度
        private float rightLineWidth = 2.0f;  // 右边框宽度
        private float bottomLineWidth = 2.0f; // 下边框宽度
        private float leftLineWidth = 2.0f;   // 左边框宽度
        
        private int topLineColor = Color.GRAY;    // 上边框颜色
        private int rightLineColor = Color.GRAY;  // 右边框颜色
        private int bottomLineColor = Color.GRAY; // 下边框颜色
        private int leftLineColor = Color.GRAY;   // 左边框颜色
        /**
         * draw returns immediately when this is false.
         */
        private boolean isDraw = true; // 控制单个单元格是否绘制
        private boolean isSelected = false; // 控制单个单元格是否选中
        /**
         * Stays -1 until calculateCellSizes assigns the cell's position.
         */
        private int row = -1;
        private int column = -1;

        public float getX() { return x; }
        public void setX(float x) { this.x = x; }
        public float getY() { return y; }
        public void setY(float y) { this.y = y; }
        public float getWidth() { return width; }
        public void setWidth(float width) { this.width = width; }
        public float getHeight() { return height; }
        public void setHeight(float height) { this.height = height; }
        public int getBackgroundColor() { return backgroundColor; }
        public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }
        public float getTopLineWidth() { return topLineWidth; }
        public void setTopLineWidth(float topLineWidth) { this.topLineWidth = topLineWidth; }
        public float getRightLineWidth() { return rightLineWidth; }
        public void setRightLineWidth(float rightLineWidth) { this.rightLineWidth = rightLineWidth; }
        public float getBottomLineWidth() { return bottomLineWidth; }
        public void setBottomLineWidth(float bottomLineWidth) { this.bottomLineWidth = bottomLineWidth; }
        public float getLeftLineWidth() { return leftLineWidth; }
        public void setLeftLineWidth(float leftLineWidth) { this.leftLineWidth = leftLineWidth; }
        public int getTopLineColor() { return topLineColor; }
        public void setTopLineColor(int topLineColor) { this.topLineColor = topLineColor; }
        public int getRightLineColor() { return rightLineColor; }
        public void setRightLineColor(int rightLineColor) { this.rightLineColor = rightLineColor; }
        public int getBottomLineColor() { return bottomLineColor; }
        public void setBottomLineColor(int bottomLineColor) { this.bottomLineColor = bottomLineColor; }
        public int getLeftLineColor() { return leftLineColor; }
        public void setLeftLineColor(int leftLineColor) { this.leftLineColor = leftLineColor; }
        
        public boolean isSelected() {
            return isSelected;
        }
        public void setSelected(boolean selected) {
            this.isSelected = selected;
        }
        public int getRow() {
            return row;
        }
        public void setRow(int row) {
            this.row = row;
        }

        public int getColumn() {
            return column;
        }
        public void setColumn(int column) {
            this.column = column;
        }

        public void setIsDraw(boolean isDraw) {
            this.isDraw = isDraw;
        }
        public boolean getIsDraw() {
            return isDraw;
        }
        // 判断坐标是否在该单元格内
        public boolean contains(float px, float py) {
            // Edges count as inside, so neighboring cells share their boundary points.
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }
        
        // 绘制网格单元
        public void draw(Canvas canvas, Paint paint) {
            // A cell with drawing turned off paints neither its background nor its borders.
            if (!isDraw){
                return;
            }
            // 绘制背景
            if (backgroundColor != Color.TRANSPARENT) {
                // A transparent background skips the fill entirely.
                Paint bgPaint = new Paint();
                bgPaint.setColor(backgroundColor);
                bgPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y, x + width, y + height, bgPaint);
            }
            // Drawing on a copy keeps the shared template paint's color and width unchanged.
            Paint cellPaint = new Paint(paint);
            
            // 设置抗锯齿，使绘制更加平滑
            cellPaint.setAntiAlias(true);
            
            // 绘制各边框 - 无论边框宽度是否改变都绘制，并设置最小宽度
            // 顶部边框
            cellPaint.setColor(topLineColor);
            // Widths are doubled with a 2 px floor. The stroke is centered on the edge, so half of
            // it falls into the neighbor. Cells are drawn row by row from left to right, so a
            // cell's top and left strokes paint over the bottom and right strokes that its
            // neighbors drew on the same edge.
            cellPaint.setStrokeWidth(Math.max(topLineWidth*2, 2.0f)); // 最小线宽为2像素
            canvas.drawLine(x, y, x + width, y, cellPaint);
            
            // 右侧边框
            cellPaint.setColor(rightLineColor);
            cellPaint.setStrokeWidth(Math.max(rightLineWidth*2, 2.0f)); // 最小线宽为2像素
            canvas.drawLine(x + width, y, x + width, y + height, cellPaint);
            
            // 底部边框
            cellPaint.setColor(bottomLineColor);
            cellPaint.setStrokeWidth(Math.max(bottomLineWidth*2, 2.0f)); // 最小线宽为2像素
            canvas.drawLine(x, y + height, x + width, y + height, cellPaint);
            
            // 左侧边框
            cellPaint.setColor(leftLineColor);
            cellPaint.setStrokeWidth(Math.max(leftLineWidth*2, 2.0f)); // 最小线宽为2像素
            canvas.drawLine(x, y, x, y + height, cellPaint);
        }
    }
}
