/*
 * Reply for the following list. Data carries only the results, with no pagination block, unlike
 * the followers reply.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.FollowingUser;

import java.util.List;

import lombok.Getter;

/**
 * 关注列表响应
 */
@Getter
public class FollowingResponse {
    private Data data;

    @Getter
    public static class Data {
        private List<FollowingUser> results;
    }
}
