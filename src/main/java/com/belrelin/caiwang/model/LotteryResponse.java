/*
 * Draw list reply: Gson fills the draw list and the page and totalPages pagination block, with
 * getters only.
 */
package com.belrelin.caiwang.model;

import java.util.List;

import lombok.Getter;

/**
 * 开奖数据响应
 */
@Getter
public class LotteryResponse {
    private List<LotteryDraw> data;
    private Pagination pagination;

    @Getter
    public static class Pagination {
        private int page;
        private int totalPages;
    }
}
