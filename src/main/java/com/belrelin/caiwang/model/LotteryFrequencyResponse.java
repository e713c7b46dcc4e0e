/*
 * Wraps number frequency statistics split into a front and a back area, each a list of NumberStat.
 * Field names keep the snake_case spelling while the accessors use camelCase, so a reader that
 * maps JSON by field name expects the keys front_area, back_area, avg_miss and max_miss.
 */
package com.belrelin.caiwang.model;

import java.util.List;

/**
 * 号码频率统计响应模型
 */
public class LotteryFrequencyResponse {
    private FrequencyData data;

    public FrequencyData getData() {
        return data;
    }

    public void setData(FrequencyData data) {
        this.data = data;
    }

    public static class FrequencyData {

        /**
         * back_area and front_area stay null, not empty, until they are set, so callers of
         * getBackArea or getFrontArea must handle null.
         */
        private List<NumberStat> back_area;

        public List<NumberStat> getFrontArea() {
            return front_area;
        }

        public void setFrontArea(List<NumberStat> front_area) {
            this.front_area = front_area;
        }

        public List<NumberStat> getBackArea() {
            return back_area;
        }

        public void setBackArea(List<NumberStat> back_area) {
            this.back_area = back_area;
        }

        private List<NumberStat> front_area;

    }

    public static class NumberStat {
        private String number;
        private int count;
        /**
         * frequency is kept as a String while count and the two miss figures are ints, so any
         * arithmetic on frequency needs parsing first.
         */
        private String frequency;
        private int avg_miss;
        private int max_miss;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public int getAvgMiss() {
            return avg_miss;
        }

        public void setAvgMiss(int avg_miss) {
            this.avg_miss = avg_miss;
        }

        public int getMaxMiss() {
            return max_miss;
        }

        public void setMaxMiss(int max_miss) {
            this.max_miss = max_miss;
        }
    }
}
