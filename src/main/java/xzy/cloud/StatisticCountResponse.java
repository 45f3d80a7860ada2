/*
 * Gson-filled reply to statisticsCount, holding the statistic and its count with read-only access.
 */
package xzy.cloud;

public class StatisticCountResponse {
    private Statistic statistic;
    private int count;

    public Statistic getStatistic() {
        return statistic;
    }

    public int getCount() {
        return count;
    }
}
