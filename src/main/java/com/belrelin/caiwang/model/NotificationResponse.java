package com.belrelin.caiwang.model;

import com.belrelin.caiwang.response.ArticleResponse;

import java.util.List;

import lombok.Getter;

/**
 * 通知列表响应
 */
@Getter
public class NotificationResponse {
    private int code;
    private String message;
    private Data data;

    @Getter
    public static class Data {
        private List<Notification> results;
        private ArticleResponse.Pagination pagination;
    }
}
