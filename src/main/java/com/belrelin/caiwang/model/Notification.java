/*
 * Gson-filled notification; only the read flag has a setter, so it can be marked read locally.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * 通知消息
 */
@Getter
public class Notification {
    private int id;
    private String type;
    private String content;
    private UserInfo sender;
    @SerializedName("created_at")
    private String createdAt;
    @Setter
    @SerializedName("is_read")
    private boolean read;

    /** 显示用时间：取 created_at 的 "yyyy-MM-dd HH:mm" 部分 */
    public String getFormattedTime() {
        if (createdAt == null) {
            return "";
        }
        // A value shaped yyyy-MM-ddTHH:mm:ss loses its T and is cut to 16 characters, leaving
        // yyyy-MM-dd HH:mm. Strings of 16 characters or fewer come back whole.
        String time = createdAt.replace('T', ' ');
        return time.length() > 16 ? time.substring(0, 16) : time;
    }
}
