/*
 * One points change record filled by Gson, which can render its change with a sign.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * 积分变动记录
 */
@Getter
public class PointsHistoryItem {
    @SerializedName("detail_description")
    private String detailDescription;
    @SerializedName("points_change")
    private int pointsChange;
    @SerializedName("created_at")
    private String createdAt;

    /** 带符号的积分变动文本，如 "+10"、"-5" */
    public String getFormattedPointsChange() {
        // Zero gets no plus: 10 gives "+10", 0 gives "0", and -5 keeps its own minus as "-5".
        return pointsChange > 0 ? "+" + pointsChange : String.valueOf(pointsChange);
    }
}
