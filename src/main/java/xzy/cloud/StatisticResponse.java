/*
 * Holds a statistic and its bucketed values, with the newest bucket at index 0. getTime maps a
 * timestamp to the start of its bucket, and update folds newly pushed points into that newest
 * bucket or opens a new one in front.
 */
package xzy.cloud;

import java.util.ArrayList;
import java.util.Date;

import xzy.cloud.Helper.Helper;

public class StatisticResponse {
    private ArrayList<StatisticValue> values;
    private Statistic statistic;

    // Rounds the time down to the start of its statistic period
    public static long getTime(Statistic s,long time){
        // Min, Sec and Hour divide by the bucket length in milliseconds and multiply back. For
        // example, Min with period 5 gives 300000, so 1000123456 becomes 999900000.
        switch (s.timeUnit){
            case Min:
                int timeCount = 60*1000*s.period;
                return (time/timeCount)*timeCount;
            case Sec:
                timeCount = 1000*s.period;
                return (time/timeCount)*timeCount;
            case Hour:
                timeCount = 1000*60*60*s.period;
                return (time/timeCount)*timeCount;
            case Day:
                // Day counts days through Helper.getDayCount, rounds that count down to a multiple
                // of period and converts it back to milliseconds; for example, day 19000 with
                // period 7 gives day 18998.
                timeCount = 1000*60*60*24;
                long d = Helper.getDayCount(new Date(time));
                return (d/s.period)*s.period*timeCount;
        }
        return 0;
    }

    public Statistic getStatistic() {
        return statistic;
    }

    public ArrayList<StatisticValue> getValues() {
        return values;
    }

    public void setValues(ArrayList<StatisticValue> values) {
        this.values = values;
    }

    /**
     * values must already be non-null, set from the JSON reply or by setValues. Points for other
     * keys are ignored, and each matching point's value must be a Number.
     */
    public void update(Point[] points){
        for(Point p : points){
            if(p.key.equals(statistic.dataPointKey)){
                StatisticValue sv = null;
                long statisticTime = 0;
                long lastTime = 0;
                if(values.size()>0){
                    sv = values.get(0);
                    statisticTime = sv.getTimeValue();
                    lastTime = sv.getLastTime();
                    // Points no newer than the newest bucket's lastTime are skipped, so a repeated
                    // push is not counted twice.
                    if(p.updateTime.getTime() <= sv.getLastTime()){
                        continue;
                    }
                }

                // When values is empty lastTime is 0, so this ends the whole loop only for a point
                // stamped at or before the epoch.
                if(p.updateTime.getTime()<=lastTime){
                    return;
                }

                long time = getTime(statistic,p.updateTime.getTime());
                // A point that falls in a different bucket from the newest one opens a new bucket
                // at index 0, using the point's time and value.
                if(time != statisticTime) {
                    sv = new StatisticValue(time,
                            p.updateTime.getTime(),
                            ((Number) p.value).doubleValue());
                    values.add(0, sv);
                }
                else {
                    long updateTime = p.updateTime.getTime();
                    double pValue = ((Number) p.value).doubleValue();
                    switch (statistic.statisticType){
                        case Sum:
                            // Sum adds the point's value to the bucket and advances lastTime; for
                            // example, 10.0 plus 2.5 gives 12.5.
                            sv.value(sv.value() + pValue);
                            sv.lastTime(updateTime);
                            break;
                    }
                }
            }
        }
    }
}
