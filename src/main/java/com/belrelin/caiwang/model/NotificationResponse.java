/*
 * Notification list reply whose items sit under data.results; Gson leaves data null if the key is
 * missing.
 */
package com.belrelin.caiwang.model;

import java.util.List;

import lombok.Getter;

/**
 * 通知列表响应
 */
@Getter
public class NotificationResponse {
    private Data data;

    @Getter
    public static class Data {
        private List<Notification> results;
    }
}
