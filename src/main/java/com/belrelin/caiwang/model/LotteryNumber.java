/*
 * One cell of the simulated draw grid; only its selected flag can change after construction.
 */
package com.belrelin.caiwang.model;

import lombok.Getter;

/**
 * 模拟开奖中的一个号码格：special为位/区标题（不可选），position为所在的位或区（从1开始）
 */
@Getter
public class LotteryNumber {
    private final String number;
    private final boolean special;
    private final int position;
    /**
     * Starts false and flips on each toggleSelected call.
     */
    private boolean selected;

    public LotteryNumber(String number, boolean special, int position) {
        this.number = number;
        this.special = special;
        this.position = position;
    }

    public void toggleSelected() {
        selected = !selected;
    }
}
