/*
 * Draws a rounded translucent box showing elapsed recording time as mm:ss, with a red dot that
 * blinks beside the text. startRecording stamps the start time and posts a runnable to a handler
 * bound to the looper of the thread that built the view. Each second, that runnable recomputes the
 * text, flips the dot and redraws, rescheduling itself while recording continues. stopRecording
 * cancels it and resets the text, setRecording only acts on a change of state, and detaching from
 * the window cancels pending updates.
 */
package com.belrelin.caiwang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Locale;

/**
 * 录制状态提示视图，显示当前录制状态和录制计时
 */
public class RecordingStatusView extends View {
    
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint recordingDotPaint;
    private RectF backgroundRect;
    
    private boolean isRecording = false;
    private long recordingStartTime = 0;
    private String timeText = "00:00";
    private boolean showDot = true;
    
    private Handler handler = new Handler();
    private static final int UPDATE_INTERVAL = 1000; // 更新间隔，单位毫秒
    
    /**
     * The first run happens at once when posted; the isRecording check ends the chain if recording
     * stopped between ticks.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                updateRecordingTime();
                showDot = !showDot; // 切换红点显示状态
                invalidate();
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };
    
    public RecordingStatusView(Context context) {
        super(context);
        init();
    }
    
    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public RecordingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        // 背景画笔
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#80000000")); // 半透明黑色
        backgroundPaint.setAntiAlias(true);
        
        // 文本画笔
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // 录制红点画笔
        recordingDotPaint = new Paint();
        recordingDotPaint.setColor(Color.RED);
        recordingDotPaint.setAntiAlias(true);
        
        backgroundRect = new RectF();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        backgroundRect.set(0, 0, w, h);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 绘制背景
        canvas.drawRoundRect(backgroundRect, 20, 20, backgroundPaint);
        
        float centerX = getWidth() / 2f;
        // Negating the mean of ascent and descent centres the glyphs vertically; with ascent -30
        // and descent 10 the baseline sits 10 px below the view's centre.
        float textBaselineY = getHeight() / 2f + (textPaint.descent() + textPaint.ascent()) / 2 * -1;
        
        // 绘制录制红点
        if (isRecording && showDot) {
            float dotRadius = 10;
            // The dot sits 30 px left of the text's left edge, centred on the text baseline.
            float dotX = centerX - textPaint.measureText(timeText) / 2 - 30;
            float dotY = textBaselineY;
            canvas.drawCircle(dotX, dotY, dotRadius, recordingDotPaint);
        }
        
        // 绘制计时文本
        canvas.drawText(timeText, centerX, textBaselineY, textPaint);
    }
    
    /**
     * 开始录制状态
     */
    public void startRecording() {
        Log.d("RecordingStatusView", "开始录制");
        isRecording = true;
        recordingStartTime = System.currentTimeMillis();
        showDot = true;
        invalidate();
        // Removing any queued run before posting keeps repeated start calls from creating parallel
        // update chains that would blink the dot twice as often.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }
    
    /**
     * 停止录制状态
     */
    public void stopRecording() {
        Log.d("RecordingStatusView", "停止录制");
        isRecording = false;
        handler.removeCallbacks(updateRunnable);
        timeText = "00:00";
        invalidate();
    }
    
    private void updateRecordingTime() {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - recordingStartTime;
        // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "02:05"; minutes are not
        // wrapped, so past an hour they read 60 and up.
        int seconds = (int) (duration / 1000) % 60;
        int minutes = (int) (duration / 60000);
        timeText = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
    
    public void setRecording(boolean recording) {
        // Calls that repeat the current state are ignored, so the start time is not reset while
        // already recording.
        if (isRecording != recording) {
            if (recording) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }
    
    public boolean isRecording() {
        return isRecording;
    }
    
    public String getTimeText() {
        return timeText;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the pending update is cancelled; isRecording stays unchanged.
        handler.removeCallbacks(updateRunnable);
    }
}
