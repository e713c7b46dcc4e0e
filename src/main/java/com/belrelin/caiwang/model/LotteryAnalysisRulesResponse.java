/*
 * Holds one response about lottery analysis rules, read from snake_case JSON keys into camelCase
 * fields through @SerializedName, with plain getters and setters and no logic of its own.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

/**
 * 彩票分析规则API响应
 */
public class LotteryAnalysisRulesResponse {
    @SerializedName("lottery_type")
    private String lotteryType;
    
    @SerializedName("chinese_name")
    private String chineseName;
    
    @SerializedName("draw_count")
    private int drawCount;
    
    /**
     * todayDrawCount and drawCount are separate ints that stay 0 when their keys are absent.
     */
    @SerializedName("today_draw_count")
    private int todayDrawCount;
    
    @SerializedName("analysis_prompt")
    private String analysisPrompt;
    
    @SerializedName("system_prompt")
    private String systemPrompt;
    
    // Getter和Setter方法
    public String getLotteryType() {
        return lotteryType;
    }
    
    public void setLotteryType(String lotteryType) {
        this.lotteryType = lotteryType;
    }
    
    public String getChineseName() {
        return chineseName;
    }
    
    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }
    
    public int getDrawCount() {
        return drawCount;
    }
    
    public void setDrawCount(int drawCount) {
        this.drawCount = drawCount;
    }
    
    public int getTodayDrawCount() {
        return todayDrawCount;
    }
    
    public void setTodayDrawCount(int todayDrawCount) {
        this.todayDrawCount = todayDrawCount;
    }
    
    public String getAnalysisPrompt() {
        return analysisPrompt;
    }
    
    public void setAnalysisPrompt(String analysisPrompt) {
        this.analysisPrompt = analysisPrompt;
    }
    
    public String getSystemPrompt() {
        return systemPrompt;
    }
    
    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }
}
