/*
 * Holds model configuration read from JSON, with @SerializedName mapping snake_case keys such as
 * model_provider and base_url onto camelCase fields, plus two draw counts; it only stores and
 * returns values.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

public class LotteryModelInfoResponse {
    @SerializedName("model_provider")
    private String modelProvider;
    
    @SerializedName("model_type")
    private String modelType;
    
    @SerializedName("model_version")
    private String modelVersion;
    
    @SerializedName("model_key")
    private String modelKey;
    
    /**
     * baseUrl holds whatever string the JSON gives; nothing here checks or normalises it.
     */
    @SerializedName("base_url")
    private String baseUrl;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setDrawCount(int drawCount) {
        this.drawCount = drawCount;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public void setModelProvider(String modelProvider) {
        this.modelProvider = modelProvider;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setTodayDrawCount(int todayDrawCount) {
        this.todayDrawCount = todayDrawCount;
    }

    /**
     * drawCount and todayDrawCount are declared after the setters; Java field order does not
     * affect access or parsing, and both stay 0 when their keys are missing.
     */
    @SerializedName("draw_count")
    private int drawCount;
    
    @SerializedName("today_draw_count")
    private int todayDrawCount;

    public String getModelProvider() {
        return modelProvider;
    }

    public String getModelType() {
        return modelType;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getDrawCount() {
        return drawCount;
    }

    public int getTodayDrawCount() {
        return todayDrawCount;
    }
}
