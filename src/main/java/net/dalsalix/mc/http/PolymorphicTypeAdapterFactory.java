/*
 * A Gson factory that reads JSON for one base type as one of several registered subtypes.
 * registerSubtype maps a name to a subtype. At read time the whole value is loaded as a tree, and
 * typeResolver picks a name from the object. The adapter for that subtype is then looked up from
 * Gson and converts the tree. Writing is not supported.
 */
package net.dalsalix.mc.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.util.Function;

public class PolymorphicTypeAdapterFactory implements TypeAdapterFactory {

    private final Class<?> baseType;
    private final Map<String, Function<Gson, TypeAdapter<?>, RuntimeException>> adapters;
    private final Function<JsonObject, String, RuntimeException> typeResolver;

    public PolymorphicTypeAdapterFactory(Class<?> baseType, Function<JsonObject, String, RuntimeException> typeResolver) {
        this.adapters = new HashMap<>();
        this.baseType = baseType;
        this.typeResolver = typeResolver;
    }

    /**
     * Returns this for chaining; registering a name twice keeps only the later subtype.
     */
    public PolymorphicTypeAdapterFactory registerSubtype(String name, Class<?> type) {
        this.adapters.put(name, g -> g.getAdapter(type));
        return this;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        // Matching is exact on the Type, so subclasses and parameterized forms of baseType are not
        // handled. Returning null lets Gson try its other factories.
        if (!type.getType().equals(this.baseType)) {
            return null;
        }

        TypeAdapter<T> result = new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public T read(JsonReader in) throws IOException {

                TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
                JsonElement element = elementAdapter.read(in);

                // This fails when the value is not a JSON object, and a JSON null is not one.
                JsonObject jsonObject = element.getAsJsonObject();

                String typeName = typeResolver.invoke(jsonObject);
                // An unresolved name, an unregistered name or a missing adapter each yield null
                // instead of an exception.
                if (typeName == null) {
                    return null;
                }

                Function<Gson, TypeAdapter<?>, RuntimeException> adapterResolver = adapters.get(typeName);
                if (adapterResolver == null) {
                    return null;
                }

                TypeAdapter<?> resolvedAdapter = adapterResolver.invoke(gson);
                if (resolvedAdapter == null) {
                    return null;
                }

                Object resolved = resolvedAdapter.fromJsonTree(jsonObject);
                @SuppressWarnings("unchecked")
                T r = (T) resolved;
                return r;
            }
        };

        return result;
    }
}
