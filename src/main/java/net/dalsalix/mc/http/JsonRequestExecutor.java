/*
 * Gives AbstractRestClient its JSON handling through the shared Gson configuration from
 * JsonSerialization. Inputs become UTF-8 JSON bodies tagged with JSON content type, charset and
 * accept values. Response bytes are mapped back to the requested type. Sending is left to the
 * executor passed to the superclass.
 */
package net.dalsalix.mc.http;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import net.dalsalix.mc.util.Log2;

/**
 * Serializes classes to json for the request body and parses the returned json in classes.
 */
public class JsonRequestExecutor extends AbstractRestClient
{
    private static final String TAG = JsonRequestExecutor.class.getSimpleName();

    private final Gson gson = JsonSerialization.gson();

    public JsonRequestExecutor(AsyncRequestExecutor executor) {
        super(executor);
    }

    private <TIn> byte[] serialize(TIn input) {
        // A null input gives a null body rather than the JSON text for null.
        if (input == null) return null;
        byte[] buffer;
        try {
            String json = gson.toJson(input);
            buffer = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log2.error(TAG, "parseInput: parsing to json failed", e);
            // If UTF-8 were reported unsupported, an empty body is sent instead of failing the
            // request.
            buffer = new byte[0];
            e.printStackTrace();
        }
        return buffer;
    }

    @Override
    protected <TOut> TOut deserialize(byte[] result, Type outType) {
        // The bytes become text in the platform default charset, and Gson then maps that text to
        // outType, which may be a generic Type.
        String json = new String(result);
        return (TOut) gson.fromJson(json, outType);
    }

    @Override
    protected <TIn> RestRequest withJsonBody(RestRequest rr, TIn input)
    {
        return rr.body(serialize(input)).
            contentType("application/json").
            charset("utf-8").
            accept("application/json;charset=UTF-8");
    }

}
