/*
 * Connects a preference store to the web interface. Synchronous actions read the item
 * configuration, read or write one value by key, and run a named store action. An observable
 * forwards the store's change events to each subscriber until the subscriber closes it. Values
 * written from the web side go through a numeric conversion first.
 */
package net.dalsalix.mc.bridge;

import java.util.List;

import net.dalsalix.mc.cdv.model.PreferenceValue;
import net.dalsalix.mc.ble2.PreferenceStore;
import net.dalsalix.mc.model.PreferencesControlConfig;

public class PreferencesBridge extends ActionDispatcher {
    private static final String TAG = "j";
    private final PreferenceStore preferences;


    public PreferencesBridge(PreferenceStore preferences) {
        this.preferences = preferences;

        registerSyncAction("get_preferences_config", this::getPreferenceItems);
        registerSyncAction("get_value", this::getValue);
        registerSyncAction("set_value", this::setValue);
        registerSyncAction("execute_action", this::executeAction);
        registerObservable("preferences_changed", preferences.observeChanges());
    }

    /**
     * A Double is truncated toward zero into an Integer, so 3.7 becomes 3 and -2.9 becomes -2.
     * Null and every other type pass through unchanged.
     */
    private static Object convertValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return ((Double)value).intValue();
        }
        else {
            return value;
        }
    }

    private Object getValue(CommandContext ctx){
        String key = ctx.getFirstObject(String.class);
        return this.preferences.getValue(key);
    }

    private List<PreferencesControlConfig.PreferenceItem> getPreferenceItems(){
        return this.preferences.getConfig().getItems();
    }

    private Void setValue(CommandContext ctx){
        // If this returns null, getKey throws, and the sync wrapper turns that exception into an
        // error reply.
        PreferenceValue preferenceValue = ctx.getFirstObject(PreferenceValue.class);

        this.preferences.setValue(preferenceValue.getKey(), convertValue(preferenceValue.getValue()));
        return null;
    }

    private Void executeAction(CommandContext ctx){
        String actionName = ctx.getFirstObject(String.class);
        preferences.executeAction(actionName);
        return null;
    }

}
