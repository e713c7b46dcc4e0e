/*
 * Holds a selection in one of two forms, a flat list of numbers or a map keyed by position or play
 * type, together with group-3 and group-6 flags and a lottery type, and renders it through
 * toString. toString prefers the map whenever it is non-null, so the flags and lottery type affect
 * only the list form. With neither form set the text is empty.
 */
package com.belrelin.caiwang.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选中的号码数据类
 */
public class SelectedNumbers {
    /**
     * Each constructor assigns only one of numbers and positionMap; the other stays null.
     */
    private List<String> numbers;
    private Map<String,String> positionMap;
    private boolean isGroup3 = false;
    private boolean isGroup6 = false;
    /**
     * Defaults to "" so the padding checks in toString fail and numbers print as given until a
     * type is set.
     */
    private String lotteryType = "";
    
    /**
     * 构造函数
     * @param numbers 选中的号码列表
     */
    public SelectedNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    /**
     * 带彩种类型的构造函数
     * @param numbers 选中的号码列表
     * @param lotteryType 彩种类型
     */
    public SelectedNumbers(List<String> numbers, String lotteryType) {
        this.numbers = numbers;
        this.lotteryType = lotteryType;
    }
    public SelectedNumbers(Map<String,String> positionMap) {
        this.positionMap = positionMap;
    }

    /**
     * 带彩种类型的构造函数
     * @param positionMap 按位置或玩法存放的号码
     * @param lotteryType 彩种类型
     */
    public SelectedNumbers(Map<String,String> positionMap, String lotteryType) {
        this.positionMap = positionMap;
        this.lotteryType = lotteryType;
    }
    /**
     * 获取选中的号码列表
     * @return 号码列表
     */
    public List<String> getNumbers() {
        return numbers;
    }

    /**
     * 获取按位置或玩法存放的号码
     * @return 号码映射
     */
    public Map<String, String> getPositionMap() {
        return positionMap;
    }

    /**
     * 设置为组三
     * @param group3 是否为组三
     */
    public void setGroup3(boolean group3) {
        // setGroup3 and setGroup6 can both be true; toString checks group 3 first, so it wins.
        isGroup3 = group3;
    }
    
    /**
     * 设置为组六
     * @param group6 是否为组六
     */
    public void setGroup6(boolean group6) {
        isGroup6 = group6;
    }

    /**
     * 设置彩种类型
     * @param lotteryType 彩种类型
     */
    public void setLotteryType(String lotteryType) {
        this.lotteryType = lotteryType;
    }

    @Override
    public String toString() {
        // The map branch always returns, so when positionMap is non-null the list, flags and
        // lottery type are ignored.
        if(null != positionMap){
            // Play-type keys are checked in a fixed order and the first one present wins, its
            // value returned unchanged; a map holding both "complex" and "sum" prints only the
            // complex value.
            if(positionMap.containsKey("complex")){
                return positionMap.get("complex");
            }
            if(positionMap.containsKey("dantuo")){
                return positionMap.get("dantuo");
            }
            if(positionMap.containsKey("twoSame")){
                return positionMap.get("twoSame");
            }
            if(positionMap.containsKey("allDiff")){
                return positionMap.get("allDiff");
            }
            if(positionMap.containsKey("threeSame")){
                return positionMap.get("threeSame");
            }
            if(positionMap.containsKey("twoPair"))
                return positionMap.get("twoPair");

            if(positionMap.containsKey("fourSame"))
                return positionMap.get("fourSame");

            if(positionMap.containsKey("threeTwo"))
                return positionMap.get("threeTwo");

            if(positionMap.containsKey("sum"))
                return positionMap.get("sum");

            // With no play-type key, pos1 to pos7 are joined in order with single spaces, and
            // empty or missing positions are skipped. Example: pos1 "1" and pos3 "5" give "1 5 "
            // with a trailing space, because pos1 to pos4 and pos6 always append one.
            StringBuilder sb  = new StringBuilder();
            String wan = positionMap.getOrDefault("pos1","");
            String qian = positionMap.getOrDefault("pos2","");
            String bai = positionMap.getOrDefault("pos3","");
            String shi = positionMap.getOrDefault("pos4","");
            String ge = positionMap.getOrDefault("pos5","");
            String qi = positionMap.getOrDefault("pos6","");
            String ba = positionMap.getOrDefault("pos7","");
            if(!wan.isEmpty()){
                sb.append(wan).append(" ");
            }
            if(!qian.isEmpty()){
                sb.append(qian).append(" ");
            }
            if(!bai.isEmpty()){
                sb.append(bai).append(" ");
            }
            if(!shi.isEmpty()){
                sb.append(shi).append(" ");
            }
            // pos5 gets a trailing space only when pos6 or pos7 is set. Example: pos5 "3", pos6
            // "4", pos7 "5" gives "3 4 5".
            if(!ge.isEmpty()){
                sb.append(ge);
                if(!qi.isEmpty() || !ba.isEmpty()){
                    sb.append(" ");
                }
            }
            if(!qi.isEmpty()){
                sb.append(qi).append(" ");
            }
            if(!ba.isEmpty()){
                sb.append(ba);
            }

            return  sb.toString();
        }
        
        if (numbers != null) {
            // Group modes join with commas and apply no zero padding, e.g. ["1","2","3"] gives
            // "组选三: 1,2,3".
            if (isGroup3) {
                return "组选三: " + String.join(",", numbers);
            } else if (isGroup6) {
                return "组选六: " + String.join(",", numbers);
            } else {
                // 检查是否包含胆号（以|分隔）
                if (numbers.contains("|")) {
                    // Reached only when some element equals "|" exactly; a "|" inside a longer
                    // string does not count.
                    StringBuilder sb = new StringBuilder();

                    for (String num : numbers) {
                        if ("|".equals(num)) {
                            sb.append(" | ");
                        } else {
                            // 为双色球、大乐透和快乐8的号码添加两位数前导0
                            String formattedNum = num;
                            // These three names match what the generators' getLotteryTypeName
                            // returns for those games; codes such as "ssq" do not trigger padding.
                            if ("双色球".equals(lotteryType) || "大乐透".equals(lotteryType) || "快乐8".equals(lotteryType)) {
                                try {
                                    // 如果是单个数字，转换为两位数格式
                                    if (num.length() == 1) {
                                        // Only one-character values are padded, so "7" becomes
                                        // "07" while "12" and "007" are kept; a non-digit such as
                                        // "a" fails parseInt and is kept as is.
                                        int number = Integer.parseInt(num);
                                        formattedNum = String.format("%02d", number);
                                    }
                                } catch (NumberFormatException e) {
                                    // 如果不是数字，保持原样
                                    formattedNum = num;
                                }
                            }
                            
                            // Numbers after the separator are also separated by spaces, e.g.
                            // ["1","2","|","3","4"] for 双色球 gives "01 02  | 03 04".
                            sb.append(formattedNum).append(" ");
                        }
                    }
                    // trim removes the space left after the last number.
                    return sb.toString().trim();
                } else {
                    // 为双色球、大乐透和快乐8的号码添加两位数前导0
                    if ("双色球".equals(lotteryType) || "大乐透".equals(lotteryType) || "快乐8".equals(lotteryType)) {
                        // Padding builds a new list, so the caller's numbers list is left
                        // unchanged; ["3","15"] for 大乐透 gives "03 15".
                        List<String> paddedNumbers = new ArrayList<>();
                        for (String num : numbers) {
                            try {
                                // 如果是单个数字，转换为两位数格式
                                if (num.length() == 1) {
                                    int number = Integer.parseInt(num);
                                    paddedNumbers.add(String.format("%02d", number));
                                } else {
                                    paddedNumbers.add(num);
                                }
                            } catch (NumberFormatException e) {
                                // 如果不是数字，保持原样
                                paddedNumbers.add(num);
                            }
                        }
                        return String.join(" ", paddedNumbers);
                    } else {
                        // 其他彩种保持原样
                        return String.join(" ", numbers);
                    }
                }
            }
        } else {
            // Reached when positionMap and numbers are both null, including a list-constructor
            // call given null.
            return "";
        }
    }
}
