/*
 * Holds one lottery draw as four strings plus a type, with setters, getters, two constructors and
 * a toString that lists the draw fields.
 */
package com.belrelin.caiwang.model;

/**
 * 开奖结果实体类
 */
public class LotteryDraw {
    /**
     * type is set only through setType; neither constructor assigns it, so a draw built with the
     * four-argument constructor has a null type until setType is called.
     */
    private  String type;
    private String drawNum; // 开奖期号
    private String drawTime; // 开奖时间
    private String drawResult; // 开奖结果
    private String total; // 汇总

    public void setDrawNum(String drawNum) {
        this.drawNum = drawNum;
    }

    public void setDrawResult(String drawResult) {
        this.drawResult = drawResult;
    }

    public void setDrawTime(String drawTime) {
        this.drawTime = drawTime;
    }



    public void setTotal(String total) {
        this.total = total;
    }



    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getDrawNum() {
        return drawNum;
    }

    public String getDrawTime() {
        return drawTime;
    }

    public String getDrawResult() {
        return drawResult;
    }

    public String getTotal() {
        return total;
    }



    public LotteryDraw() {
    }
    
    public LotteryDraw(String drawNum, String drawTime, String drawResult, String total) {
        this.drawNum = drawNum;
        this.drawTime = drawTime;
        this.drawResult = drawResult;
        this.total = total;
    }
    
    @Override
    public String toString() {
        // The output leaves out type, so two draws of different types but equal other fields print
        // the same text.
        return "LotteryDraw{" +
                "drawNum='" + drawNum + '\'' +
                ", drawTime='" + drawTime + '\'' +
                ", drawResult='" + drawResult + '\'' +
                ", total='" + total + '\'' +
                '}';
    }
}
