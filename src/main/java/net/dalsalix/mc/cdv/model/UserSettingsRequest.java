/*
 * Models a user settings request whose type selects get, set, add-observer or remove-observer,
 * with a user id, an observer id and a generic payload.
 */
package net.dalsalix.mc.cdv.model;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class UserSettingsRequest<TVal> {

    private RequestType type;
    private String userId;
    private TVal data;
    private String observerId;

    public TVal getData() {
        return data;
    }

    public String getObserverId()
    {
        return observerId;
    }

    public RequestType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public enum RequestType {
        Get,
        Set,
        AddObserver,
        RemoveObserver
    }


    /**
     * Describes UserSettingsRequest<X> as a reflect Type for places that need one. For example,
     * new TypeDescriptor<>(String.class) reports raw type UserSettingsRequest and the single
     * argument String.
     */
    public static class TypeDescriptor<TVal> implements ParameterizedType {

        private Class<?> type;

        public TypeDescriptor(Class<TVal> type) {

            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {

            return new Type[] { type };
        }

        @Override
        public Type getOwnerType() {
            // Null because UserSettingsRequest is a top-level class with no owner type.
            return null;
        }

        @Override
        public Type getRawType() {
            return UserSettingsRequest.class;
        }

    }

}
