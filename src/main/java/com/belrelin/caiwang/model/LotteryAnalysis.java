/*
 * Per-type AI analysis record saved locally as JSON; every field has a setter, but only four have
 * getters.
 */
package com.belrelin.caiwang.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 某一彩种的AI分析结果，按彩种以JSON（Gson）保存在本地
 */
@Setter
public class LotteryAnalysis {
    private String lotteryType;
    @Getter
    private String lastDrawNumber; // 最新一期期号
    @Getter
    private String lastDrawResult; // 最新一期开奖结果
    @Getter
    private String updateTime; // 更新时间
    @Getter
    private String rawAnalysisResult; // 大模型返回的Markdown原文
    private String trendAnalysis;
    private String hotColdAnalysis;
    private String patternAnalysis;
    private String recommendedNumbers;
    private String recommendationReason;

    /**
     * Only the type is set here; all other fields stay null until their setters run.
     */
    public LotteryAnalysis(String lotteryType) {
        this.lotteryType = lotteryType;
    }
}
