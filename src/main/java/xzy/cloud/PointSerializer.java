/*
 * Gson adapter that writes a Point as an object holding key, updateTime in epoch milliseconds, a
 * type tag and value, and reads that form back. The tag picks how the value is encoded: Base64
 * text for byte arrays, JSON primitives for Integer, Float and Boolean, and plain text for
 * everything else. Other types therefore come back as String; for example, a Long 5 returns as
 * "5".
 */
package xzy.cloud;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class PointSerializer implements JsonSerializer<Point>, JsonDeserializer<Point> {
    @Override
    public JsonElement serialize(Point src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty("key", src.key);
        result.addProperty("updateTime", src.updateTime.getTime());
        // The checks match exact boxed types, so Long, Double or Short values fall to the String
        // branch.
        if(src.value instanceof byte[]){
            result.addProperty("type", "Bytes");
            result.addProperty("value", Base64.encodeToString((byte[])src.value, Base64.DEFAULT));
        }
        else if(src.value instanceof Integer){
            result.addProperty("type", "Integer");
            result.addProperty("value", (Integer)src.value);
        }
        else if(src.value instanceof Float){
            result.addProperty("type", "Float");
            result.addProperty("value", (Float)src.value);
        }
        else if(src.value instanceof Boolean){
            result.addProperty("type", "Boolean");
            result.addProperty("value", (Boolean)src.value);
        }
        else{
            result.addProperty("type", "String");
            if(src.value != null) {
                result.addProperty("value", src.value.toString());
            }
            else {
                // A null value is written as JSON null under the String tag.
                result.add("value", null);
            }
        }

        return result;
    }

    @Override
    public Point deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        Point result = new Point();
        // key, updateTime and type must all be present: a missing member makes get return null,
        // and the chained call then throws.
        result.key = jsonObject.get("key").getAsString();
        result.updateTime = new Date(jsonObject.get("updateTime").getAsLong());
        String type = jsonObject.get("type").getAsString();
        if(type.equals("Bytes")) {
            // Decoded with the same Base64 flags used to encode, so the bytes survive a round
            // trip.
            result.value = Base64.decode(jsonObject.get("value").getAsString(), Base64.DEFAULT);
        }
        else if(type.equals("Integer"))
        {
            result.value = jsonObject.get("value").getAsInt();
        }
        else if(type.equals("Float"))
        {
            result.value = jsonObject.get("value").getAsFloat();
        }
        else if(type.equals("Boolean"))
        {
            result.value = jsonObject.get("value").getAsBoolean();
        }
        else{
            // An absent value member leaves the point's value null.
            if(jsonObject.has("value")) {
                result.value = jsonObject.get("value").getAsString();
            }
            else {
                result.value = null;
            }
        }
        return result;
    }
}
