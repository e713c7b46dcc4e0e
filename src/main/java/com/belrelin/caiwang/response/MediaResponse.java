/*
 * Shared reply shape for user images and videos. MediaPagingSource reads data.results and
 * data.pagination.isHasNext to build each page.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.Media;

import java.util.List;

import lombok.Getter;

/**
 * 用户图片/视频列表响应
 */
@Getter
public class MediaResponse {
    private Data data;

    @Getter
    public static class Data {
        private List<Media> results;
        private ArticleResponse.Pagination pagination;
    }
}
