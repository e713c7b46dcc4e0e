/*
 * Immutable comment request body with no getters, so its three fields are reachable only through
 * reflection-based serialization.
 */
package com.belrelin.caiwang.request;

/**
 * 创建评论请求体；parent 为 null 表示一级评论
 */
public class CommentRequest {
    private final int article;
    private final String content;
    private final Integer parent;

    public CommentRequest(int article, String content, Integer parent) {
        this.article = article;
        this.content = content;
        this.parent = parent;
    }
}
