/*
 * Describes a preferences screen as an ordered list of items, each with an id, a display name, a
 * value type and, for some items, a callback to run. The list is kept as given and exposed as is.
 * Items are immutable once built.
 */
package net.dalsalix.mc.model;

import java.util.List;

import net.dalsalix.mc.util.Callback;

public class PreferencesControlConfig {

    /**
     * Stored as passed and returned by getItems unchanged, so changes by the caller after
     * construction show up here.
     */
    private final List<PreferenceItem> items;

    public PreferencesControlConfig(List<PreferenceItem> items) {
        this.items = items;
    }

    public List<PreferenceItem> getItems() {
        return items;
    }

    public static class PreferenceItem {
        private final String id;
        private final String name;
        private final PreferenceItemType type;
        private final Callback<Object, RuntimeException> action;

        /**
         * Leaves action null, so getAction returns null for items built this way; callers must
         * check before invoking it.
         */
        public PreferenceItem(String id, String name, PreferenceItemType type) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.action = null;
        }

        /**
         * Action items would use this form, but nothing here ties the Action type to a non-null
         * callback or bars a callback on other types.
         */
        public PreferenceItem(String id, String name, PreferenceItemType type, Callback<Object, RuntimeException> action) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.action = action;
        }

        public Callback<Object, RuntimeException> getAction() {
            return action;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public PreferenceItemType getType() {
            return type;
        }
    }

    /**
     * The value type of an item; these constant names shadow java.lang.Boolean, Integer and String
     * only when written as PreferenceItemType.Boolean and so on.
     */
    public enum PreferenceItemType {
        Action, Boolean, Integer, String
    }

}
