/*
 * Converts objects to and from JSON with a Gson that registers PointSerializer for Point, and
 * builds a fresh Gson on each call.
 */
package xzy.cloud.Helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import xzy.cloud.Point;
import xzy.cloud.PointSerializer;

public class JSONHelper {

    public static String toJson(Object object) {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Point.class, new PointSerializer());
        Gson gson = builder.create();
        return gson.toJson(object);
    }

    public static <T> T fromJson(String str, Class<T> clazz) {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(Point.class, new PointSerializer());
        Gson gson = builder.create();
        T obj = null;
        try {
            obj = gson.fromJson(str, clazz);
        } catch (JsonSyntaxException ignored){ }
        return obj;
    }
}
