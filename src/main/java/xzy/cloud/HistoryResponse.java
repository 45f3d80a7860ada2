/*
 * Holds a data point definition and its past points, both filled from the JSON that
 * XCloudDevice.history parses.
 */
package xzy.cloud;

public class HistoryResponse {
    private Point[] points;

    private DataPoint dataPoint;

    public DataPoint getDataPoint(){
        return dataPoint;
    }

    public Point[] getPoints() {
        return points;
    }
}
