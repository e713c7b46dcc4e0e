/*
 * Maps a comment list reply into data.results and data.pagination. Lombok turns the has_more field
 * into the getter isHas_more, which CommentPagingSource reads to decide whether more pages follow.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.Comment;

import java.util.List;

import lombok.Getter;

/**
 * 评论列表响应
 */
@Getter
public class CommentResponse {
    private Data data;

    @Getter
    public static class Data {
        private List<Comment> results;
        private Pagination pagination;
    }

    @Getter
    public static class Pagination {
        private boolean has_more;
    }
}
