/*
 * Article list reply carrying code, message and data; the nested Pagination reads has_next, which
 * Lombok exposes as isHasNext.
 */
package com.belrelin.caiwang.response;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * 文章列表响应
 */
@Getter
public class ArticleResponse {
    private int code;
    private String message;
    private DataContainer data;

    @Getter
    public static class Pagination {
        private int page;
        @SerializedName("has_next")
        private boolean hasNext;
    }
}
