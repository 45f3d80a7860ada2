/*
 * A keyed, timestamped value exchanged with the cloud. The constructors without a time, and
 * setValue, stamp it from Helper.getUTCDate, and toMap or toJSON export it.
 */
package xzy.cloud;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import xzy.cloud.Helper.Helper;
import xzy.cloud.Helper.JSONHelper;

public class Point {
    public final static String MapKey = "key";
    public final static String MapValueKey = "value";
    public final static String MapUpdateTimeKey = "updateTime";

    /**
     * Can hold any object, but PointSerializer keeps the type only for byte[], Integer, Float and
     * Boolean.
     */
    public Object value = null;
    public Date updateTime = null;

    public String key = null;

    public Point(){
        updateTime = Helper.getUTCDate();
    }

    public Point(String keyValue, Object v){
        updateTime = Helper.getUTCDate();
        key = keyValue;
        value = v;
    }

    /**
     * Takes the time as given, so a null time makes toMap and toString throw.
     */
    public Point(String keyValue, Date time, Object v){
        updateTime = time;
        key = keyValue;
        value = v;
    }

    public Date getUpdateTime(){
        return updateTime;
    }

    public boolean isNull(){
        return value == null;
    }

    public Object getValue(){
        return value;
    }

    public void setValue(Object newValue) throws Exception {
        updateTime = Helper.getUTCDate();
        value = newValue;
    }

    public Map<String,Object> toMap(){
        HashMap<String, Object> map = new HashMap<String,Object>();
        map.put(MapKey,key);
        map.put(MapValueKey,value);
        // The time is exported as a decimal string of epoch milliseconds rather than as a Date.
        map.put(MapUpdateTimeKey,String.valueOf(updateTime.getTime()));
        return map;
    }

    public String toJSON(){
        return JSONHelper.toJson(this);
    }

    @Override
    public String toString(){
        return String.format("key:%s value:%s time:%s", key, value == null ? "null" : value.toString(), updateTime.toString());
    }
}
