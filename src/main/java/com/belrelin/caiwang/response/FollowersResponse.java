/*
 * Reply for the follower list: a code, a message and a data block holding users and pagination.
 * The pagination type is borrowed from ArticleResponse.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.FollowerUser;

import java.util.List;

import lombok.Getter;

/**
 * 粉丝列表响应
 */
@Getter
public class FollowersResponse {
    private int code;
    private String message;
    private Data data;

    @Getter
    public static class Data {
        private List<FollowerUser> results;
        private ArticleResponse.Pagination pagination;
    }
}
