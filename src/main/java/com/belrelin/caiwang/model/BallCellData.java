/*
 * State for one cell drawn on a Canvas: whether it shows a ball, text or both, the text and ball
 * color, and the ball's center and radius. By default a cell shows a ball without text, with empty
 * text and color 0; the geometry starts at 0 and is set afterwards through its setters. clone
 * copies every field into a new instance.
 */
package com.belrelin.caiwang.model;

public class BallCellData {
    /**
     * 是否显示球
     */
    private boolean showBall = true;
    /**
     * 是否显示文本
     */
    private boolean showText = false;
    /**
     * 文本内容
     */
    private String text = "";

    /**
     * 球的颜色
     */
    private int ballColor = 0;

    // 球的位置和大小信息，用于在Canvas中绘制
    private float centerX;
    private float centerY;
    private float radius;

    public BallCellData() {
    }

    /**
     * Text stays empty and color stays 0 with this form.
     */
    public BallCellData(boolean showBall, boolean showText) {
        this.showBall = showBall;
        this.showText = showText;
    }

    public BallCellData(boolean showBall, boolean showText, String text) {
        this.showBall = showBall;
        this.showText = showText;
        this.text = text;
    }

    public BallCellData(boolean showBall, boolean showText, String text, int ballColor) {
        this.showBall = showBall;
        this.showText = showText;
        this.text = text;
        this.ballColor = ballColor;
    }

    // Getters and Setters
    public boolean isShowBall() {
        return showBall;
    }

    public void setShowBall(boolean showBall) {
        this.showBall = showBall;
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBallColor() {
        return ballColor;
    }

    public void setBallColor(int ballColor) {
        this.ballColor = ballColor;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }


    @Override
    public BallCellData clone() {
        BallCellData b = new BallCellData();
        b.showBall = this.showBall;
        b.showText = this.showText;
        b.text = this.text;
        b.ballColor = this.ballColor;
        b.centerX = this.centerX;
        b.centerY = this.centerY;
        b.radius = this.radius;
        return b;
    }
}
