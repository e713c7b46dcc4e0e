/*
 * Points history payload; Gson fills results and leaves it null if absent.
 */
package com.belrelin.caiwang.model;

import java.util.List;

import lombok.Getter;

/**
 * 积分历史数据（ApiResponse 的 data 部分）
 */
@Getter
public class PointsHistoryResponse {
    private List<PointsHistoryItem> results;
}
