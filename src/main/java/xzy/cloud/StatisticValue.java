/*
 * One statistic bucket: its start time, the time of the latest point folded into it, and the
 * aggregated value, with bare-named setters that StatisticResponse.update uses.
 */
package xzy.cloud;

import java.util.Date;

public class StatisticValue {
    private double value;
    private long time;
    /**
     * Compared against incoming point times so that points already counted are skipped.
     */
    private long lastTime;

    public StatisticValue(){}
    public StatisticValue(long time, long lastTime, double value){
        this.time = time;
        this.value = value;
        this.lastTime = lastTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public long getTimeValue(){
        return time;
    }
    public Date getTime() {
        return new Date(time);
    }

    public void value(double value){
        this.value = value;
    }
    public void time(long value){
        this.time = value;
    }
    public void lastTime(long value){
        this.lastTime = value;
    }

    public double value() {
        return value;
    }
}
