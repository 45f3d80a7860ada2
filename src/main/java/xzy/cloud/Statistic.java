/*
 * Describes one aggregate over a data point: the aggregation type, the time unit and the period
 * count, which StatisticResponse uses to bucket times. hashCode hashes the toString text, so it
 * covers key, type, period and unit but not name.
 */
package xzy.cloud;

public class Statistic {

    public enum StatisticType {
        Sum,
        Max,
        Min,
        Avg
    }

    public enum TimeUnit {
        Sec,
        Min,
        Hour,
        Day
    }

    public Statistic(){}

    public Statistic(String name, String dataPointKey, StatisticType type, TimeUnit unit, int period){
        this.name = name;
        this.dataPointKey = dataPointKey;
        this.statisticType = type;
        this.timeUnit = unit;
        this.period = period;
    }

    @Override
    public String toString() {
        return String.format("DataPointKey:%s StatisticType:%s Period:%s TimeUnit:%s",dataPointKey,statisticType,period,this.timeUnit);
    }

    public String name;
    public String dataPointKey;
    public StatisticType statisticType;
    public TimeUnit timeUnit;

    /**
     * A bucket spans period units and the default is 1; for example, period 5 with Min means
     * five-minute buckets.
     */
    public int period = 1;

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
