/*
 * Holds a status code and a banner list, with Lombok generating read-only getters.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.Banner;

import java.util.List;

import lombok.Getter;

/**
 * 横幅列表响应
 */
@Getter
public class BannerResponse {
    private int code;
    private List<Banner> banners;
}
