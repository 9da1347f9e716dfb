/*
 * Adapts one Cordova call to CommandContext. It reads arguments on demand from the raw JSON array
 * text and sends every result or error through the wrapped CallbackContext. JsonSerialization
 * parses typed arguments and serializes returned objects, which are wrapped as a JSON object or
 * array. The keepCallback flag decides whether JS may receive further results for the same call.
 * JSON failures while reading arguments are rethrown unchecked, while failures while building a
 * result become an error callback.
 */
package net.dalsalix.mc.cordovaplugins;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import net.dalsalix.mc.bridge.AbstractResponder;
import net.dalsalix.mc.bridge.CommandContext;
import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.util.Log2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android specific implementation of the context object, that provides access to input parameters
 * and provides means to return the function's result back to js.
 */
public class CDVAndroidContext extends AbstractResponder implements CommandContext {

    private static final String TAG = CDVAndroidContext.class.getSimpleName();

    private final String rawArgs;
    private final CallbackContext callbackContext;

    public CDVAndroidContext(CallbackContext callbackContext, String rawArgs) {
        this.callbackContext = callbackContext;
        this.rawArgs = rawArgs;
    }

    /**
     * Parsed as (non-null and array) or Collection; instanceof is false for null, so null is never
     * a list.
     */
    private boolean isList(Object object) {
        return  object != null && object.getClass().isArray() ||
                object instanceof Collection;

    }

    private void okNull(boolean keepCallback) {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, (String)null);
        sendPluginResult(pluginResult, keepCallback);
    }

    private void sendPluginResult(final PluginResult pluginResult, boolean keepCallback) {
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Serializes the value and sends it as a JSON object. If its JSON text is not an object, the
     * JSONException falls back to a fixed message.
     */
    @Override
    public void error(Object result) {

        try {
            callbackContext.error(new JSONObject(JsonSerialization.toJson2(result)));
        }
        catch(JSONException e) {
            // The String literal selects the error(String) overload, so this does not recurse back
            // into error(Object).
            error("failed convert error to json");
        }
    }

    @Override
    public void error(String failedResponse) {

        callbackContext.error(failedResponse);
    }


    /**
     * Re-parses rawArgs on every call. getString coerces non-string elements to text, so an object
     * argument reaches fromJson3 as JSON text.
     */
    @Override
    public <T> T getObject(int i, Class<T> cls) {
        try {
            JSONArray j = new JSONArray(rawArgs);
            // isNull is also true for an index past the end, so a missing argument comes back as
            // null rather than throwing.
            if (j.isNull(i))
                return null;

            String txt = j.getString(i);
            if (cls == String.class) {
                try {
                    return (T)cls.cast(txt);
                } catch (Exception e) {
                    Log2.error(TAG, "casting to string failed", e);
                }
                return null;
            }
            else {
                return JsonSerialization.fromJson3(txt, cls);
            }
        }
        catch(JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same as the Class overload, but it takes any reflect Type, such as a
     * UserSettingsRequest.TypeDescriptor, so generic targets can be deserialized.
     */
    @Override
    public <T> T getObject(int i, java.lang.reflect.Type cls) {
        try{
            JSONArray j = new JSONArray(rawArgs);
            if(j.isNull(i))
                return null;

            String txt = j.getString(i);
            // A Class is a Type, so String.class still matches here and the text is returned
            // unparsed.
            if (cls == String.class) {
                return (T)txt;
            }
            else {
                return JsonSerialization.fromJson2(txt, cls);
            }
        }
        catch(JSONException e) {
            throw sneakyThrow(e);
        }
    }


    public boolean isFinished() {
        return callbackContext.isFinished();
    }

    /**
     * keepCallback stays false, so the context is marked finished without sending a value.
     */
    public void noResult() {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Chooses the payload by type, in this order: String, Boolean, enum (its toString), Integer,
     * array or Collection as a JSON array, and anything else as a JSON object. A Long, for
     * example, falls to the last branch; if its JSON is not an object, JSONObject throws and the
     * error callback fires.
     */
    @Override
    public void ok(Object object, boolean keepCallback) {

        if(object == null) {
            okNull(keepCallback);
            return;
        }

        try{

            PluginResult pluginResult;
            if(object instanceof String) {
                pluginResult = new PluginResult(PluginResult.Status.OK, (String) object);
            }
            else if(object instanceof Boolean) {

                pluginResult = new PluginResult(PluginResult.Status.OK, (boolean)object);
            }
            else if(object.getClass().isEnum()) {
                pluginResult = new PluginResult(PluginResult.Status.OK, object.toString());
            }
            else if(object instanceof Integer) {
                pluginResult = new PluginResult(PluginResult.Status.OK, (int)object);
            }
            else if(isList(object)) {
                pluginResult = new PluginResult(PluginResult.Status.OK, new JSONArray(JsonSerialization.toJson2(object)));
            }
            else {
                pluginResult = new PluginResult(PluginResult.Status.OK, new JSONObject(JsonSerialization.toJson2(object)));
            }
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        }
        catch(JSONException e) {
            Log2.error(TAG, "ailed convert result to json ", e);
            error("failed convert result to json");
        }
    }

    /**
     * Always sends a JSON array, whatever the element types; null still yields OK with a null
     * payload.
     */
    @Override
    public void ok(List<?> objects, boolean keepCallback) {
        if(objects == null) {
            okNull(keepCallback);
            return;
        }

        try{
            PluginResult pluginResult;
            pluginResult = new PluginResult(PluginResult.Status.OK, new JSONArray(JsonSerialization.toJson2(objects)));
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        }
        catch(JSONException e) {
            Log2.error(TAG, "ailed convert result to json ", e);
            error("failed convert result to json");
        }
    }

    @Override
    public void ok(boolean keepCallback)
    {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * A call like ok(true, false) binds here rather than to ok(Object, boolean), since an exact
     * primitive match beats boxing.
     */
    public void ok(boolean nativeResult, boolean keepCallback) {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, nativeResult);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Keeps the callback open with no value so that a later ok or error can still reach JS; the
     * call stays unfinished.
     */
    @Override
    public void waitResult() {
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
