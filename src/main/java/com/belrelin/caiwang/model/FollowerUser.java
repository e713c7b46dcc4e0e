/*
 * Gson-filled list entry pairing a user with the raw follow_time string, with getters only.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * 粉丝/关注列表中的一项：用户及关注时间
 */
@Getter
public class FollowerUser {
    private UserInfo user;
    @SerializedName("follow_time")
    private String followTime;
}
