/*
 * Describes how to show the selectable numbers for each supported lottery: a subclass gives a
 * display name, the full list of numbers, how many to place per row and one colour value.
 * getGenerator lower-cases a type code or Chinese name and returns a new matching subclass,
 * falling back to the 排列5 generator for anything unrecognised. Every name returned by
 * getLotteryTypeName maps back to its own generator, since "福彩3D" lower-cases to "福彩3d".
 */
package com.belrelin.caiwang.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 彩票数字生成器接口
 * 为不同类型的彩票提供数字生成逻辑
 */
public abstract class LotteryNumberGenerator {
    
    /**
     * 获取彩票类型名称
     * @return 彩票类型名称
     */
    public abstract String getLotteryTypeName();
    
    /**
     * 生成彩票数字列表
     * @return 数字列表
     */
    public abstract List<Integer> generateNumbers();
    
    /**
     * 获取每行显示的列数
     * @return 列数
     */
    public abstract int getColumnsPerRow();
    
    /**
     * 获取数字的背景颜色
     * @param number 数字
     * @return 颜色值
     */
    public abstract int getNumberColor(int number);
    
    /**
     * 根据彩票类型获取对应的生成器
     * @param lotteryType 彩票类型
     * @return 对应的生成器
     */
    public static LotteryNumberGenerator getGenerator(String lotteryType) {
        // toLowerCase lets "SSQ" and "ssq" both match; a null lotteryType throws
        // NullPointerException here before any case is tried. A new, stateless generator is built
        // on each call.
        switch (lotteryType.toLowerCase()) {
            case "ssq":
            case "双色球":
                return new SSQNumberGenerator();
            case "dlt":
            case "大乐透":
                return new DLTNumberGenerator();
            case "pl5":
            case "排列5":
                return new PL5NumberGenerator();
            case "qxc":
            case "七星彩":
                return new QXCNumberGenerator();
            case "fc3d":
            case "福彩3d":
                return new FC3DNumberGenerator();
            case "kl8":
            case "快乐8":
                return new KL8NumberGenerator();
            // Unknown codes such as "abc", and the empty string, reach this branch and get the 0–9
            // generator.
            default:
                // 默认使用排列5的生成器
                return new PL5NumberGenerator();
        }
    }
    
    /**
     * 双色球数字生成器
     */
    public static class SSQNumberGenerator extends LotteryNumberGenerator {
        @Override
        public String getLotteryTypeName() {
            return "双色球";
        }
        
        @Override
        public List<Integer> generateNumbers() {
            // A new list is built on each call, so a caller may change it without affecting later
            // calls. 33 numbers at 7 per row fill four full rows and put five in a fifth.
            List<Integer> numbers = new ArrayList<>();
            for (int i = 1; i <= 33; i++) {
                numbers.add(i);
            }
            return numbers;
        }
        
        @Override
        public int getColumnsPerRow() {
            return 7; // 一行7个数字
        }
        
        @Override
        public int getNumberColor(int number) {
            // The same colour value is returned for every number; the argument is not read, here
            // or in any other subclass.
            return 0xFFE91E63;
        }
    }
    
    /**
     * 大乐透数字生成器
     */
    public static class DLTNumberGenerator extends LotteryNumberGenerator {
        @Override
        public String getLotteryTypeName() {
            return "大乐透";
        }
        
        @Override
        public List<Integer> generateNumbers() {
            List<Integer> numbers = new ArrayList<>();
            // 1 to 35 gives 35 numbers, exactly five rows of 7.
            for (int i = 1; i <= 35; i++) {
                numbers.add(i);
            }
            return numbers;
        }
        
        @Override
        public int getColumnsPerRow() {
            return 7; // 一行7个数字
        }
        
        @Override
        public int getNumberColor(int number) {
            return 0xFFF44336;
        }
    }
    
    /**
     * 排列5数字生成器
     */
    public static class PL5NumberGenerator extends LotteryNumberGenerator {
        @Override
        public String getLotteryTypeName() {
            return "排列5";
        }
        
        @Override
        public List<Integer> generateNumbers() {
            List<Integer> numbers = new ArrayList<>();
            // Digits 0 to 9 are listed once; at 5 per row that makes two rows.
            for (int i = 0; i <= 9; i++) {
                numbers.add(i);
            }
            return numbers;
        }
        
        @Override
        public int getColumnsPerRow() {
            return 5; // 一行5个数字
        }
        
        @Override
        public int getNumberColor(int number) {
            return 0xFFFF5252;
        }
    }
    
    /**
     * 七星彩数字生成器
     */
    public static class QXCNumberGenerator extends LotteryNumberGenerator {
        @Override
        public String getLotteryTypeName() {
            return "七星彩";
        }
        
        @Override
        public List<Integer> generateNumbers() {
            List<Integer> numbers = new ArrayList<>();
            // Same 0–9 list and layout as 排列5; only the name and colour differ.
            for (int i = 0; i <= 9; i++) {
                numbers.add(i);
            }
            return numbers;
        }
        
        @Override
        public int getColumnsPerRow() {
            return 5; // 一行5个数字
        }
        
        @Override
        public int getNumberColor(int number) {
            return 0xFF2196F3;
        }
    }
    
    /**
     * 福彩3D数字生成器
     */
    public static class FC3DNumberGenerator extends LotteryNumberGenerator {
        @Override
        public String getLotteryTypeName() {
            return "福彩3D";
        }
        
        @Override
        public List<Integer> generateNumbers() {
            List<Integer> numbers = new ArrayList<>();
            // Also 0–9 at 5 per row, matching 排列5 and 七星彩 apart from name and colour.
            for (int i = 0; i <= 9; i++) {
                numbers.add(i);
            }
            return numbers;
        }
        
        @Override
        public int getColumnsPerRow() {
            return 5; // 一行5个数字
        }
        
        @Override
        public int getNumberColor(int number) {
            return 0xFF4CAF50;
        }
    }
    
    /**
     * 快乐8数字生成器
     */
    public static class KL8NumberGenerator extends LotteryNumberGenerator {
        @Override
        public String getLotteryTypeName() {
            return "快乐8";
        }
        
        @Override
        public List<Integer> generateNumbers() {
            List<Integer> numbers = new ArrayList<>();
            // 1 to 80 at 10 per row gives eight full rows.
            for (int i = 1; i <= 80; i++) {
                numbers.add(i);
            }
            return numbers;
        }
        
        @Override
        public int getColumnsPerRow() {
            return 10; // 一行10个数字
        }
        
        @Override
        public int getNumberColor(int number) {
            return 0xFFFF9800;
        }
    }
}
