/*
 * Recognizes one handwritten digit from a list of raw points by matching its shape against fixed
 * digit templates and, when that match is weak, against a table of geometric features. The
 * constructor fills the template map once. recognize then normalizes the input, resamples it to 64
 * points, scores it against each template with dynamic time warping and keeps the lowest score. A
 * lowest score of 0.6 or more triggers the feature-based guess, and the two answers are reconciled
 * by comparing fixed confidence values. The result is both returned and passed to the optional
 * listener.
 */
package com.belrelin.caiwang.utils;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandwritingRecognizer {
    /**
     * Tag for the Log.d calls that print every template score and the fallback decision.
     */
    private static final String TAG = "HandwritingRecognizer";
    /**
     * Notified from inside recognize on the calling thread; may stay null, in which case results
     * are only returned.
     */
    private OnRecognitionListener listener;
    
    // 预定义的数字模板（0-9）
    private Map<String, List<List<PointF>>> digitTemplates = new HashMap<>();
    
    /**
     * Each instance builds its own template map here, and recognize only reads it afterwards.
     */
    public HandwritingRecognizer() {
        // 初始化数字模板
        initDigitTemplates();
    }
    
    // 初始化数字模板
    private void initDigitTemplates() {
        // 数字0模板 - 圆形
        List<List<PointF>> template0 = new ArrayList<>();
        // Templates live in a unit square with y growing downward, as the top and bottom labels
        // below show. The DTW score depends on the order of points as well as their positions, so
        // a template's start point and direction count as much as its outline.
        List<PointF> strokes0 = new ArrayList<>();
        // 沿圆周生成30个点
        int numPoints = 30;
        // Thirty points lie on a circle of radius 0.4 centred at (0.5, 0.5). i = 0 gives (0.9,
        // 0.5), and rising angles raise y first, so the path runs from the right edge downward.
        for (int i = 0; i < numPoints; i++) {
            float angle = (float) (2 * Math.PI * i / numPoints);
            float x = (float) (Math.cos(angle) * 0.4 + 0.5);
            float y = (float) (Math.sin(angle) * 0.4 + 0.5);
            strokes0.add(new PointF(x, y));
        }
        template0.add(strokes0);
        digitTemplates.put("0", template0);
        
        // 数字1模板
        // 第一种1：带弧线的1
        List<List<PointF>> template1a = new ArrayList<>();
        // Three keys describe a 1. recognize cuts "1a" and "1b" down to "1" after picking the best
        // key, so they only widen what counts as a 1.
        List<PointF> strokes1a = new ArrayList<>();
        strokes1a.add(new PointF(0.3f, 0.3f)); // 弧线起点
        strokes1a.add(new PointF(0.5f, 0.1f)); // 弧线顶部
        strokes1a.add(new PointF(0.5f, 0.9f)); // 竖线底部
        template1a.add(strokes1a);
        digitTemplates.put("1a", template1a);
        
        // 第二种1：略微倾斜的竖线
        List<List<PointF>> template1b = new ArrayList<>();
        List<PointF> strokes1b = new ArrayList<>();
        strokes1b.add(new PointF(0.4f, 0.1f)); // 竖线顶部
        strokes1b.add(new PointF(0.5f, 0.9f)); // 竖线底部
        template1b.add(strokes1b);
        digitTemplates.put("1b", template1b);
        
        // 标准的1模板：竖直线
        List<List<PointF>> template1 = new ArrayList<>();
        List<PointF> strokes1 = new ArrayList<>();
        strokes1.add(new PointF(0.5f, 0.1f)); // 竖线顶部
        strokes1.add(new PointF(0.5f, 0.9f)); // 竖线底部
        template1.add(strokes1);
        digitTemplates.put("1", template1);
        
        // 数字2模板
        List<List<PointF>> template2 = new ArrayList<>();
        // The whole 2 is one ordered list, so the bottom bar is reached by a straight run from
        // (0.2, 0.9) to (0.8, 0.9).
        List<PointF> strokes2 = new ArrayList<>();
        
        // 顶部弧线
        strokes2.add(new PointF(0.2f, 0.3f)); // 左上角
        strokes2.add(new PointF(0.4f, 0.1f)); // 弧向右上
        strokes2.add(new PointF(0.7f, 0.1f)); // 顶部中间
        strokes2.add(new PointF(0.8f, 0.2f)); // 右上角弧线
        strokes2.add(new PointF(0.8f, 0.4f)); // 右侧下行弧线
        
        // 中间斜线部分
        strokes2.add(new PointF(0.6f, 0.6f)); // 中间过渡
        strokes2.add(new PointF(0.4f, 0.7f)); // 向左下方向
        strokes2.add(new PointF(0.2f, 0.9f)); // 左下角
        
        // 底部横线
        strokes2.add(new PointF(0.8f, 0.9f)); // 底部横线右端
        
        template2.add(strokes2);
        digitTemplates.put("2", template2);
        
        // 数字3模板
        List<List<PointF>> template3 = new ArrayList<>();
        List<PointF> strokes3 = new ArrayList<>();
        
        // 上半部分
        strokes3.add(new PointF(0.2f, 0.2f)); // 左上角
        strokes3.add(new PointF(0.5f, 0.1f)); // 顶部
        strokes3.add(new PointF(0.8f, 0.2f)); // 右上角
        strokes3.add(new PointF(0.8f, 0.4f)); // 右侧下行
        strokes3.add(new PointF(0.5f, 0.5f)); // 中间
        
        // 下半部分
        strokes3.add(new PointF(0.8f, 0.6f)); // 右侧下行
        strokes3.add(new PointF(0.8f, 0.8f)); // 右侧下端
        strokes3.add(new PointF(0.5f, 0.9f)); // 底部
        strokes3.add(new PointF(0.2f, 0.8f)); // 左下角
        
        template3.add(strokes3);
        digitTemplates.put("3", template3);
        
        // 数字4模板
        List<List<PointF>> template4 = new ArrayList<>();
        
        // 第一笔 - 竖线后折回横线
        List<PointF> strokes4_1 = new ArrayList<>();
        // This single list draws the full upright, climbs back to mid height and then runs left,
        // so one continuous path holds both parts of the 4. It is the first entry added to
        // template4.
        strokes4_1.add(new PointF(0.7f, 0.1f)); // 顶部
        strokes4_1.add(new PointF(0.7f, 0.9f)); // 底部
        strokes4_1.add(new PointF(0.7f, 0.5f)); // 中间点，确保统一竖线
        strokes4_1.add(new PointF(0.2f, 0.5f)); // 横线左端
        
        // 第二笔 - 右侧竖线
        List<PointF> strokes4_2 = new ArrayList<>();
        strokes4_2.add(new PointF(0.7f, 0.1f));
        strokes4_2.add(new PointF(0.7f, 0.9f));
        
        // 第三笔 - 中间横线
        List<PointF> strokes4_3 = new ArrayList<>();
        strokes4_3.add(new PointF(0.2f, 0.5f)); // 横线左端
        strokes4_3.add(new PointF(0.8f, 0.5f)); // 横线右端
        
        template4.add(strokes4_1);
        template4.add(strokes4_2);
        template4.add(strokes4_3);
        digitTemplates.put("4", template4);
        
        // 数字5模板
        List<List<PointF>> template5 = new ArrayList<>();
        List<PointF> strokes5 = new ArrayList<>();
        
        // 顶部横线
        strokes5.add(new PointF(0.8f, 0.1f)); // 右上
        strokes5.add(new PointF(0.2f, 0.1f)); // 左上
        
        // 左侧短竖线
        strokes5.add(new PointF(0.2f, 0.5f)); // 左侧中间
        
        // 中间横线
        strokes5.add(new PointF(0.7f, 0.5f)); // 中间右端
        
        // 右下弧线
        strokes5.add(new PointF(0.8f, 0.7f)); // 右下弧线
        strokes5.add(new PointF(0.7f, 0.9f)); // 底部弧线
        strokes5.add(new PointF(0.3f, 0.9f)); // 底部结束
        strokes5.add(new PointF(0.2f, 0.7f)); // 左下角
        
        template5.add(strokes5);
        digitTemplates.put("5", template5);
        
        // 数字6模板
        List<List<PointF>> template6 = new ArrayList<>();
        List<PointF> strokes6 = new ArrayList<>();
        
        // 上半部分弧线
        strokes6.add(new PointF(0.7f, 0.1f)); // 右上角
        strokes6.add(new PointF(0.3f, 0.1f)); // 左上角
        strokes6.add(new PointF(0.2f, 0.3f)); // 左侧上端
        
        // 左侧到底部的平滑曲线
        strokes6.add(new PointF(0.2f, 0.7f)); // 左下弧线
        strokes6.add(new PointF(0.3f, 0.9f)); // 底部弧线
        strokes6.add(new PointF(0.7f, 0.9f)); // 底部右侧
        
        // 右侧上行和中间横线
        strokes6.add(new PointF(0.8f, 0.7f)); // 右侧下端
        strokes6.add(new PointF(0.7f, 0.5f)); // 右侧上端
        strokes6.add(new PointF(0.3f, 0.5f)); // 中间横线左端
        
        template6.add(strokes6);
        digitTemplates.put("6", template6);
        
        // 数字7模板：顶部横线 + 斜线
        List<List<PointF>> template7 = new ArrayList<>();
        // The second list below is added under the same key after this one.
        List<PointF> strokes7_1 = new ArrayList<>();
        // 顶部横线
        strokes7_1.add(new PointF(0.2f, 0.1f)); // 左上角
        strokes7_1.add(new PointF(0.8f, 0.1f)); // 右上角
        // 斜线
        strokes7_1.add(new PointF(0.6f, 0.5f)); // 中间点
        strokes7_1.add(new PointF(0.4f, 0.9f)); // 底部
        template7.add(strokes7_1);
        
        // 第二种写法：带中间短横的7
        List<PointF> strokes7_2 = new ArrayList<>();
        strokes7_2.add(new PointF(0.2f, 0.1f)); // 左上
        strokes7_2.add(new PointF(0.8f, 0.1f)); // 右上
        strokes7_2.add(new PointF(0.6f, 0.5f)); // 中间
        strokes7_2.add(new PointF(0.4f, 0.9f)); // 底部
        strokes7_2.add(new PointF(0.4f, 0.5f)); // 中间左侧
        strokes7_2.add(new PointF(0.6f, 0.5f)); // 返回中间
        template7.add(strokes7_2);
        
        digitTemplates.put("7", template7);
        
        // 数字8模板 - 半径随角度变化的双圈曲线
        List<List<PointF>> template8 = new ArrayList<>();
        List<PointF> strokes8 = new ArrayList<>();
        
        // With 30 samples the angle covers two full turns, from 0 to about 3.87 pi. At i = 0 and i
        // = 15 the point is (0.5, 0.5). Because y follows sin(angle / 2), samples 1-14 stay below
        // the centre (y near 0.9 around i = 7 and 8) and samples 16-29 stay above it, giving a
        // lower and an upper loop.
        int numCircleSegments = 30;
        for (int i = 0; i < numCircleSegments; i++) {
            // 绕两圈
            float angle = (float) (i / (float) numCircleSegments * 4.0f * Math.PI);
            // The radius swings between 0.24 and 0.36 with sin(angle), so x reaches 0.86 on one
            // side but only 0.26 on the other.
            float radius = (float) ((Math.sin(angle) * 0.2f + 1.0) * 0.3f);
            float x = (float) (Math.sin(angle) * radius + 0.5);
            float y = (float) (Math.sin(angle / 2) * 0.4 + 0.5);
            strokes8.add(new PointF(x, y));
        }
        
        template8.add(strokes8);
        digitTemplates.put("8", template8);
        
        // 数字9模板
        List<List<PointF>> template9 = new ArrayList<>();
        // The list goes round the head, returns to (0.7, 0.5) and only then drops, so it retraces
        // part of its own path.
        List<PointF> strokes9 = new ArrayList<>();
        
        // 上半部分弧线
        strokes9.add(new PointF(0.3f, 0.1f)); // 左上角
        strokes9.add(new PointF(0.7f, 0.1f)); // 右上角
        strokes9.add(new PointF(0.8f, 0.3f)); // 右侧上端
        strokes9.add(new PointF(0.7f, 0.5f)); // 右侧下端
        
        // 中间横线
        strokes9.add(new PointF(0.3f, 0.5f)); // 中间左端
        strokes9.add(new PointF(0.2f, 0.3f)); // 左侧上端
        strokes9.add(new PointF(0.3f, 0.1f)); // 回到顶部
        
        // 右侧竖线
        strokes9.add(new PointF(0.7f, 0.5f)); // 右侧中间
        strokes9.add(new PointF(0.8f, 0.7f)); // 右侧下行
        strokes9.add(new PointF(0.7f, 0.9f)); // 底部右侧
        
        template9.add(strokes9);
        digitTemplates.put("9", template9);
    }
    
    public void setOnRecognitionListener(OnRecognitionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Receives the same string recognize returns. It is not called when recognize returns early
     * with an empty result.
     */
    public interface OnRecognitionListener {
        void onRecognized(String result);
    }
    
    // 识别手写数字
    public String recognize(List<Point> points) {
        // Null or fewer than five points returns "" before any work and without notifying the
        // listener. Otherwise the result is always a single digit character: either a template key
        // cut to one character or the feature guess "0" to "9".
        if (points == null || points.size() < 5) {
            return ""; // 点太少，无法识别
        }
        
        // 规范化点坐标（将坐标映射到0-1范围内）
        List<PointF> normalized = normalizePoints(points);
        
        // 计算与每个模板的相似度
        Map<String, Float> scores = new HashMap<>();
        // All 12 keys are scored, including the three 1 variants; a lower score means a closer
        // shape.
        for (Map.Entry<String, List<List<PointF>>> entry : digitTemplates.entrySet()) {
            String digit = entry.getKey();
            float score = calculateSimilarity(normalized, entry.getValue());
            scores.put(digit, score);
            Log.d(TAG, "数字 " + digit + " 的相似度: " + score);
        }
        
        // 找出最相似的模板
        String bestMatch = "";
        // Strict less-than keeps the first key met at a given score, and HashMap iteration order
        // is not insertion order, so ties have no defined winner.
        float lowestScore = Float.MAX_VALUE;
        
        // 先寻找最低分的模板
        for (Map.Entry<String, Float> entry : scores.entrySet()) {
            if (entry.getValue() < lowestScore) {
                lowestScore = entry.getValue();
                bestMatch = entry.getKey();
            }
        }
        
        // 处理带后缀的结果（如1a, 1b）
        if (bestMatch.length() > 1) {
            // Only "1a" and "1b" are longer than one character.
            bestMatch = bestMatch.substring(0, 1);
        }
        
        // 如果最低分太高，可能识别失败
        if (!(lowestScore < 0.6)) {
            // 加入辅助识别方法进行交叉验证
            String backupResult = recognizeByFeatures(points);
            
            // 如果两种方法结果不一致，根据两个方法的综合置信度进行判断
            if (!backupResult.equals(bestMatch)) {
                // 计算特征方法的置信度
                float backupConfidence = calculateFeatureConfidence(points, Integer.parseInt(backupResult));
                // 模板方法的置信度 = 1 - 最低分 / 2
                float templateConfidence = 1.0f - (lowestScore / 2.0f);
                
                // 选择置信度更高的结果
                if (backupConfidence > templateConfidence) {
                    // This branch runs when the lowest score is not below 0.6 and the feature
                    // guess differs; the negated test also sends a NaN score here. Template
                    // confidence is 1 - score/2, so a score of 0.8 gives 0.6. Because the score is
                    // at least 0.6 here, that confidence never exceeds 0.7: a feature confidence
                    // of 0.8 or 0.9 always wins, 0.3 always loses, and 0.5 wins only for scores
                    // above 1.0. parseInt only ever sees String.valueOf of a loop index from 0 to
                    // 9.
                    Log.d(TAG, "特征方法更可信: " + backupResult + " (置信度: " + backupConfidence + ")");
                    bestMatch = backupResult;
                } else {
                    Log.d(TAG, "模板方法更可信: " + bestMatch + " (置信度: " + templateConfidence + ")");
                }
            } else {
                // Same value as bestMatch; agreement simply confirms the template result.
                bestMatch = backupResult;
            }
        }
        
        // 通过监听器返回结果
        if (listener != null) {
            // Called synchronously, before recognize returns.
            listener.onRecognized(bestMatch);
        }
        
        return bestMatch;
    }
    
    // 规范化点集（将坐标映射到0-1范围内）
    private List<PointF> normalizePoints(List<Point> points) {
        // The bounding box and scaling treat every point as one path. isMoveTo flags are ignored
        // here, so separate strokes are joined by straight jumps once resampled.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        
        // 找出边界
        for (Point p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        
        float width = maxX - minX;
        float height = maxY - minY;
        // Both axes are divided by the larger extent to keep the aspect ratio, and the shorter axis
        // is centred. For example, x spanning 100–300 and y spanning 50–150 gives scale 200, so the
        // point (300, 150) maps to (1.0, 0.75).
        float scale = Math.max(width, height);
        
        if (scale == 0) {
            // A single repeated location has zero extent. Returning an empty list makes every DTW
            // score extremely large, which sends recognition through the feature fallback.
            return new ArrayList<>(); // 避免除零错误
        }
        
        // 规范化坐标
        List<PointF> normalized = new ArrayList<>();
        for (Point p : points) {
            // Adding (scale - width) / 2 centres the narrower axis. With height 100 and scale 200,
            // the top edge lands at y = 0.25 rather than 0.
            float x = (p.x - minX + (scale - width) / 2) / scale;
            float y = (p.y - minY + (scale - height) / 2) / scale;
            normalized.add(new PointF(x, y));
        }
        
        // 重采样点以获得一致的点数量
        return resamplePoints(normalized, 64);
    }
    
    // 重采样点以获得一致的点数量
    private List<PointF> resamplePoints(List<PointF> points, int targetCount) {
        // Spaces 64 points evenly along the path's total length, so inputs drawn with different
        // point counts and speeds become comparable. Lists with fewer than two points come back
        // unchanged.
        if (points.size() < 2) return points;
        
        // 计算总路径长度
        float totalLength = 0;
        for (int i = 1; i < points.size(); i++) {
            totalLength += distance(points.get(i-1), points.get(i));
        }
        
        // 计算每段的平均长度
        float segmentLength = totalLength / (targetCount - 1);
        
        // 重采样
        List<PointF> result = new ArrayList<>();
        result.add(new PointF(points.get(0).x, points.get(0).y)); // 添加第一个点
        
        float accumulatedLength = 0;
        int i = 1;
        
        while (i < points.size() && result.size() < targetCount) {
            PointF p1 = points.get(i-1);
            PointF p2 = points.get(i);
            float dist = distance(p1, p2);
            
            // When the next spacing mark lies on the current segment, a sample is interpolated
            // there and written back over points[i - 1]. The next distance is then measured from
            // the new sample, so a long segment can yield several samples without advancing i;
            // this changes the list passed in. Example: with spacing 0.02 and a 0.05 segment,
            // samples fall at 0.02 and 0.04, and the 0.01 left over is carried into the next
            // segment.
            if (accumulatedLength + dist >= segmentLength) {
                // 计算插值点
                float t = (segmentLength - accumulatedLength) / dist;
                float x = p1.x + (p2.x - p1.x) * t;
                float y = p1.y + (p2.y - p1.y) * t;
                result.add(new PointF(x, y));
                
                // 更新起始点为插值点
                points.set(i-1, new PointF(x, y));
                accumulatedLength = 0;
            } else {
                accumulatedLength += dist;
                i++;
            }
        }
        
        // 确保点数量正确，如果不足则复制最后一个点
        while (result.size() < targetCount) {
            // Reached when the walk ends short of 64 samples, for instance when rounding leaves
            // the final remainder just under the spacing. The gap is filled with copies of the
            // last input point.
            PointF last = points.get(points.size() - 1);
            result.add(new PointF(last.x, last.y));
        }
        
        return result;
    }
    
    // 计算两点之间的距离
    private float distance(PointF p1, PointF p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    
    // 使用DTW算法计算点集与模板第一笔的相似度（值越小越相似）
    private float calculateSimilarity(List<PointF> points, List<List<PointF>> template) {
        // Divides the DTW total by the longer list length to give an average step cost; 64
        // resampled points against the 30-point circle divide by 64. Only the first point list of
        // each template is used, so 4 is matched against its combined first path and 7 against its
        // plain form. An empty input makes the DTW total MAX_VALUE, which stays huge after
        // dividing by the template length.
        return calculateDTW(points, template.get(0))
                / Math.max(points.size(), template.get(0).size());
    }
    
    // 完整的DTW算法实现
    private float calculateDTW(List<PointF> points, List<PointF> template) {
        // Finds the cheapest monotone alignment of the two sequences. Each step advances one list
        // or both and adds the Euclidean distance of the paired points. It fills an (n + 1) by (m
        // + 1) table, which means 64 by 30 comparisons for the circle.
        int n = points.size();
        int m = template.size();
        
        // 初始化成本矩阵
        float[][] dtw = new float[n+1][m+1];
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= m; j++) {
                dtw[i][j] = Float.MAX_VALUE;
            }
        }
        // Every other border cell stays at Float.MAX_VALUE, so the path must start by pairing the
        // two first points. Every inner cell then has at least one finite neighbour, so the cost
        // is never added onto MAX_VALUE when both lists are non-empty.
        dtw[0][0] = 0;
        
        // 填充成本矩阵
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                float cost = distance(points.get(i-1), template.get(j-1));
                dtw[i][j] = cost + Math.min(Math.min(dtw[i-1][j], dtw[i][j-1]), dtw[i-1][j-1]);
            }
        }
        
        // With an empty input n is 0, and this is the untouched MAX_VALUE.
        return dtw[n][m];
    }
    
    // 根据几何特征计算预测结果的置信度
    private float calculateFeatureConfidence(List<Point> points, int digit) {
        // 计算点的边界盒
        float minX = Float.MAX_VALUE;
        // Works on raw, unnormalized coordinates and returns one of two fixed values per digit,
        // depending on whether the shape fits that digit's rule.
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        
        for (Point p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        
        // 计算特征
        float width = maxX - minX;
        float height = maxY - minY;
        float ratio = width / height;
        int strokeCount = countStrokes(points);
        boolean hasLoop = hasLoop(points);
        // For example, a 40 by 100 box is long in height (100 > 60), while an 80 by 100 box is
        // neither.
        boolean isLongHeight = height > width * 1.5;
        boolean isLongWidth = width > height * 1.5;
        
        // 根据数字特征计算置信度
        switch (digit) {
            case 0:
                // A 90 by 100 box gives ratio 0.9, which is within 0.3 of 1.
                return hasLoop && Math.abs(ratio - 1.0) < 0.3 ? 0.9f : 0.3f;
            case 1:
                return isLongHeight && !hasLoop && strokeCount <= 2 ? 0.9f : 0.3f;
            case 2:
                return !hasLoop && !isLongHeight && strokeCount == 1 ? 0.8f : 0.5f;
            case 3:
                return !hasLoop && !isLongHeight && strokeCount == 1 ? 0.8f : 0.5f;
            case 4:
                // countStrokes never returns less than 1, so this outcome depends only on hasLoop.
                return !hasLoop && strokeCount >= 1 ? 0.8f : 0.5f;
            case 5:
                return !hasLoop && !isLongHeight && strokeCount == 1 ? 0.7f : 0.5f;
            case 6:
                return hasLoop && !isLongHeight ? 0.8f : 0.5f;
            case 7:
                return !hasLoop && !isLongHeight && strokeCount <= 2 ? 0.8f : 0.5f;
            case 8:
                return hasLoop ? 0.8f : 0.5f;
            case 9:
                return hasLoop && !isLongWidth ? 0.8f : 0.5f;
            default:
                return 0.5f;
        }
    }
    
    // 基于几何特征的辅助识别方法
    private String recognizeByFeatures(List<Point> points) {
        // 计算点的边界
        float minX = Float.MAX_VALUE;
        // Builds an eight-value feature vector from the raw points and returns the digit whose row
        // in the table below lies nearest by weighted Euclidean distance.
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        
        for (Point p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        
        // 计算基本特征
        float width = maxX - minX;
        float height = maxY - minY;
        float ratio = width / height; // 宽高比
        
        // 计算笔画数
        int strokeCount = countStrokes(points);
        
        // 计算闭合区域特征
        boolean hasLoop = hasLoop(points);
        
        // 垂直/水平分布
        boolean isLongHeight = height > width * 1.5;
        boolean isLongWidth = width > height * 1.5;
        
        // 拐点检测（可用于识别7、2等）
        float curveCount = estimateCurveCount(points);
        
        // 计算点密度和形状复杂度
        float pointDensity = points.size() / (width * height) * 1000;
        
        // 基于特征的规则判断
        float[] features = new float[8];
        features[0] = strokeCount;
        features[1] = hasLoop ? 1 : 0;
        features[2] = isLongHeight ? 1 : 0;
        features[3] = isLongWidth ? 1 : 0;
        features[4] = ratio;
        features[5] = curveCount;
        // Raw pixel units make this depend on drawing size: 200 points in a 100 by 100 box give
        // 200 / 10000 * 1000 = 20.
        features[6] = pointDensity;
        // For example, 200 points give 2.0.
        features[7] = points.size() / 100.0f;
        
        // 定义数字特征库
        float[][] digitFeatures = {
            {1, 1, 0, 0, 0.9f, 0.8f, 1.2f, 0.5f},   // 0: 闭合曲线，宽高比接近1
            {1, 0, 1, 0, 0.3f, 0.1f, 0.5f, 0.2f},   // 1: 单笔，高长型垂直
            {1, 0, 0, 0, 0.7f, 1.5f, 0.8f, 0.6f},   // 2: 单笔，多曲线
            {1, 0, 0, 0, 0.6f, 2.0f, 0.9f, 0.5f},   // 3: 单笔，多曲线
            {2, 0, 0, 1, 0.7f, 1.0f, 0.7f, 0.5f},   // 4: 多笔，笔画分开
            {1, 0, 0, 0, 0.7f, 1.5f, 0.8f, 0.6f},   // 5: 单笔，多拐点
            {1, 1, 0, 0, 0.6f, 1.2f, 1.0f, 0.7f},   // 6: 单笔，有闭合区域
            {1, 0, 0, 0, 0.6f, 0.5f, 0.6f, 0.4f},   // 7: 单笔，直线条为主
            {1, 2, 0, 0, 0.8f, 2.0f, 1.2f, 0.8f},   // 8: 单笔，多个闭合区域
            {1, 1, 0, 0, 0.6f, 1.2f, 0.9f, 0.7f},   // 9: 单笔，有闭合区域
        };
        
        // 计算与每个数字特征的距离
        float minDistance = Float.MAX_VALUE;
        int bestMatch = 0;
        
        for (int digit = 0; digit < 10; digit++) {
            float distance = 0;
            for (int i = 0; i < Math.min(8, digitFeatures[digit].length); i++) {
                // Squared gaps are weighted 2 for stroke count, 1.5 for the loop flag and 1 for
                // the rest. Two strokes against a one-stroke row add 2 * 1 * 1 = 2 before the
                // square root. Because feature 1 is only ever 0 or 1, row 8's value of 2 always
                // adds at least 1.5.
                float weight = i == 0 ? 2.0f : (i == 1 ? 1.5f : 1.0f); // 增加笔画数和闭合区域的权重
                distance += weight * Math.pow(features[i] - digitFeatures[digit][i], 2);
            }
            distance = (float)Math.sqrt(distance);
            
            // Strict less-than makes the lower digit win ties.
            if (distance < minDistance) {
                minDistance = distance;
                bestMatch = digit;
            }
        }
        
        // 返回最可能的数字
        return String.valueOf(bestMatch);
    }
    
    // 估计曲线数量（拐点数量）
    private float estimateCurveCount(List<Point> points) {
        // Counts sign reversals of the x and y steps between consecutive points as a rough number
        // of bends. Fewer than five points give 0.
        if (points.size() < 5) return 0;
        
        int turns = 0;
        float lastDx = 0;
        float lastDy = 0;
        
        // 统计相邻线段在x、y方向上的方向反转次数
        for (int i = 2; i < points.size(); i++) {
            float dx = points.get(i).x - points.get(i-1).x;
            float dy = points.get(i).y - points.get(i-1).y;
            
            // The first step measured runs from point 1 to point 2 and is only stored. Comparisons
            // start at i = 3, and the step from point 0 to point 1 is never read.
            if (i > 2) {
                // A zero step has neither sign and becomes the stored step, so a reversal across a
                // pause is not counted.
                if ((lastDx > 0 && dx < 0) || (lastDx < 0 && dx > 0)) {
                    turns++;
                }
                if ((lastDy > 0 && dy < 0) || (lastDy < 0 && dy > 0)) {
                    turns++;
                }
            }
            
            lastDx = dx;
            lastDy = dy;
        }
        
        // Each reversal adds a quarter, so 6 reversals give 1.5.
        return turns / 4.0f; // 归一化
    }
    
    // 检测笔画数量
    private int countStrokes(List<Point> points) {
        // Every point after the first whose isMoveTo is set opens a new stroke; the first point's
        // flag is ignored. Flags on points 0 and 20 give 2.
        int count = 1; // 默认至少有一笔
        
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).isMoveTo) {
                count++;
            }
        }
        
        return count;
    }
    
    // 检测是否有闭合区域
    private boolean hasLoop(List<Point> points) {
        // 简单的闭合检测：根据点数与包围盒面积之比估计
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        // The result comes from the point count measured against the square of the longer
        // bounding-box side; the path's shape is not examined.
        float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;
        
        for (Point p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        
        float width = maxX - minX;
        float height = maxY - minY;
        float area = Math.max(width, height) * Math.max(width, height);
        
        // 计算点的密度：点数量/区域大小，闭合曲线通常点密度较高
        float density = points.size() / area * 10000;
        
        // Density is n * 10000 / side squared, so a 100-pixel box needs more than 5 points and a
        // 400-pixel box more than 80. With points present, a zero-size box gives infinite density
        // and so returns true.
        return density > 5.0f;
    }
    
    // 点类定义
    public static class Point {
        /**
         * Coordinates are in the caller's units. isMoveTo is read only by countStrokes.
         */
        public float x, y;
        public boolean isMoveTo;
        
        public Point(float x, float y, boolean isMoveTo) {
            this.x = x;
            this.y = y;
            this.isMoveTo = isMoveTo;
        }
    }
}
