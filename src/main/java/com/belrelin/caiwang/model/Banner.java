/*
 * Banner entry used for both ad and activity banners, filled by Gson through its snake_case keys,
 * with getters only.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * 首页横幅（广告横幅与活动横幅）
 */
@Getter
public class Banner {
    private int id;
    @SerializedName("image_url")
    private String imageUrl;
    private String url;
    private String title;
    @SerializedName("activity_type")
    private String activityType;
    private String description;
}
