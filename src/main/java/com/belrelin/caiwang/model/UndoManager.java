/*
 * Keeps one ordered list of edit records for three layers (strokes, ball cells and text) and
 * undoes them newest first by handing each record's data to the view that owns that layer. Callers
 * build a DrawingOperationData, BallOperationData or TextOperationData and pass it to
 * recordOperation or one of its variants. undo pops the newest record and picks the view from the
 * record's type. The same list can be written to JSON and rebuilt from it, each entry holding its
 * enum name, its timestamp and the data's own toJson form. The three views are fixed at
 * construction, and undo for a type fails while its view is null.
 */
package com.belrelin.caiwang.model;

import android.graphics.Color;
import android.graphics.Path;
import android.util.Log;

import com.belrelin.caiwang.view.DrawingView;
import com.belrelin.caiwang.view.NumberLayerView;
import com.belrelin.caiwang.view.TextLayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 操作的撤销管理器类
 * 负责管理绘图、球形和文本操作的撤销功能
 */
public class UndoManager {
    private static final String TAG = "UndoManager";

    // 操作类型枚举
    public enum OperationType {
        DRAWING,    // 绘图操作
        BALL,       // 球形操作
        TEXT        // 文本操作
    }

    // 操作数据基类
    public interface OperationData {
        OperationType getType();
        JSONObject toJson();
        void fromJson(JSONObject json);
    }

    // 绘图操作数据类
    public static class DrawingOperationData implements OperationData {
        /**
         * Kept only in memory: toJson does not write it, so after fromJson path is null and points
         * is the stroke's only geometry.
         */
        public Path path;
        public int color;
        public float strokeWidth;
        public boolean isEraser;
        /**
         * Each point is a free-form key/value map. toJson copies every entry as it is, so values
         * must be types that JSONObject.put accepts.
         */
        public List<Map<String, Object>> points;

        /**
         * points stays null here until fromJson finds a points array.
         */
        public DrawingOperationData() {
            // 默认构造函数，用于反序列化
        }

        /**
         * Starts with an empty points list that the caller replaces through setPoints.
         */
        public DrawingOperationData(Path path, int color, float strokeWidth, boolean isEraser) {
            this.path = path;
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.isEraser = isEraser;
            this.points = new ArrayList<>();
        }

        /**
         * Keeps the caller's list itself rather than a copy, so later changes to that list show up
         * in toJson.
         */
        public void setPoints(List<Map<String, Object>> points) {
            this.points = points;
        }

        @Override
        public OperationType getType() {
            return OperationType.DRAWING;
        }

        /**
         * If an exception is thrown, for example by a NaN stroke width, it is logged and the
         * partly filled object is returned. points is left out when it is null or empty.
         */
        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "drawing");
                json.put("color", color);
                json.put("strokeWidth", strokeWidth);
                json.put("isEraser", isEraser);

                // 将点转换为JSON数组
                if (points != null && !points.isEmpty()) {
                    JSONArray pointsArray = new JSONArray();
                    for (Map<String, Object> point : points) {
                        JSONObject pointJson = new JSONObject();
                        for (Map.Entry<String, Object> entry : point.entrySet()) {
                            pointJson.put(entry.getKey(), entry.getValue());
                        }
                        pointsArray.put(pointJson);
                    }
                    json.put("points", pointsArray);
                }
            } catch (Exception e) {
                Log.e(TAG, "转换绘图操作数据为JSON时出错", e);
            }
            return json;
        }

        /**
         * Missing keys fall back to color 0, width 1.0 and no eraser. For example,
         * {"strokeWidth":3} gives color 0 and width 3.0f. A points value that is not an array
         * throws; the exception is caught and logged, leaving any already-filled fields as they
         * are.
         */
        @Override
        public void fromJson(JSONObject json) {
            try {
                color = json.optInt("color", 0);
                strokeWidth = (float) json.optDouble("strokeWidth", 1.0);
                isEraser = json.optBoolean("isEraser", false);

                // 从JSON数组恢复点
                if (json.has("points")) {
                    JSONArray pointsArray = json.getJSONArray("points");
                    // Replaced before the loop, so a bad element partway through leaves the points
                    // read up to that element.
                    points = new ArrayList<>();
                    for (int i = 0; i < pointsArray.length(); i++) {
                        JSONObject pointJson = pointsArray.getJSONObject(i);
                        Map<String, Object> point = new HashMap<>();
                        Iterator<String> keys = pointJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            point.put(key, pointJson.opt(key));
                        }
                        points.add(point);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "从JSON加载绘图操作数据时出错", e);
            }
        }
    }

    // 球形操作数据类
    public static class BallOperationData implements OperationData {
        public String cellKey;
        public String operationType;
        public BallCellData savedBallData;

        /**
         * Empty strings rather than null, so toJson always writes both keys.
         */
        public BallOperationData() {
            // 默认构造函数，用于反序列化
            this.cellKey = "";
            this.operationType = "";
        }

        /**
         * savedBallData stays null unless the caller sets it before recording.
         */
        public BallOperationData(String cellKey, String operationType) {
            this.cellKey = cellKey;
            this.operationType = operationType;
        }

        @Override
        public OperationType getType() {
            return OperationType.BALL;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "ball");
                json.put("cellKey", cellKey);
                json.put("operationType", operationType);

                // Only four fields of the saved cell are written; any other state in BallCellData
                // is not stored.
                if (savedBallData != null) {
                    JSONObject ballDataJson = new JSONObject();
                    ballDataJson.put("showBall", savedBallData.isShowBall());
                    ballDataJson.put("showText", savedBallData.isShowText());
                    ballDataJson.put("text", savedBallData.getText());
                    ballDataJson.put("ballColor", savedBallData.getBallColor());
                    json.put("savedBallData", ballDataJson);
                }
            } catch (Exception e) {
                Log.e(TAG, "转换球形操作数据为JSON时出错", e);
            }
            return json;
        }

        @Override
        public void fromJson(JSONObject json) {
            try {
                cellKey = json.optString("cellKey", "");
                operationType = json.optString("operationType", "");

                // Missing inner fields default to false, "" and Color.RED for the ball color.
                if (json.has("savedBallData")) {
                    JSONObject ballDataJson = json.getJSONObject("savedBallData");
                    savedBallData = new BallCellData();
                    savedBallData.setShowBall(ballDataJson.optBoolean("showBall", false));
                    savedBallData.setShowText(ballDataJson.optBoolean("showText", false));
                    savedBallData.setText(ballDataJson.optString("text", ""));
                    savedBallData.setBallColor(ballDataJson.optInt("ballColor", Color.RED));
                }
            } catch (Exception e) {
                Log.e(TAG, "从JSON加载球形操作数据时出错", e);
            }
        }
    }

    // 文本操作数据类
    public static class TextOperationData implements OperationData {
        public Object item;           // 操作的文本项
        public Object oldItem;        // 操作前的文本项
        public List<Object> allItems; // 操作前的所有文本项
        public String operationType;  // 操作类型，如 "ADD"
        public float oldX, oldY;      // 原始位置信息

        // ID引用字段
        public String itemId;         // 当前操作的文本项ID
        public String oldItemId;      // 原始文本项ID

        // 基本属性字段
        public String text;           // 文本内容
        public int color;             // 文本颜色
        public float size;            // 文本大小
        public boolean isHollow;      // 是否空心
        public float x, y;            // 当前位置
        public float width, height;   // 尺寸
        public int style;             // 样式

        public TextOperationData() {
            // 默认构造函数，用于反序列化
            this.operationType = "";
        }

        /**
         * size is widened from int to float. isHollow comes from the argument here rather than
         * from the item's style, and oldX/oldY stay 0.
         */
        public TextOperationData(String text, int color, int size, boolean isHollow, TextLayerView.TextItem item) {
            this.operationType = "ADD";
            this.item = item;
            this.text = text;
            this.color = color;
            this.size = size;
            this.isHollow = isHollow;

            if (item != null) {
                this.itemId = item.id;
                this.x = item.x;
                this.y = item.y;
                this.width = item.width;
                this.height = item.height;
                this.style = item.style;
            }
        }

        /**
         * Accepts any object, but fields are copied only from a TextItem. For anything else just
         * operationType and item are set.
         */
        public TextOperationData(String operationType, Object item) {
            this.operationType = operationType;
            this.item = item;

            if (item != null && item instanceof TextLayerView.TextItem) {
                TextLayerView.TextItem textItem = (TextLayerView.TextItem) item;
                this.itemId = textItem.id;
                this.text = textItem.text;
                this.color = textItem.color;
                this.size = textItem.size;
                this.x = textItem.x;
                this.y = textItem.y;
                this.width = textItem.width;
                this.height = textItem.height;
                this.style = textItem.style;
                // style 1 gives true; 0 or any other value gives false.
                this.isHollow = (textItem.style == 1); // 样式为1表示空心
            }
        }

        @Override
        public OperationType getType() {
            return OperationType.TEXT;
        }

        /**
         * itemId and oldItemId are left out when null or empty, and text when null. Every numeric
         * field is always written, so zero values come back as zero rather than as fromJson's
         * defaults.
         */
        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "text");
                json.put("operationType", operationType);
                json.put("oldX", oldX);
                json.put("oldY", oldY);

                // 记录ID引用而非完整对象
                if (itemId != null && !itemId.isEmpty()) {
                    json.put("itemId", itemId);
                }

                if (oldItemId != null && !oldItemId.isEmpty()) {
                    json.put("oldItemId", oldItemId);
                }

                // 添加基本属性字段
                if (text != null) {
                    json.put("text", text);
                }
                json.put("color", color);
                json.put("size", size);
                json.put("isHollow", isHollow);
                json.put("x", x);
                json.put("y", y);
                json.put("width", width);
                json.put("height", height);
                json.put("style", style);
            } catch (Exception e) {
                Log.e(TAG, "转换文本操作数据为JSON时出错", e);
            }
            return json;
        }

        /**
         * Missing keys give color RED, size 16 and zero for positions and sizes. Absent ids come
         * back null, which loadHistoryFromJson checks before trying to resolve them.
         */
        @Override
        public void fromJson(JSONObject json) {
            try {
                operationType = json.optString("operationType", "");
                oldX = (float) json.optDouble("oldX", 0);
                oldY = (float) json.optDouble("oldY", 0);

                // 读取ID引用
                itemId = json.optString("itemId", null);
                oldItemId = json.optString("oldItemId", null);

                // 读取基本属性字段
                text = json.optString("text", null);
                color = json.optInt("color", Color.RED);
                size = (float) json.optDouble("size", 16);
                isHollow = json.optBoolean("isHollow", false);
                x = (float) json.optDouble("x", 0);
                y = (float) json.optDouble("y", 0);
                width = (float) json.optDouble("width", 0);
                height = (float) json.optDouble("height", 0);
                style = json.optInt("style", 0);
            } catch (Exception e) {
                Log.e(TAG, "从JSON加载文本操作数据时出错", e);
            }
        }
    }

    // 操作记录类
    private static class Operation {
        OperationType type;
        OperationData data;
        long timestamp;

        Operation(OperationType type, OperationData data) {
            this.type = type;
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }
    }

    // 操作历史记录
    private List<Operation> operationHistory;
    private DrawingView drawingView;
    private NumberLayerView numberLayerView;
    private TextLayerView textLayerView;

    /**
     * Any of the views may be null; undo then fails for that operation type.
     */
    public UndoManager(DrawingView drawingView, NumberLayerView numberLayerView, TextLayerView textLayerView) {
        this.operationHistory = new ArrayList<>();
        this.drawingView = drawingView;
        this.numberLayerView = numberLayerView;
        this.textLayerView = textLayerView;
    }

    /**
     * 记录操作，用于撤销
     *
     * @param operationData 操作数据
     */
    public void recordOperation(OperationData operationData) {
        if (operationData == null) {
            Log.w(TAG, "操作数据为空，无法记录");
            return;
        }

        OperationType type = operationData.getType();
        operationHistory.add(new Operation(type, operationData));
        Log.d(TAG, "记录" + getOperationTypeName(type) + "操作，当前历史记录数: " + operationHistory.size());
    }

    /**
     * 记录操作，但不输出日志
     *
     * @param operationData 操作数据
     */
    public void recordOperationSilently(OperationData operationData) {
        if (operationData == null) {
            return;
        }

        OperationType type = operationData.getType();
        operationHistory.add(new Operation(type, operationData));
    }

    /**
     * 添加文本操作记录
     * @param operationData 文本操作数据
     */
    public void addTextOperation(TextOperationData operationData) {
        if (operationData == null) {
            Log.w(TAG, "文本操作数据为空，无法记录");
            return;
        }

        recordOperation(operationData);
    }

    /**
     * 获取操作类型名称
     */
    private String getOperationTypeName(OperationType type) {
        switch (type) {
            case DRAWING:
                return "绘图";
            case BALL:
                return "球形";
            case TEXT:
                return "文字";
            default:
                return "未知";
        }
    }

    /**
     * 撤销最近的操作
     *
     * @return 是否成功撤销操作
     */
    public boolean undo() {
        if (operationHistory.isEmpty()) {
            Log.d(TAG, "没有操作可以撤销");
            return false;
        }

        try {
            // 获取最近的操作并移除
            Operation lastOperation = operationHistory.remove(operationHistory.size() - 1);

            if (lastOperation.data == null) {
                Log.e(TAG, "操作数据为空，跳过此操作");
                return false;
            }

            Log.d(TAG, "撤销操作: 类型=" + lastOperation.type + ", 数据=" + lastOperation.data.getClass().getSimpleName());

            // 根据操作类型调用相应的撤销方法
            switch (lastOperation.type) {
                case DRAWING:
                    if (drawingView != null) {
                        // 调用drawingView的撤销方法
                        drawingView.undoWithData(lastOperation.data);
                        Log.d(TAG, "撤销绘图操作");
                        return true;
                    } else {
                        Log.e(TAG, "drawingView为空，无法撤销绘图操作");
                    }
                    break;

                case BALL:
                    if (numberLayerView != null) {
                        // 添加更详细的日志
                        if (lastOperation.data instanceof BallOperationData) {
                            BallOperationData ballData = (BallOperationData) lastOperation.data;
                            Log.d(TAG, "球形操作数据: cellKey=" + ballData.cellKey + ", operationType=" + ballData.operationType);
                        }

                        // The data is passed as it is; its class is not checked in this branch.
                        boolean result = numberLayerView.undoWithData(lastOperation.data);
                        if (result) {
                            Log.d(TAG, "撤销球形操作成功");
                            return true;
                        } else {
                            Log.e(TAG, "撤销球形操作失败");
                        }
                    } else {
                        Log.e(TAG, "numberLayerView为空，无法撤销球形操作");
                        // Gives the same result as falling through to the shared failure return
                        // below.
                        return false; // 立即返回失败
                    }
                    break;

                case TEXT:
                    if (textLayerView != null) {
                        // 确认操作数据类型正确
                        if (!(lastOperation.data instanceof TextOperationData)) {
                            Log.e(TAG, "文字操作数据类型不匹配: " + lastOperation.data.getClass().getName());
                            break;
                        }

                        TextOperationData textData = (TextOperationData) lastOperation.data;
                        Log.d(TAG, "文字操作数据: operationType=" + textData.operationType + ", item=" + (textData.item != null ? "非空" : "空"));

                        // 调用textLayerView的撤销方法
                        boolean result = textLayerView.undoLastTextOperation(textData);
                        if (result) {
                            Log.d(TAG, "撤销文字操作成功");
                            return true;
                        } else {
                            Log.e(TAG, "撤销文字操作失败");
                        }
                    } else {
                        Log.e(TAG, "textLayerView为空，无法撤销文字操作");
                    }
                    break;

                default:
                    Log.e(TAG, "未知的操作类型: " + lastOperation.type);
                    break;
            }

            Log.d(TAG, "撤销操作失败");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "撤销操作时发生异常", e);
            return false;
        }
    }

    /**
     * 清除所有操作历史
     */
    public void clearHistory() {
        operationHistory.clear();
        Log.d(TAG, "清除所有操作历史");
    }

    /**
     * 获取当前操作历史大小
     */
    public int getHistorySize() {
        return operationHistory.size();
    }

    /**
     * 将操作历史转换为JSON格式
     */
    public JSONObject getHistoryAsJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray historyArray = new JSONArray();

            for (Operation op : operationHistory) {
                JSONObject opJson = new JSONObject();
                opJson.put("type", op.type.name());
                opJson.put("timestamp", op.timestamp);

                // The data's inner "type" key such as "drawing" is written but never read back;
                // loading goes by the outer enum name.
                if (op.data != null) {
                    opJson.put("data", op.data.toJson());
                }

                historyArray.put(opJson);
            }

            json.put("undoHistory", historyArray);
        } catch (Exception e) {
            Log.e(TAG, "将操作历史转换为JSON时出错", e);
        }
        return json;
    }

    /**
     * 从JSON加载操作历史
     */
    public void loadHistoryFromJson(JSONObject json) {
        try {
            operationHistory.clear();

            if (json.has("undoHistory")) {
                JSONArray historyArray = json.getJSONArray("undoHistory");

                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject opJson = historyArray.getJSONObject(i);

                    String typeName = opJson.getString("type");
                    long timestamp = opJson.getLong("timestamp");

                    // valueOf throws IllegalArgumentException for any name that is not one of the
                    // three constants.
                    OperationType type = OperationType.valueOf(typeName);
                    OperationData data = null;

                    // 根据类型创建对应的操作数据对象
                    switch (type) {
                        case DRAWING:
                            data = new DrawingOperationData();
                            break;
                        case BALL:
                            data = new BallOperationData();
                            break;
                        case TEXT:
                            data = new TextOperationData();
                            break;
                    }

                    // An entry with no "data" key still gets a record, with a default-constructed
                    // data object.
                    if (data != null && opJson.has("data")) {
                        data.fromJson(opJson.getJSONObject("data"));

                        // 对于文本操作，需要在加载完JSON后恢复对象引用
                        if (type == OperationType.TEXT && textLayerView != null) {
                            TextOperationData textData = (TextOperationData) data;

                            // 恢复当前项引用
                            if (textData.itemId != null && !textData.itemId.isEmpty()) {
                                // If no item is found, item stays null and the record is kept;
                                // undo then passes that null item to textLayerView.
                                TextLayerView.TextItem item = textLayerView.getTextItemById(textData.itemId);
                                if (item != null) {
                                    textData.item = item;
                                    Log.d(TAG, "根据ID找到文字项: " + textData.itemId);
                                } else {
                                    Log.d(TAG, "未找到文字项: " + textData.itemId);
                                }
                            }

                            // 恢复旧项引用
                            if (textData.oldItemId != null && !textData.oldItemId.isEmpty()) {
                                TextLayerView.TextItem oldItem = textLayerView.getTextItemById(textData.oldItemId);
                                if (oldItem != null) {
                                    textData.oldItem = oldItem;
                                    Log.d(TAG, "根据ID找到旧文字项: " + textData.oldItemId);
                                } else {
                                    Log.d(TAG, "未找到旧文字项: " + textData.oldItemId);
                                }
                            }
                        }
                    }

                    // The constructor stamps the current time, so the saved value has to be
                    // written over it.
                    Operation op = new Operation(type, data);
                    op.timestamp = timestamp;
                    operationHistory.add(op);
                }

                Log.d(TAG, "成功加载历史记录，共 " + operationHistory.size() + " 条");
            }
        } catch (Exception e) {
            Log.e(TAG, "从JSON加载历史记录时出错", e);
        }
    }
}
