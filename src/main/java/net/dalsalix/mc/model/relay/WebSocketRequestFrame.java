/*
 * Base type for frames read from the relay web socket. Gson builds the concrete subtype through
 * the factory named in the JsonAdapter annotation.
 */
package net.dalsalix.mc.model.relay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import net.dalsalix.mc.http.PolymorphicTypeAdapterFactory;

@JsonAdapter(WebSocketRequestFrame.WebSocketRequestTypeAdapterFactory.class)
public abstract class WebSocketRequestFrame {

    /**
     * Nullable progress value shared by every frame subtype.
     */
    private Float progress;

    public Float getProgress() {
        return progress;
    }

    public void setProgress(Float value) {
        progress = value;
    }

    public static class WebSocketRequestTypeAdapterFactory implements TypeAdapterFactory {
        private final PolymorphicTypeAdapterFactory inner;

        public WebSocketRequestTypeAdapterFactory() {
            // The type key is chosen in order: an explicit frameType string wins, then isResult
            // set to true gives Result, and anything else is Data. For example, {"isResult":true}
            // becomes a WebSocketResultFrame, while {"frameType":"Data","isResult":true} stays a
            // data frame.
            inner = new PolymorphicTypeAdapterFactory(WebSocketRequestFrame.class, (e) -> {
                JsonElement frameType = e.get("frameType");

                if (frameType != null)
                    return frameType.getAsString();

                JsonElement isResult = e.get("isResult");

                if (isResult != null && isResult.getAsBoolean())
                    return "Result";

                return "Data";
            })
                    .registerSubtype("Data", WebSocketDataRequestFrame.class)
                    .registerSubtype("Result", WebSocketResultFrame.class);
        }

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return inner.create(gson, typeToken);
        }
    }
}
