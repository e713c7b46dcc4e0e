/*
 * Turns a finger swipe across the number grid into sums of the touched digits, and draws the
 * results for the "pl5", "qxc" and "fc3d" types. The touch handlers collect cells into passedCells
 * as grid-column keys, convert them back to number-layer columns (one or two apart, depending on
 * GridLayerView.isSumValue()) to read numbers, and keep a running sum that goes to the listener.
 * On release, a swipe over filled cells only gets its sum's last digit drawn as a label. A swipe
 * that touches an empty cell instead shifts the selection back by 1 to 10 rows; while the shifted
 * groups match the first group's last digit, their balls are joined by minimum-spanning-tree
 * lines, straight or curved, plus a label. handleTouchStart must start each swipe because it
 * clears the per-swipe state, and a separate pair of methods computes and shows hit and miss
 * statistics for one digit in one column.
 */
package com.belrelin.caiwang.utils;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.Log;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.belrelin.caiwang.model.BallCellData;
import com.belrelin.caiwang.model.NumberTextInfo;
import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.GridLayerView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 智能画笔计算器类
 * 处理选号笔的智能滑选功能，计算选中号码的属性值（如和值）
 * 支持排列5、七星彩和福彩3D等彩种
 */
public class SmartPenCalculator {
    private static final String TAG = "SmartPenCalculator";
    
    // 分析期数
    private final int analysisPeriods = 10;
    
    // 支持的彩种类型
    private static final String[] SUPPORTED_LOTTERY_TYPES = {"pl5", "qxc", "fc3d"};
    
    // 预定义的连线颜色列表
    private static final int[] LINE_COLORS = {
        0xFFE53935,  // 红色
        0xFF1E88E5,  // 蓝色
        0xFF43A047,  // 绿色
        0xFFFFB300,  // 琥珀色
        0xFF8E24AA,  // 紫色
        0xFF00ACC1,  // 青色
        0xFFFF6F00,  // 橙色
        0xFF6D4C41,  // 棕色
        0xFF546E7A,  // 蓝灰色
        0xFFD81B60   // 粉红色
    };
    
    // 当前颜色索引
    private int colorIndex = 0;
    
    // 视图引用
    private GridLayerView gridLayerView;
    /**
     * Source of ball positions, text rectangles and cell text, keyed by number-layer "row:column";
     * while it is null getCellKeyAtPoint returns null, so swipes select nothing.
     */
    private NumberLayerView numberLayerView;
    /**
     * Receives the sum labels and statistics labels; every labelling path returns early when it is
     * null.
     */
    private TextLayerView textLayerView;
    /**
     * Set only through setDrawingView; until then drawLinesWithinCellSet draws nothing, and
     * showNumberStatistics skips its draw-mode check.
     */
    private DrawingView drawingView;
    
    // 当前彩种类型
    private String lotteryType;
    
    // 当前选中的格子集合
    private Set<String> passedCells = new HashSet<>();
    
    // 起点坐标
    private PointF startPoint = new PointF();
    
    // 终点坐标
    private PointF endPoint = new PointF();
    
    // 智能画笔功能状态标志
    private boolean isEnabled = false;
    
    // 当前和值
    private int currentSum = 0;
    
    // 当前选中的数字列表
    private List<Integer> currentNumbers = new ArrayList<>();
    
    // 计算结果监听器
    private OnSmartPenCalculationListener listener;
    
    /**
     * 智能画笔计算监听器接口
     */
    public interface OnSmartPenCalculationListener {
        /**
         * 当和值更新时调用
         * @param sum 当前和值
         * @param numbers 当前选中的数字列表
         */
        void onCalculationUpdated(int sum, List<Integer> numbers);
    }
    
    /**
     * 构造函数
     */
    public SmartPenCalculator(GridLayerView gridLayerView, NumberLayerView numberLayerView, 
                             TextLayerView textLayerView, String lotteryType) {
        // The supported-type check runs here and again in setLotteryType, so isEnabled follows the
        // current type; a null or unknown type makes every touch handler return at once.
        this.gridLayerView = gridLayerView;
        this.numberLayerView = numberLayerView;
        this.textLayerView = textLayerView;
        this.lotteryType = lotteryType;
        
        // 检查是否支持智能画笔功能
        this.isEnabled = isSupportedLotteryType(lotteryType);
    }
    
    /**
     * 设置DrawingView引用，用于绘制曲线
     */
    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }
    
    /**
     * 设置彩种类型
     * @param lotteryType 彩种类型
     */
    public void setLotteryType(String lotteryType) {
        this.lotteryType = lotteryType;
        this.isEnabled = isSupportedLotteryType(lotteryType);
    }
    
    /**
     * 检查指定的彩种类型是否支持智能画笔功能
     * @param lotteryType 彩种类型
     * @return 如果支持返回true，否则返回false
     */
    public boolean isSupportedLotteryType(String lotteryType) {
        // Matching ignores case, so "PL5" or "Fc3d" are accepted; null is rejected before the
        // loop.
        if (lotteryType == null) {
            return false;
        }
        
        for (String type : SUPPORTED_LOTTERY_TYPES) {
            if (type.equalsIgnoreCase(lotteryType)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 设置计算结果监听器
     */
    public void setOnSmartPenCalculationListener(OnSmartPenCalculationListener listener) {
        this.listener = listener;
    }
    
    /**
     * 处理触屏按下事件
     * @param x 触屏点X坐标
     * @param y 触屏点Y坐标
     */
    public void handleTouchStart(float x, float y) {
        // Clearing here makes each press start a new swipe; handleTouchEnd does not clear
        // passedCells, so the previous swipe's cells stay until the next press. The listener is
        // not called for this first cell, only from handleTouchMove.
        if (!isEnabled) return;
        
        // 重置状态
        passedCells.clear();
        currentNumbers.clear();
        currentSum = 0;
        
        // 记录起始点
        startPoint.set(x, y);
        
        // 获取当前触屏点所在的单元格
        String cellKey = getCellKeyAtPoint(x, y);
        // A press outside any number text leaves passedCells empty, and later moves can still add
        // cells.
        if (cellKey != null) {
            // 添加起始单元格
            passedCells.add(cellKey);
            
            // 计算当前格子的数字值
            addNumberFromCell(cellKey);
        }
    }
    
    /**
     * 处理触屏移动事件
     * @param x 触屏点X坐标
     * @param y 触屏点Y坐标
     */
    public void handleTouchMove(float x, float y) {
        // endPoint is not reset on a press, so it keeps the latest move position from any swipe;
        // showCalculationResult falls back to it only when no ball data exists for the swiped
        // cells.
        if (!isEnabled) return;
        
        // 更新终点坐标
        endPoint.set(x, y);
        
        // 获取当前触屏点所在的单元格
        String cellKey = getCellKeyAtPoint(x, y);
        // Each cell counts once per swipe, and passing back over a cell already in passedCells
        // adds nothing and sends no update. Example: pressing on 3, moving to 5, back over 3, then
        // onto 2 reports sums 8 and then 10.
        if (cellKey != null && !passedCells.contains(cellKey)) {
            // 添加到已选中的单元格集合
            passedCells.add(cellKey);
            
            // 计算当前格子的数字值
            addNumberFromCell(cellKey);
            
            // 更新结果
            if (listener != null) {
                // A copy is passed so the listener cannot change currentNumbers.
                listener.onCalculationUpdated(currentSum, new ArrayList<>(currentNumbers));
            }
        }
    }
    
    /**
     * Reports whether any swiped cell, read in its number-layer column, has no readable number;
     * handleTouchEnd uses this to choose between labelling the sum and the row-shift analysis. A
     * malformed key ends the scan with false.
     */
    private boolean isConnectingToEmptyCell() {
        for (String key : passedCells) {
            String[] parts = key.split(":");
            if(parts.length != 2){
                return false;
            }
            int row = Integer.parseInt(parts[0]);
            int column = Integer.parseInt(parts[1]);
            // Keys come from getCellKeyAtPoint in grid columns, so they are shifted back before
            // the number lookup.
            column = !gridLayerView.isSumValue()? column-1 : column-2;
            if(getNumberFromCell(row, column) == -1) return true;
        }
        return false;
    }
    
    /**
     * True when every swiped key has the same grid column, which includes a single cell; returns
     * false at the first differing column or malformed key.
     */
    private boolean isVerticalRow(){
        int col = -1;
        for (String key : passedCells) {
            String[] parts = key.split(":");
            if(parts.length != 2){
                return false;
            }
            if(col == -1){
                col = Integer.parseInt(parts[1]);
            }else {
                if(col != Integer.parseInt(parts[1])){
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 处理触屏结束事件
     */
    public void handleTouchEnd() {
        if (!isEnabled) return;
        
        // 重置颜色索引
        resetColorIndex();
        
        // 条件一　如果没有连接空点，就连接选中的点并显示和值的尾数
        // 条件二　如果连接了空点，就按期间隔向前逐期查找选中位置的号码并求和分析
        
        if(passedCells.isEmpty()){
            return;
        }
        
        // Example: swiping 4 and 9 over filled cells labels "3"; adding an empty cell to the swipe
        // instead runs sumAnalysis once for each interval up to analysisPeriods.
        if(!isConnectingToEmptyCell()){
            showCalculationResult();
        }else{
            // 选中的单元格是否在同一列
            int firstInterval = isVerticalRow() ? passedCells.size() : 1;
            
            // A vertical run of n cells starts at interval n, so the first shifted copy sits just
            // above the selection without overlapping it. Three stacked cells analyse intervals 3
            // to 10, a selection that is not in one column analyses 1 to 10, and more than 10
            // stacked cells run no analysis.
            for (int i=firstInterval;i<=analysisPeriods;i++){
                sumAnalysis(i);
            }
        }

    }
    
    /**
     * 获取指定坐标点所在的单元格键
     * @param x 触屏点X坐标
     * @param y 触屏点Y坐标
     * @return 单元格键，格式为"行索引:列索引"，如果不在单元格上则返回null
     */
    private String getCellKeyAtPoint(float x, float y) {
        // Only hits on number text become cells. The number-layer key is converted to a grid
        // column by adding 1, or 2 when the sum column is shown, so "12:3" becomes "12:5" with the
        // sum column; keys of any other shape give null.
        if (gridLayerView == null) return null;
        if (numberLayerView == null) return null;
        String ballCellKey = numberLayerView.isPointInNumberText(x,y);
        if(ballCellKey != null){
            // 对于数字单元格，需要调整列索引：如果有和值列则加2，否则加1
            String[] ballParts = ballCellKey.split(":");
            if (ballParts.length == 2) {
                int row = Integer.parseInt(ballParts[0]);
                int column = Integer.parseInt(ballParts[1]);
                // 调整列索引
                column = column + (!gridLayerView.isSumValue() ? 1 : 2);
                return row + ":" + column;
            }
        }
        return null;
    }
    
    /**
     * 从单元格获取数字并添加到当前和值
     * @param cellKey 单元格键，格式为"行索引:列索引"
     */
    private void addNumberFromCell(String cellKey) {
        // Reverses the column shift of getCellKeyAtPoint, so "12:5" is read as number-layer "12:3"
        // when the sum column is shown. Cells with no number (-1) are skipped, so currentNumbers
        // can be shorter than passedCells.
        if (numberLayerView == null){
            return;
        }
        String[] parts = cellKey.split(":");
        if (parts.length != 2){
            return;
        }
        int row = Integer.parseInt(parts[0]);
        int column = Integer.parseInt(parts[1]);

        column = column - (!gridLayerView.isSumValue() ? 1: 2);
        cellKey = row + ":" + column;

        // 从NumberLayerView获取该单元格的数字值
        int number = getNumberFromCell(row, column);
        if (number >= 0){
            // 添加到当前数字列表
            currentNumbers.add(number);
            
            // 更新和值
            currentSum += number;
            
            Log.d(TAG, "添加数字: " + number + ", 当前和值: " + currentSum);
        }
    }
    
    /**
     * 从指定单元格获取数字值
     * @param row 行索引
     * @param column 列索引
     * @return 数字值，如果单元格为空或无效则返回-1
     */
    private int getNumberFromCell(int row, int column) {
        // 首先尝试从NumberLayerView获取
        Map<String, BallCellData> cellsData = numberLayerView.getBallCellsData();
        // Looks the cell up in number-layer coordinates first; an entry whose text is missing,
        // empty or not an integer falls through to the grid lookup instead of failing.
        String cellKey = row + ":" + column;
        if (cellsData.containsKey(cellKey)) {
            BallCellData cellData = cellsData.get(cellKey);
            if (cellData != null && cellData.getText() != null && !cellData.getText().isEmpty()) {
                try {
                    return Integer.parseInt(cellData.getText());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "解析数字失败: " + cellData.getText(), e);
                }
            }
        }
        // The grid lookup needs the grid column, so the same +1/+2 shift is applied. The -1
        // returned when neither source has a number is the value that sumAnalysis and
        // isConnectingToEmptyCell test for.
        column = column + (gridLayerView.isSumValue() ? 2 : 1);
        // 如果从NumberLayerView获取失败，尝试从GridLayerView获取
        String cellText = gridLayerView.getCellText(row, column);
        if (cellText != null && !cellText.isEmpty()) {
            try {
                return Integer.parseInt(cellText);
            } catch (NumberFormatException e) {
                Log.e(TAG, "解析网格数字失败: " + cellText, e);
            }
        }
        
        // 如果都没有获取到，返回默认值
        return -1;
    }
    
    /**
     * 显示计算结果
     */
    private void showCalculationResult() {
        // A single number gives no label. Example: numbers 7, 8 and 9 sum to 24, so "4" is drawn
        // in LINE_COLORS[4], the same color a row-shift group with last digit 4 receives.
        if (textLayerView == null || currentNumbers.size() < 2) return;

        String text = String.valueOf(currentSum % 10);

        // 使用统一的颜色分配方法
        int color = colorForValue(currentSum % 10);

        // 收集所有选中的点的坐标
        List<PointF> selectedPoints = new ArrayList<>();

        // 记录所有点位及其半径
        Map<PointF, Float> pointsRadiusMap = new HashMap<>();

        // 收集选中点的位置信息
        for (String cellKey : passedCells) {
            String[] parts = cellKey.split(":");
            if (parts.length != 2){
                continue;
            }

            int row = Integer.parseInt(parts[0]);
            int column = Integer.parseInt(parts[1]);
            column = column - (!gridLayerView.isSumValue() ? 1: 2);

            // 从BallCellsData获取小蓝球位置信息
            BallCellData cellData = numberLayerView.getBallCellData(row + ":" + column);
            if (cellData != null) {
                // 使用小蓝球数据中的位置
                PointF point = new PointF(cellData.getCenterX(), cellData.getCenterY());
                // Only cells with ball data contribute points, and each point's radius is kept so
                // the label can be offset from the ball's rim.
                selectedPoints.add(point);
                pointsRadiusMap.put(point, cellData.getRadius());
            }
        }

        // 如果没有找到有效的点位，使用起始点和终点
        if (selectedPoints.isEmpty()) {
            selectedPoints.add(new PointF(startPoint.x, startPoint.y));
            selectedPoints.add(new PointF(endPoint.x, endPoint.y));

            // 手动添加这两个点的半径
            float radius = 20f;  // 使用默认半径
            pointsRadiusMap.put(new PointF(startPoint.x, startPoint.y), radius);
            pointsRadiusMap.put(new PointF(endPoint.x, endPoint.y), radius);
        }

        // 确保有点位信息
        if (!selectedPoints.isEmpty()) {
            // 获取最后一个点作为锚点
            PointF anchorPoint = selectedPoints.get(selectedPoints.size() - 1);
            // The anchor is the last point in passedCells' HashSet iteration order, which need not
            // be the cell swiped last; a point without a stored radius uses 20.
            float radius = pointsRadiusMap.getOrDefault(anchorPoint, 20f);

            Log.d(TAG, "使用最后一个点作为锚点: (" + anchorPoint.x + "," + anchorPoint.y + ")");

            // 获取屏幕尺寸
            int screenWidth = textLayerView.getWidth();
            int screenHeight = textLayerView.getHeight();

            // 添加文本项
            TextLayerView.TextItem textItem = textLayerView.addTextItem(text,
                    anchorPoint.x, anchorPoint.y,
                    color, 36, Typeface.BOLD, false);

            if (textItem != null) {
                // 设置文本位置（在锚点右上方）
                textItem.x = anchorPoint.x + radius * 0.7f;
                // Places the label up and to the right of the ball, so anchor (300, 200) with
                // radius 20 starts it at (314, 176). It then moves left of the ball if it passes
                // the right margin of 10, below the ball if its top is above 10, and is clamped to
                // the bottom margin last.
                textItem.y = anchorPoint.y - radius * 1.2f;

                // 边界检查
                if (textItem.x + textItem.width > screenWidth - 10) {
                    // 如果超出右边界，向左移动
                    textItem.x = anchorPoint.x - textItem.width - radius * 0.7f;
                }

                if (textItem.y < 10) {
                    // 如果超出上边界，向下移动
                    textItem.y = anchorPoint.y + radius * 0.7f;
                    // 如果向下移动后超出右边界，再次向左调整
                    if (textItem.x + textItem.width > screenWidth - 10) {
                        textItem.x = anchorPoint.x - textItem.width - radius * 0.7f;
                    }
                }

                // 如果超出下边界，向上移动
                if (textItem.y + textItem.height > screenHeight - 10) {
                    textItem.y = screenHeight - textItem.height - 10;
                }

                Log.d(TAG, "添加计算结果文本: " + text + " 在位置 (" + textItem.x + "," + textItem.y + ")");
            }
        }
    }
    
    /**
     * 获取智能画笔功能是否启用
     * @return 如果启用返回true，否则返回false
     */
    public boolean isEnabled() {
        return isEnabled;
    }
    
    /**
     * 按给定的期间隔向前逐期查找选中格子对应位置的数字并求和
     * 和值尾数与第一组相同的各期按尾数分组记录，遇到空格子或尾数不同时停止
     * 记录多于一组时绘制连线
     */
    private void sumAnalysis(int period) {
        // 使用LinkedListMultimap保持插入顺序，按和值分组记录单元格位置（行:列格式）
        Multimap<Integer, Set<String>> sumMap = LinkedListMultimap.create();
        // 创建一个包含所有选中单元格位置的列表
        List<Set<String>> selectedCellsList = new ArrayList<>();

        // 遍历所有选中的单元格，如果出现没有数字的格子则停止
        int row = 0;
        // stepsBack counts the steps back. Step k moves every cell up by period × k rows.
        // Example: with interval 2, rows 20 and 21 map to 18 and 19, then to 16 and 17.
        int stepsBack = 1;
        // Each pass k moves every swiped cell up and sums their numbers, and an empty cell sets
        // row to -1, which ends the loop. The first full group fixes the last digit, later groups
        // are kept only while they share it, and a different digit stops the search. Example with
        // period 1 and rows 20 and 21: rows 19, 20 give 3 + 5 = 8, rows 18, 19 give 4 + 4 = 8,
        // rows 17, 18 give 2 + 5 = 7, so two groups are kept under key 8.
        while (row != -1) {
            Set<String> currentSet = new HashSet<>();
            int sum = 0;
            for (String cellKey : passedCells) {
                String[] parts = cellKey.split(":");
                if(parts.length == 2){
                    row = Integer.parseInt(parts[0]);
                    int column = Integer.parseInt(parts[1]);
                    // 如果有和值列则减2，否则减1
                    column = column - (!gridLayerView.isSumValue() ? 1: 2);
                    row = row - (period * stepsBack);
                    cellKey = row + ":" + column;
                    currentSet.add(cellKey);
                    // 获取单元格中的数字值的和
                    int number = getNumberFromCell(row, column);
                    // 判断当前是有数字，如果有数字那么就计入和值
                    if(number != -1){
                        sum += number;
                    }else{
                        row = -1;
                        break;
                    }
                }else {
                    // A malformed key abandons this interval without drawing anything.
                    return;
                }
            }
            // 如果还有数字则表示有效期号
            if(row != -1){
                // Only the first group's digit is ever stored as a key, so sumMap holds a single
                // key and containsKey checks agreement with that first group.
                if(sumMap.isEmpty()){
                    sumMap.put(sum % 10, currentSet);
                }else {
                    if(sumMap.containsKey(sum % 10)){
                        sumMap.put(sum % 10, currentSet);
                    }else{
                        break;
                    }
                }
            }
            stepsBack += 1;
        }
        // Multimap.size() counts stored groups, not keys, so lines are drawn once at least two
        // shifted groups share the last digit.
        if(sumMap.size() > 1){
            Log.d(TAG, sumMap.toString());
            // 绘制所有选中点之间的连接线
            drawConnectionLines(sumMap);
        }
    }
    
    /**
     * 获取下一个颜色并更新索引
     * @return 当前颜色
     */
    private int getNextColor() {
        // Cycles through the ten colors; colorIndex is reset to 0 on every touch end and before
        // each batch of connection lines.
        int color = LINE_COLORS[colorIndex];
        colorIndex = (colorIndex + 1) % LINE_COLORS.length;
        return color;
    }
    
    /**
     * 获取指定线条对应的颜色
     * @param value 线条索引或数字值
     * @return 颜色值
     */
    private int colorForValue(int value) {
        // Maps a value to a fixed color by its remainder modulo 10, so 13 and 3 both give
        // LINE_COLORS[3]. The sum label, the connection lines and the statistics label all use it,
        // so one digit keeps one color.
        return LINE_COLORS[value % LINE_COLORS.length];
    }
    
    /**
     * 重置颜色索引
     */
    private void resetColorIndex() {
        colorIndex = 0;
    }
    
    /**
     * 绘制选中点之间的连接线
     * @param sumCellsMap 使用Multimap<Integer, Set<String>>按和值分组的单元格集合（保持插入顺序）
     */
    private void drawConnectionLines(Multimap<Integer, Set<String>> sumCellsMap) {
        // Each stored group is drawn as its own tree with its own label, all in the color of the
        // shared digit; groups of fewer than two cells are skipped.
        if (textLayerView == null || numberLayerView == null) return;
        
        // 重置颜色索引，确保每次计算都从第一个颜色开始
        resetColorIndex();
        
        // 按照插入顺序遍历每个和值组
        for (Integer sumValue : sumCellsMap.keySet()) {
            // 获取该和值对应的所有单元格集合
            Collection<Set<String>> valueCellsCollection = sumCellsMap.get(sumValue);
            List<Set<String>> valueCells = new ArrayList<>(valueCellsCollection);
            
            // 为每个单元格集合中的点绘制连线
            for (Set<String> cellSet : valueCells) {
                // 确保集合中至少有2个点才绘制
                if (cellSet.size() >= 2) {
                    // 使用sumValue替代colorIndex来确保相同和值的线条颜色一致
                    int lineColor = colorForValue(sumValue % 10);
                    drawLinesWithinCellSet(cellSet, sumValue, lineColor);
                }
            }
        }
    }
    
    
    /**
     * 绘制单元格集合内点之间的连线
     * 使用最小生成树算法连接各点
     * 
     * @param cellSet 单元格集合
     * @param sumValue 和值
     * @param lineColor 指定的线条颜色
     */
    private void drawLinesWithinCellSet(Set<String> cellSet, int sumValue, int lineColor) {
        // Requires drawingView, which only setDrawingView assigns; without it neither lines nor a
        // label appear.
        if (cellSet.isEmpty() || drawingView == null || textLayerView == null) return;
        
        // 使用指定的线条颜色，为0时使用画笔当前颜色
        int drawColor = lineColor != 0 ? lineColor : drawingView.getCurrentColor();
        // The LINE_COLORS entries are all nonzero, so the pen's current color is used only for a
        // zero argument; the pen's stroke width is used in every case.
        float strokeWidth = drawingView.getCurrentStrokeWidth();
        
        // 收集所有点的位置信息
        List<PointF> points = new ArrayList<>();
        Map<Integer, PointF> pointCenters = new HashMap<>();
        Map<PointF, Integer> pointToNumberMap = new HashMap<>(); // 记录每个点对应的数字值
        Map<PointF, Float> pointsRadius = new HashMap<>();
        
        // Cells with no number or no resolvable position are skipped, so index and points count
        // only drawable cells.
        int index = 0;
        for (String cellKey : cellSet) {
            // 直接从单元格集合中获取点的位置
            String[] parts = cellKey.split(":");
            if (parts.length != 2){
                continue;
            }
            
            int row = Integer.parseInt(parts[0]);
            // Keys in cellSet already use number-layer columns.
            int column = Integer.parseInt(parts[1]);
            
            // 获取数字值
            int number = getNumberFromCell(row, column);
            if (number < 0) {
                continue; // 跳过无效数字单元格
            }
            
            // 从BallCellsData获取小蓝球数据中心点
            BallCellData cellData = numberLayerView.getBallCellData(row + ":" + column);
            PointF point;
            float radius = 20f; // 默认半径
            
            // Ball data supplies both center and radius; otherwise getCellCenter falls back to the
            // grid cell's center, and the radius stays at the default 20.
            if (cellData != null) {
                // 使用小蓝球数据中的位置
                point = new PointF(cellData.getCenterX(), cellData.getCenterY());
                radius = cellData.getRadius();
            } else {
                // 如果找不到对应的小蓝球数据，则尝试从单元格中心获取
                point = getCellCenter(cellKey);
            }
            
            if (point != null) {
                // points, pointsRadius and pointToNumberMap hold the same PointF objects, so later
                // lookups by point find these entries.
                points.add(point);
                pointCenters.put(index, point);
                pointToNumberMap.put(point, number); // 记录点对应的数字
                pointsRadius.put(point, radius);
                index++;
            }
        }
        
        // 如果点少于2个，无法绘制连线
        if (points.size() < 2){
            return;
        }
        
        // 计算所有点之间的距离
        int pointCount = points.size();
        // Builds the full pairwise distance table, symmetric with a zero diagonal, for Prim's
        // algorithm below; its cost grows with the square of the point count.
        float[][] distances = new float[pointCount][pointCount];
        
        for (int i = 0; i < pointCount; i++) {
            for (int j = 0; j < pointCount; j++) {
                if (i == j) {
                    distances[i][j] = 0;
                } else {
                    distances[i][j] = distance(points.get(i), points.get(j));
                }
            }
        }
        
        // 使用简化的Prim算法计算最小生成树
        boolean[] visited = new boolean[pointCount];
        // Runs Prim's algorithm from point 0. minDist holds each unvisited point's shortest link
        // to the tree, and parent holds the tree point that gives that link. Each round adds the
        // closest unvisited point and relaxes its neighbours, so after pointCount - 1 rounds
        // parent[i] for every i ≥ 1 names the edge joining point i. Example: points at x = 0, 50
        // and 100 on one row yield edges 0–1 and 1–2.
        int[] parent = new int[pointCount];
        float[] minDist = new float[pointCount];
        
        // 初始化
        for (int i = 0; i < pointCount; i++) {
            minDist[i] = Float.MAX_VALUE;
            visited[i] = false;
        }
        
        // 从第一个点开始
        minDist[0] = 0;
        parent[0] = -1;
        
        // 找到最小生成树
        for (int count = 0; count < pointCount - 1; count++) {
            // 找到当前未访问的最小距离点
            int minIndex = -1;
            float min = Float.MAX_VALUE;
            
            for (int i = 0; i < pointCount; i++) {
                if (!visited[i] && minDist[i] < min) {
                    min = minDist[i];
                    minIndex = i;
                }
            }
            
            visited[minIndex] = true;
            
            // 更新距离
            for (int i = 0; i < pointCount; i++) {
                if (!visited[i] && distances[minIndex][i] < minDist[i]) {
                    parent[i] = minIndex;
                    minDist[i] = distances[minIndex][i];
                }
            }
        }
        
        // 构建连接线边
        for (int i = 1; i < pointCount; i++) {
            // Each edge is trimmed to the circle rims by moving each end inward by its own radius,
            // so centers (0, 0) and (100, 0) with radii 20 give a segment from (20, 0) to (80, 0).
            // Edges between coincident centers are skipped.
            PointF startCenter = points.get(parent[i]);
            PointF endCenter = points.get(i);
            
            float startRadius = pointsRadius.get(startCenter);
            float endRadius = pointsRadius.get(endCenter);
            
            // 计算方向向量
            float dx = endCenter.x - startCenter.x;
            float dy = endCenter.y - startCenter.y;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            
            if (length == 0) continue;
            
            // 单位向量
            float unitDx = dx / length;
            float unitDy = dy / length;
            
            // 边界点
            float startXAdjusted = startCenter.x + unitDx * startRadius;
            float startYAdjusted = startCenter.y + unitDy * startRadius;
            float endXAdjusted = endCenter.x - unitDx * endRadius;
            float endYAdjusted = endCenter.y - unitDy * endRadius;
            
            // 创建调整后的起点和终点
            PointF adjustedStart = new PointF(startXAdjusted, startYAdjusted);
            PointF adjustedEnd = new PointF(endXAdjusted, endYAdjusted);
            
            // 找到对应的单元格键
            String startCellKey = null;
            String endCellKey = null;
            
            // 通过索引找到对应的cellKey
            int startIndex = parent[i];
            int endIndex = i;
            
            // 遍历单元格集合以找到索引对应的单元格键
            int currentIndex = 0;
            // Picks the two cell keys by their position in cellSet's iteration, so isLineBlocked
            // can ignore the numbers at the segment's own ends.
            for (String cellKey : cellSet) {
                if (currentIndex == startIndex) {
                    startCellKey = cellKey;
                } else if (currentIndex == endIndex) {
                    endCellKey = cellKey;
                }
                currentIndex++;
            }
            
            // 判断线段是否被其他数字遮挡
            boolean pathBlocked = isLineBlocked(adjustedStart, adjustedEnd, startCellKey, endCellKey);
            
            // 创建路径
            Path path = new Path();
            path.moveTo(startXAdjusted, startYAdjusted);
            
            // A blocked straight line becomes a quadratic curve whose control point sits 0.3 × the
            // center distance off the midpoint, upward for mostly horizontal links and leftward
            // otherwise. If sampled curve points hit a number, the opposite side is tried; if both
            // sides hit, the first side is used with 0.2 instead. Example: centers (0, 0) and
            // (100, 0) with radius 20 give control points (70, -30), then (70, 30), then (70,
            // -20).
            if (pathBlocked) {
                // 水平偏移大于垂直偏移时，控制点沿垂直方向偏移
                boolean bendVertically = Math.abs(dx) > Math.abs(dy);
                
                // 创建控制点
                float midX = startXAdjusted + dx / 2;
                float midY = startYAdjusted + dy / 2;
                
                float offsetX = 0;
                float offsetY = 0;
                
                if (bendVertically) {
                    offsetY = -Math.abs(length) * 0.3f;
                    offsetX = 0;
                } else {
                    offsetX = -Math.abs(length) * 0.3f;
                    offsetY = 0;
                }
                
                float controlX = midX + offsetX;
                float controlY = midY + offsetY;
                
                // 验证曲线是否也无遮挡
                boolean controlBlocked = false;
                
                // 采样曲线点检测
                for (float t = 0.05f; t < 1.0f; t += 0.05f) {
                    float bx = (1 - t) * (1 - t) * startXAdjusted + 2 * (1 - t) * t * controlX + t * t * endXAdjusted;
                    float by = (1 - t) * (1 - t) * startYAdjusted + 2 * (1 - t) * t * controlY + t * t * endYAdjusted;
                    PointF curvePoint = new PointF(bx, by);
                    
                    if (isLineBlocked(curvePoint, curvePoint, startCellKey, endCellKey)) {
                        controlBlocked = true;
                        break;
                    }
                }
                
                boolean curveDrawn = false;
                
                if (controlBlocked) {
                    // 如果曲线有遮挡，改变控制点方向
                    if (bendVertically) {
                        // 尝试将控制点向下放置
                        offsetY = Math.abs(length) * 0.3f;
                        offsetX = 0;
                    } else {
                        // 尝试将控制点向右放置
                        offsetX = Math.abs(length) * 0.3f;
                        offsetY = 0;
                    }
                    
                    controlX = midX + offsetX;
                    controlY = midY + offsetY;
                    
                    // 再次检查
                    boolean alternateBlocked = false;
                    
                    for (float t = 0.05f; t < 1.0f; t += 0.05f) {
                        float bx = (1 - t) * (1 - t) * startXAdjusted + 2 * (1 - t) * t * controlX + t * t * endXAdjusted;
                        float by = (1 - t) * (1 - t) * startYAdjusted + 2 * (1 - t) * t * controlY + t * t * endYAdjusted;
                        PointF curvePoint = new PointF(bx, by);
                        
                        if (isLineBlocked(curvePoint, curvePoint, startCellKey, endCellKey)) {
                            alternateBlocked = true;
                            break;
                        }
                    }
                    
                    if (!alternateBlocked) {
                        // 替代控制点无遮挡，使用它
                        path.quadTo(controlX, controlY, endXAdjusted, endYAdjusted);
                        
                        if (drawingView != null) {
                            drawingView.addPath(path, drawColor, strokeWidth, false, true,
                                    controlX, controlY, startXAdjusted, startYAdjusted, endXAdjusted, endYAdjusted);
                        }
                        curveDrawn = true;
                    }
                }
                
                // 使用原始控制点绘制曲线
                if (!controlBlocked) {
                    path.quadTo(controlX, controlY, endXAdjusted, endYAdjusted);
                    
                    if (drawingView != null) {
                        drawingView.addPath(path, drawColor, strokeWidth, false, true,
                                controlX, controlY, startXAdjusted, startYAdjusted, endXAdjusted, endYAdjusted);
                    }
                    curveDrawn = true;
                }
                
                if (!curveDrawn) {
                    // 两个方向都有遮挡时，使用较小的反向控制点偏移
                    if (bendVertically) {
                        // The other coordinate of the control point still equals the midpoint
                        // here, because its offset was 0 in both tries.
                        controlY = midY - Math.abs(length) * 0.2f;
                    } else {
                        controlX = midX - Math.abs(length) * 0.2f;
                    }
                    
                    path.quadTo(controlX, controlY, endXAdjusted, endYAdjusted);
                    
                    if (drawingView != null) {
                        drawingView.addPath(path, drawColor, strokeWidth, false, true,
                                controlX, controlY, startXAdjusted, startYAdjusted, endXAdjusted, endYAdjusted);
                    }
                }
            } else {
                // 无遮挡，绘制直线
                path.lineTo(endXAdjusted, endYAdjusted);
                
                if (drawingView != null) {
                    // Straight segments pass false and a 0, 0 control point, while curved segments
                    // pass true and their control point, together with the trimmed ends.
                    drawingView.addPath(path, drawColor, strokeWidth, false, false, 0, 0,
                            startXAdjusted, startYAdjusted, endXAdjusted, endYAdjusted);
                }
            }
            
            // 记录绘制信息
            Integer startNumber = pointToNumberMap.get(startCenter);
            Integer endNumber = pointToNumberMap.get(endCenter);
            Log.d(TAG, "连接数字: " + startNumber + " 和 " + endNumber + 
                 ", 从 (" + startXAdjusted + "," + startYAdjusted + ") 到 (" + endXAdjusted + "," + endYAdjusted + "), " +
                 "使用" + (pathBlocked ? "曲线" : "直线"));
        }
        
        // 在合适的位置添加和值文本
        // 找到最适合放置和值的点
        PointF textPoint = null;
        // The label goes on the rightmost point when the largest x spread between any two points
        // is at least the largest y spread, and otherwise on the lowest point on screen; ties keep
        // the earlier point. Example: points (100, 50) and (300, 60) spread 200 across and 10
        // down, so (300, 60) is chosen.
        float maxX = 0;
        float maxY = 0;
        float textRadius = 20f;
        
        // 检查是水平连接还是垂直连接
        boolean isHorizontal = true;
        float horizontalDiff = 0;
        float verticalDiff = 0;
        
        // 计算X和Y方向的变化最大范围
        for (int i = 0; i < points.size(); i++) {
            for (int j = i + 1; j < points.size(); j++) {
                float xDiff = Math.abs(points.get(i).x - points.get(j).x);
                float yDiff = Math.abs(points.get(i).y - points.get(j).y);
                
                if (xDiff > horizontalDiff) {
                    horizontalDiff = xDiff;
                }
                if (yDiff > verticalDiff) {
                    verticalDiff = yDiff;
                }
            }
        }
        
        // 判断连接主要是水平还是垂直
        isHorizontal = horizontalDiff >= verticalDiff;
        
        if (isHorizontal) {
            // 水平连接：使用最右侧的点
            textPoint = points.get(0);
            textRadius = pointsRadius.get(textPoint);
            maxX = textPoint.x;
            
            for (PointF point : points) {
                if (point.x > maxX) {
                    maxX = point.x;
                    textPoint = point;
                    textRadius = pointsRadius.get(textPoint);
                }
            }
            Log.d(TAG, "水平连接：选择最右侧点作为锚点 (" + textPoint.x + "," + textPoint.y + ")");
        } else {
            // 垂直连接：使用最下方的点
            textPoint = points.get(0);
            textRadius = pointsRadius.get(textPoint);
            maxY = textPoint.y;
            
            for (PointF point : points) {
                if (point.y > maxY) {
                    maxY = point.y;
                    textPoint = point;
                    textRadius = pointsRadius.get(textPoint);
                }
            }
            Log.d(TAG, "垂直连接：选择最下方点作为锚点 (" + textPoint.x + "," + textPoint.y + ")");
        }
        
        // 添加文本
        String sumText = String.valueOf(sumValue % 10);
        // The text is the shared last digit, and it is placed with the same up-right offset and
        // margin rules as the sum label.
        TextLayerView.TextItem textItem = textLayerView.addTextItem(sumText, textPoint.x, textPoint.y, 
                drawColor, 36, Typeface.BOLD, false);
                
        if (textItem != null) {
            // 设置文本位置（在选中点右上方）
            textItem.x = textPoint.x + textRadius * 0.7f;
            textItem.y = textPoint.y - textRadius * 1.2f;
            
            // 边界检查
            int screenWidth = textLayerView.getWidth();
            int screenHeight = textLayerView.getHeight();
            
            // 如果超出右边界，向左移动
            if (textItem.x + textItem.width > screenWidth - 10) {
                textItem.x = textPoint.x - textItem.width - textRadius * 0.7f;
            }
            
            // 如果超出上边界，向下移动
            if (textItem.y < 10) {
                textItem.y = textPoint.y + textRadius * 0.7f;
                // 确保向下移动后也不超出右边界
                if (textItem.x + textItem.width > screenWidth - 10) {
                    textItem.x = textPoint.x - textItem.width - textRadius * 0.7f;
                }
            }
            
            // 如果超出下边界，向上移动
            if (textItem.y + textItem.height > screenHeight - 10) {
                textItem.y = screenHeight - textItem.height - 10;
            }
            
            Log.d(TAG, "添加文本(多点连接): " + sumText + " 在位置 (" + textItem.x + "," + textItem.y + ")");
        }
    }
    
    /**
     * 计算两点之间的距离
     */
    private float distance(PointF p1, PointF p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * 获取指定单元格的中心点
     * @param cellKey 单元格键
     * @return 中心点坐标
     */
    private PointF getCellCenter(String cellKey) {
        // Takes a number-layer key. Ball data wins; otherwise the grid cell found after the +1/+2
        // column shift supplies its center. When neither exists it returns null, and the caller
        // then skips the cell.
        String[] parts = cellKey.split(":");
        if (parts.length != 2) return null;
        
        int row = Integer.parseInt(parts[0]);
        int column = Integer.parseInt(parts[1]);
        
        // 首先尝试从BallCellsData获取小蓝球数据中心点
        BallCellData cellData = numberLayerView.getBallCellData(row + ":" + column);
        if (cellData != null) {
            // 使用小蓝球数据中的位置
            return new PointF(cellData.getCenterX(), cellData.getCenterY());
        }
        
        // 如果找不到对应的小蓝球数据，则从表格获取
        column = gridLayerView.isSumValue() ? column + 2 : column + 1;
        // 从GridLayerView获取单元格
        GridLayerView.GridCell gridCell = gridLayerView.getCellAt(row, column);
        if (gridCell != null) {
            // 计算单元格中心点
            float centerX = gridCell.getX() + gridCell.getWidth() / 2.0f;
            float centerY = gridCell.getY() + gridCell.getHeight() / 2.0f;
            return new PointF(centerX, centerY);
        }
        
        return null;
    }
    
    /**
     * 检查线段是否与矩形相交
     * 检查两个数字单元格连接线是否经过第三个数字单元格
     */
    private boolean isLineBlocked(PointF start, PointF end, String startCellKey, String endCellKey) {
        // Checks the path against every displayed number rectangle except those at the two ends
        // and those with empty text, and returns true at the first hit; null end keys exclude
        // nothing.
        if (numberLayerView == null) return false;
        
        Map<String, NumberTextInfo> allNumbers = numberLayerView.getNumberTextInfoMap();
        
        // A missing or empty map means nothing can block, so every link is drawn straight.
        if (allNumbers == null || allNumbers.isEmpty()) return false;
        
        // 检查每个数字是否与线段直接相交
        for (Map.Entry<String, NumberTextInfo> entry : allNumbers.entrySet()) {
            String cellKey = entry.getKey();
            
            // 跳过起点和终点数字
            if (cellKey.equals(startCellKey) || cellKey.equals(endCellKey)) {
                Log.d(TAG, "跳过排除的键值: " + cellKey);
                continue;
            }
            
            NumberTextInfo numberInfo = entry.getValue();
            if (numberInfo == null || numberInfo.getText() == null || numberInfo.getText().isEmpty()) continue;
            
            // 只检测线段是否直接与数字矩形相交
            if (lineIntersectsRectStrict(start, end, numberInfo)) {
                Log.d(TAG, "检测到遮挡: " + numberInfo.getText() + " 在位置 (" + 
                     numberInfo.getX() + "," + numberInfo.getY() + ") 尺寸(" + 
                     numberInfo.getWidth() + "x" + numberInfo.getHeight() + ")");
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 严格检查线段是否与矩形相交，不进行任何缩小
     */
    private boolean lineIntersectsRectStrict(PointF start, PointF end, NumberTextInfo rect) {
        // 矩形的四条边
        float left = rect.getX();
        // Containment uses inclusive bounds, so an endpoint on the border counts as blocked.
        // Example: a segment from (0, 5) to (20, 5) against a rectangle spanning x 5..15 and y
        // 0..10 has both ends outside, but it crosses the left edge and is reported.
        float top = rect.getY();
        float right = left + rect.getWidth();
        float bottom = top + rect.getHeight();
        
        // 首先检查线段的任一端点是否在矩形内部
        if ((start.x >= left && start.x <= right && start.y >= top && start.y <= bottom) ||
            (end.x >= left && end.x <= right && end.y >= top && end.y <= bottom)) {
            return true;
        }
        
        // 检查线段是否与矩形的任何一边相交
        return linesIntersectStrict(start, end, new PointF(left, top), new PointF(right, top)) ||
               linesIntersectStrict(start, end, new PointF(right, top), new PointF(right, bottom)) ||
               linesIntersectStrict(start, end, new PointF(right, bottom), new PointF(left, bottom)) ||
               linesIntersectStrict(start, end, new PointF(left, bottom), new PointF(left, top));
    }
    
    /**
     * 判断两条线段是否相交
     */
    private boolean linesIntersectStrict(PointF a1, PointF a2, PointF b1, PointF b2) {
        // Solves a1 + ua(a2 - a1) = b1 + ub(b2 - b1) with cross products. Both parameters must lie
        // in 0.001..0.999, so crossings at or very near an endpoint or corner are not counted, and
        // nearly parallel pairs (denominator below 0.001) never intersect. Example: (0, 5)–(20, 5)
        // against (5, 10)–(5, 0) gives denominator -200, ua 0.25 and ub 0.5.
        float denominator = ((a2.x - a1.x) * (b2.y - b1.y)) - ((a2.y - a1.y) * (b2.x - b1.x));
        
        // 平行或重合
        if (Math.abs(denominator) < 0.001f) {
            return false; // 不将平行线视为相交
        }
        
        float ua = (((b1.x - a1.x) * (b2.y - b1.y)) - ((b1.y - a1.y) * (b2.x - b1.x))) / denominator;
        float ub = (((b1.x - a1.x) * (a2.y - a1.y)) - ((b1.y - a1.y) * (a2.x - a1.x))) / denominator;
        
        // 交点在各自线段内，使用更严格的边界条件
        return ua >= 0.001f && ua <= 0.999f && ub >= 0.001f && ub <= 0.999f;
    }
    
    /**
     * 检测线段是否与矩形相交
     * 
     * @param p1 线段起点
     * @param p2 线段终点
     * @param rect 目标矩形
     * @return 如果线段与矩形相交，返回true；否则返回false
     */
    public boolean isSegmentIntersectingRectangle(PointF p1, PointF p2, NumberTextInfo rect) {
        // 线段端点在矩形内则视为相交
        if (rect.contains(p1.x, p1.y) || rect.contains(p2.x, p2.y)) {
            // Unlike lineIntersectsRectStrict, this uses NumberTextInfo.contains for the endpoints
            // and counts crossings at the very ends of an edge, with no tolerance band.
            return true;
        }
        
        double left = rect.getX();
        double right = rect.getX() + rect.getWidth();
        double top = rect.getY();
        double bottom = rect.getY() + rect.getHeight();
        
        // 线段与矩形各边的相交检测
        return intersectsEdge(p1, p2, top, left, right, true) ||        // 上边
               intersectsEdge(p1, p2, bottom, left, right, true) ||     // 下边
               intersectsEdge(p1, p2, left, top, bottom, false) ||      // 左边
               intersectsEdge(p1, p2, right, top, bottom, false);       // 右边
    }
    
    /**
     * 检测线段是否与矩形边相交
     * 
     * @param p1 线段起点
     * @param p2 线段终点
     * @param edgeCoord 边的坐标
     * @param startCoord 边的起点坐标
     * @param endCoord 边的终点坐标
     * @param isHorizontal 是否为水平边
     * @return 如果线段与边相交，返回true；否则返回false
     */
    private static boolean intersectsEdge(PointF p1, PointF p2, double edgeCoord, 
                                        double startCoord, double endCoord, boolean isHorizontal) {
        // Rejects an edge when both endpoints lie strictly on one side of its line, then
        // interpolates where the segment crosses that line and checks the crossing against the
        // edge's inclusive span. Example: (0, 0)–(10, 10) against the edge y = 5 from x 0 to 10
        // crosses at x = 5.
        if (isHorizontal) {
            // 水平边处理
            if ((p1.y < edgeCoord && p2.y < edgeCoord) || (p1.y > edgeCoord && p2.y > edgeCoord)) {
                return false;  // 线段完全在边的同一侧
            }
            
            // 计算线段与直线的交点x坐标
            double intersectX = p1.x + (edgeCoord - p1.y) * (p2.x - p1.x) / (p2.y - p1.y);
            
            // 检查交点是否在边范围内
            return intersectX >= startCoord && intersectX <= endCoord;
        } else {
            // 垂直边处理
            if ((p1.x < edgeCoord && p2.x < edgeCoord) || (p1.x > edgeCoord && p2.x > edgeCoord)) {
                return false;  // 线段完全在边的同一侧
            }
            
            // 计算线段与直线的交点y坐标
            double intersectY = p1.y + (edgeCoord - p1.x) * (p2.y - p1.y) / (p2.x - p1.x);
            
            // 检查交点是否在边范围内
            return intersectY >= startCoord && intersectY <= endCoord;
        }
    }
    
    /**
     * 数字统计信息类
     */
    public static class NumberStatistics {
        /**
         * Plain result holder filled by calculateNumberStatistics; a default instance has all
         * fields zero and is returned when a view is missing.
         */
        public int number;          // 数字值
        public int column;          // 列索引
        public int totalCount;      // 总出现次数
        public int avgMiss;         // 平均遗漏
        public int maxMiss;         // 最大遗漏
        public int maxConsecutive;  // 最大连出
        public int currentMiss;     // 当前遗漏
        
        public NumberStatistics() {
            this.number = 0;
            this.column = 0;
            this.totalCount = 0;
            this.avgMiss = 0;
            this.maxMiss = 0;
            this.maxConsecutive = 0;
            this.currentMiss = 0;
        }
        
        @Override
        public String toString() {
            // currentMiss is not part of this text.
            return String.format("数字%d在列%d: 总次数=%d, 平均遗漏=%d, 最大遗漏=%d, 最大连出=%d", 
                number, column, totalCount, avgMiss, maxMiss, maxConsecutive);
        }
    }
    
    /**
     * 计算指定数字在指定列的统计信息
     * 
     * @param number 要统计的数字
     * @param column 列索引
     * @return 统计信息
     */
    public NumberStatistics calculateNumberStatistics(int number, int column) {
        // column is a number-layer column, and the grid is read after the +1/+2 column shift.
        if (numberLayerView == null || gridLayerView == null) {
            return new NumberStatistics();
        }
        
        NumberStatistics stats = new NumberStatistics();
        stats.number = number;
        stats.column = column;
        
        // 获取所有历史数据
        GridLayerView.LotteryData[] allData = gridLayerView.getLotteryDataForDrawing();
        if (allData == null || allData.length == 0) {
            Log.e(TAG, "calculateNumberStatistics: 没有彩票数据");
            return stats;
        }
        
        // 根据列索引确定实际列
        int actualColumn = column + (gridLayerView.isSumValue() ? 2 : 1);
        int totalRows = allData.length;
        int totalCount = 0;         // 总出现次数
        int currentMiss = 0;        // 当前遗漏
        int maxMiss = 0;            // 最大遗漏
        int maxConsecutive = 0;     // 最大连出
        int consecutive = 0;        // 当前连出次数
        boolean lastWasNumber = false; // 上一次是否出现了该数字
        int effectiveRows = 0;      // 有效期数
        
        // 从CellData获取数字值
        int cellNumber = -1;
        
        // 遍历所有期数统计
        for (int i = 0; i < totalRows; i++) {
            // 直接获取该行指定列的数字
            String cellText = gridLayerView.getCellText(i, actualColumn);
            cellNumber = -1;
            
            if (cellText != null && !cellText.isEmpty()) {
                // Text that is not an integer is logged and the row is treated as empty.
                try {
                    cellNumber = Integer.parseInt(cellText);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "解析网格数字失败: " + cellText, e);
                }
            }
            
            // 跳过无效数据
            if (cellNumber < 0) {
                continue;
            }
            
            // Rows without a number neither count as misses nor break a streak, so no counter sees
            // them.
            effectiveRows++;
            
            // 判断当前是否为目标数字
            if (cellNumber == number) {
                // 当前期出现了目标数字
                totalCount++;
                
                // 更新连出统计
                if (lastWasNumber) {
                    consecutive++;
                } else {
                    consecutive = 1;
                }
                
                // 更新最大连出
                if (consecutive >= 2) { // 连出定义为至少2期
                    maxConsecutive = Math.max(maxConsecutive, consecutive);
                }
                
                // 重置遗漏
                currentMiss = 0;
                lastWasNumber = true;
            } else {
                // 当前期没有出现目标数字，增加遗漏
                currentMiss++;
                
                // 更新最大遗漏
                maxMiss = Math.max(maxMiss, currentMiss);
                
                // 重置连出
                lastWasNumber = false;
                consecutive = 0;
            }
        }
        
        // 计算平均遗漏
        if (totalCount > 0) {
            // Integer division of non-hit rows by hits. Example for digit 3 over rows 3, 5, 3, 3,
            // 1: 5 effective rows, 3 hits, average (5 - 3) / 3 = 0, maximum miss 1, longest streak
            // 2, current miss 1. A digit never seen reports the effective row count.
            stats.avgMiss = (effectiveRows - totalCount) / totalCount;
        } else {
            stats.avgMiss = effectiveRows; // 如果没有出现过，平均遗漏就是有效期数
        }
        
        // 更新统计对象
        stats.totalCount = totalCount;
        stats.maxMiss = maxMiss;
        stats.maxConsecutive = maxConsecutive;
        stats.currentMiss = currentMiss;
        
        Log.d(TAG, String.format("数字%d统计: 总次数=%d, 平均遗漏=%d, 最大遗漏=%d, 当前遗漏=%d, 最大连出=%d, 有效期数=%d", 
            number, totalCount, stats.avgMiss, maxMiss, currentMiss, maxConsecutive, effectiveRows));
        
        return stats;
    }
    
    /**
     * 绘制数字统计信息
     * 在点击数字时显示统计信息
     * 
     * @param number 选中的数字
     * @param column 列索引
     * @param x 触屏点X坐标
     * @param y 触屏点Y坐标
     */
    public void showNumberStatistics(int number, int column, float x, float y) {
        // Statistics appear only in smart mode when a DrawingView is attached; without one the
        // mode is not checked.
        if (textLayerView == null || (drawingView != null && drawingView.getDrawMode() != DrawingView.MODE_SMART)) return;
        
        // 计算统计信息
        NumberStatistics stats = calculateNumberStatistics(number, column);
        
        // 获取有效期号数量
        GridLayerView.LotteryData[] lotteryData = gridLayerView != null ? gridLayerView.getLotteryDataForDrawing() : null;
        int dataLength = lotteryData != null ? lotteryData.length : 0;
        // The header count is the data length minus the grid's empty-row count, worked out apart
        // from the effective rows that calculateNumberStatistics counts.
        int effectiveRows = dataLength - (gridLayerView != null ? gridLayerView.getEmptyRowsCount() : 0);
        // 格式化显示文本
        String text = effectiveRows + "期数字" + number + "统计:\n" +
                "总次数: " + stats.totalCount + "\n" +
                "平均遗漏: " + stats.avgMiss + "\n" +
                "最大遗漏: " + stats.maxMiss + "\n" +
                "当前遗漏: " + stats.currentMiss + "\n" +
                "最大连出: " + stats.maxConsecutive;
        
        // 使用统一的颜色分配方法
        int color = colorForValue(number % 10);
        
        // 创建文本项并添加到图层
        TextLayerView.TextItem textItem = textLayerView.addTextItem(text, x, y, color, 30, Typeface.BOLD, false);
        
        // 将文本放在触点左上方
        if (textItem != null) {
            // Moves the label so its bottom-right corner sits at the touch point; no screen-edge
            // clamping is done here.
            textItem.x = x - textItem.width;
            textItem.y = y - textItem.height;
        }
        
        Log.d(TAG, "已显示统计信息: " + stats.toString());
    }
}
