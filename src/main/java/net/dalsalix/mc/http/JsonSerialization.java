/*
 * Holds two shared Gson instances that differ only in how byte arrays are written and read. The
 * default instance uses Base64 without line wrapping; the other uses hex through
 * Serialization.toHex and fromHex. Both encode Date through DateConverter. The fromJson3,
 * fromJson2 and toJson2 helpers always use the default instance.
 */
package net.dalsalix.mc.http;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import net.dalsalix.mc.protocol.codec.Serialization;
import net.dalsalix.mc.util.DateConverter;

public class JsonSerialization {
    /**
     * The flag only chooses the byte-array encoding, true giving hex and false Base64; it does not
     * turn on Gson's own pretty printing. Each adapter class implements both directions, so one
     * object is cast to fill both variables, and a single registration covers reading and writing.
     */
    private static Gson buildGson(boolean isPrettyPrinting) {

        JsonDeserializer<byte[]> asBase64JsonAdapter;
        JsonSerializer<byte[]> asHexJsonAdapter;
        if (isPrettyPrinting) {
            asHexJsonAdapter = new ByteArrayHexJsonAdapter();
            asBase64JsonAdapter = (JsonDeserializer<byte[]>) asHexJsonAdapter;
        } else {
            asBase64JsonAdapter = new Base64JsonAdapter();
            asHexJsonAdapter = (JsonSerializer<byte[]>) asBase64JsonAdapter;
        }

        return new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, asHexJsonAdapter)
                .registerTypeAdapter(Date.class, new DateJsonAdapter())
                .create();
    }

    private static class Base64JsonAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            // NO_WRAP keeps the encoded value on one line, with no line breaks.
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }
    }

    private static class ByteArrayHexJsonAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Serialization.toHex(src));
        }

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Whitespace is stripped before decoding, so input such as "0a 1b" followed by a line
            // break is read as 0a1b.
            return Serialization.fromHex(json.getAsString().replaceAll("\\s", ""));
        }
    }

    private static class DateJsonAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // A null value maps to null in both directions instead of reaching DateConverter.
            if (src == null)
                return null;

            return new JsonPrimitive(DateConverter.formatDate(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null)
                return null;

            String dateStr = json.getAsString();
            if (dateStr == null)
                return null;

            return DateConverter.parseDate(dateStr);
        }
    }

    /**
     * Both instances are built once during static initialization and shared by every caller. Gson
     * instances are thread-safe, so sharing them across threads is allowed.
     */
    private final static Gson defaultGson = buildGson(false);
    private final static Gson prettyGson = buildGson(true);

    public static Gson gson() {
        return gson(false);
    }

    public static Gson gson(boolean isPrettyPrinting) {
        return isPrettyPrinting ? prettyGson : defaultGson;
    }

    public static <T> T fromJson3(String json, Class<T> classOfT) {
        return JsonSerialization.gson().fromJson(json, classOfT);
    }

    public static <T> T fromJson2(String json, Type typeOfT) {
        return JsonSerialization.gson().fromJson(json, typeOfT);
    }

    public static String toJson2(Object src) {
        return JsonSerialization.gson().toJson(src);
    }

}
