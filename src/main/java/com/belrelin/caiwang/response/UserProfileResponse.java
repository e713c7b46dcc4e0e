/*
 * Wraps the user profile returned by the server in a single data field.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.UserInfo;

import lombok.Getter;

/**
 * 用户信息响应
 */
@Getter
public class UserProfileResponse {
    private UserInfo data;
}
