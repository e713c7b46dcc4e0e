/*
 * Adds one-at-a-time appending to LotteryHistoryAdapter; it keeps the list it hands to the
 * superclass, appends to it and reports an insert at the last index.
 */
package com.belrelin.caiwang.activity;

import com.belrelin.caiwang.adapter.LotteryHistoryAdapter;
import com.belrelin.caiwang.model.LotteryDraw;

import java.util.List;

/**
 * 历史同期开奖列表：沿用LotteryHistoryAdapter的行，逐条追加
 */
class HistoricalLotteryAdapter extends LotteryHistoryAdapter {

    private final List<LotteryDraw> draws;

    HistoricalLotteryAdapter(List<LotteryDraw> draws) {
        super(draws);
        this.draws = draws;
    }

    void add(LotteryDraw draw) {
        draws.add(draw);
        notifyItemInserted(draws.size() - 1);
    }
}
