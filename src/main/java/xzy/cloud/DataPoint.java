/*
 * Describes one device data point: its string and integer keys, display name, value type,
 * direction, storage mode and flags, set by the constructors or filled from the query.do JSON.
 * convertToValue turns a raw value, usually text, into the Java type that dataType names.
 */
package xzy.cloud;

import android.util.Base64;

public class DataPoint {
    public String displayName;
    public String stringKey;
    public String description;

    public DataPointType dataType;
    public DirectionType directionType;
    public StoreType storeType;

    public int intKey;
    public int arrayLength;

    public boolean isTemp = false;
    public int qos = 0;
    public boolean protection;

    public boolean validSet = false;

    public String getStringKey(){
        return stringKey;
    }

    public int getIntKey(){
        return intKey;
    }

    /**
     * Sets only the two keys, so dataType and the other enums stay null; convertToValue and
     * toString need them set first.
     */
    public DataPoint(String key, int intKey_){
        intKey = intKey_;
        stringKey = key;
    }

    public DataPoint(){}

    public DataPoint(String key, int intKey_,
                     String name,
                     DataPointType dataType_,
                     DirectionType directionType_,
                     StoreType storeType_,
                     boolean isTemp_,
                     int qos_) {
        this.intKey = intKey_;
        this.stringKey = key;
        this.displayName = name;
        this.dataType = dataType_;
        this.directionType = directionType_;
        this.storeType = storeType_;
        this.description = "";
        this.isTemp = isTemp_;
        this.qos = qos_;
    }

    @Override
    public String toString() {
        // storeType is dereferenced directly and must be non-null, while the other fields go
        // through %s, %d or %b and print null or their defaults.
        String res = String.format("displayName:%s\n", displayName)
                + String.format("intKey:%d\n", intKey)
                + String.format("stringKey:%s\n", stringKey)
                + String.format("storeType:%s\n", storeType.toString())
                + String.format("dataType:%s\n", dataType)
                + String.format("arrayLength:%d\n", arrayLength)
                + String.format("directionType:%s\n", directionType)
                + String.format("description:%s\n", description)
                + String.format("protection:%b\n", protection);
        return res;
    }

    /**
     * Strings are parsed according to dataType, and null becomes 0, false or 0f for the numeric
     * and boolean types. Any other object passes through unchanged. For example, with an Integer
     * type "42" gives 42, while "4.2" throws NumberFormatException.
     */
    public Object convertToValue(Object val) throws NumberFormatException {
        Object value = null;

        switch (dataType) {
            case Integer:
                if (val instanceof String) {
                    value = Integer.parseInt((String)val);
                } else if (val == null) {
                    value = 0;
                } else {
                    value = val;
                }
                break;
            case Boolean:
                if (val instanceof String) {
                    value = Boolean.parseBoolean((String)val);
                } else if (val == null) {
                    value = false;
                } else {
                    value = val;
                }
                break;
            case Float:
                if (val instanceof String) {
                    value = Float.parseFloat((String)val);
                } else if (val == null) {
                    value = 0f;
                } else {
                    value = val;
                }
                break;
            case String:
                // Unlike the numeric cases, a null stays null here, and any other object becomes
                // its toString.
                value = val != null ? val.toString() : null;
                break;
            case ByteArray:
                if (val instanceof String) {
                    // Text is Base64-decoded to bytes, while null and byte arrays pass through as
                    // given.
                    value = Base64.decode((String)val, Base64.DEFAULT);
                } else {
                    value = val;
                }
                break;
        }

        return value;
    }
}
