/*
 * Shape of the query.do reply, holding the device type, the data point definitions and the current
 * values, which XCloudDevice.start parses.
 */
package xzy.cloud;

public class QueryInfo {
    public String deviceType;
    public DataPoint[] dataPoints;
    public Point[] values;

    public QueryInfo(){
        deviceType = "";
        dataPoints = null;
    }
}
