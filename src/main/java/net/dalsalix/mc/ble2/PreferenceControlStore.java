/*
 * Presents settings and actions as typed preference items on top of SettingsStoreImpl. Items are
 * kept by id in the order they were added. Values are written to the settings store as strings and
 * parsed back by each item's type when read. Setting a value or executing an Action item invokes
 * that item's callback, and a non-Action item with a callback receives its current value as soon
 * as it is added. The reset action clears every non-Action value through setValue, so each cleared
 * key is published on the settings store's change stream.
 */
package net.dalsalix.mc.ble2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dalsalix.app.ServiceLocator;
import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;

public class PreferenceControlStore implements PreferenceStore {
    @SuppressWarnings("unused")
    private static final String logTag = PreferenceControlStore.class.getSimpleName();

    private final SettingsStoreImpl settings;
    /**
     * LinkedHashMap keeps insertion order, so getConfig lists items in the order registerItems
     * adds them; adding an existing id replaces the item but keeps its original position.
     */
    private final Map<String, PreferencesControlConfig.PreferenceItem> items = new LinkedHashMap<>();

    /**
     * A null stored value yields null for any type. Boolean.parseBoolean maps anything but "true"
     * (in any case) to false, and Integer.parseInt throws NumberFormatException on text such as ""
     * or "10s". Action has no case here, so reading an Action item that has a stored value throws.
     */
    private static Object parseValue(String value, PreferencesControlConfig.PreferenceItemType type) {
        if (value == null) {
            return null;
        }

        switch(type) {
            case Boolean:
                return Boolean.parseBoolean(value);
            case Integer:
                return Integer.parseInt(value);
            case String:
                return value;
            default:
                throw new IllegalArgumentException("Unknown value type " + String.valueOf(type));
        }
    }

    private void onChanged(Object res) {
        resetValues();
    }

    /**
     * Action items are skipped because they hold no stored value. For every other item, null is
     * written, its key is published, and null is passed to any callback the item has.
     */
    private void resetValues() {
        for(PreferencesControlConfig.PreferenceItem item : items.values()) {
            if(item.getType() != PreferencesControlConfig.PreferenceItemType.Action) {
                setValue(item.getId(), null);
            }
        }
    }

    public PreferenceControlStore (SettingsStoreImpl settings) {
        this.settings = settings;
    }

    @Override
    public Object getValue(String id) {
        PreferencesControlConfig.PreferenceItem item = this.items.get(id);
        if(item == null) {
            throw new IllegalArgumentException("Cannot find item with id " + id);
        }

        Object val = parseValue(settings.getValue(item.getId()), item.getType());
        Log2.info(logTag, "preference control value get ("+id+"): "+val+" ["+(val == null ? "" : val.getClass().getSimpleName())+"]");
        return val;
    }

    @Override
    public PreferencesControlConfig getConfig() {
        // Returns a new list, so later addItem calls don't change a config already handed out; the
        // item objects themselves are shared.
        return new PreferencesControlConfig(new ArrayList<>(items.values()));
    }

    @Override
    public void setValue(String id, Object val) {
        PreferencesControlConfig.PreferenceItem item = this.items.get(id);
        if(item == null) {
            throw new IllegalArgumentException();
        }

        Log2.info(logTag, "preference control value set ("+id+"): "+val+" ["+(val == null ? "" : val.getClass().getSimpleName())+"]");
        // Values are stored via toString: Integer 30 becomes "30" and Boolean true becomes "true",
        // the exact form SettingsStoreImpl's getters compare against; null stays null.
        settings.setValue(id, val == null ? null : val.toString());

        if(item.getAction() != null) {
            item.getAction().invoke(val);
        }
    }

    /**
     * The ids of the non-Action items match the keys SettingsStoreImpl reads, so values set here
     * drive its getters. The clear-cookies action is added only when the service locator supplies
     * a cookie manager.
     */
    public void registerItems(ServiceLocator serviceLocator) {
        this.addItem(new PreferencesControlConfig.PreferenceItem("firmware_release_level",
                "FW release level",
                PreferencesControlConfig.PreferenceItemType.Integer));

        this.addItem(new PreferencesControlConfig.PreferenceItem("firmware_downgrade_supported",
                "Offer FW downgrade",
                PreferencesControlConfig.PreferenceItemType.Boolean));

        this.addItem(new PreferencesControlConfig.PreferenceItem("test_mode",
                "Test Endpoint",
                PreferencesControlConfig.PreferenceItemType.Boolean));

        this.addItem(new PreferencesControlConfig.PreferenceItem("ble_lock_cache_duration",
                "BLE lock cache duration [s]",
                PreferencesControlConfig.PreferenceItemType.Integer));

        this.addItem(new PreferencesControlConfig.PreferenceItem("remote_cards_editable",
                "Remote cards editable",
                PreferencesControlConfig.PreferenceItemType.Boolean));

        this.addItem(new PreferencesControlConfig.PreferenceItem("action/reset",
                "Reset to defaults",
                PreferencesControlConfig.PreferenceItemType.Action,
                this::onChanged));

        StatusProbe cookieManager = serviceLocator.getCookieManager();
        if(cookieManager != null) {
            this.addItem(new PreferencesControlConfig.PreferenceItem("action/clear_cookies",
                    "Clear cookies",
                    PreferencesControlConfig.PreferenceItemType.Action,
                    (res) -> clearCookies(cookieManager, res)));
        }
    }

    private static void clearCookies (StatusProbe cookieManager, Object res) {
        cookieManager.clearCookies();
    }

    @Override
    public void addItem (PreferencesControlConfig.PreferenceItem item) {
        items.put(item.getId(), item);

        // Action items are not called here, because calling them runs the action. Other items with
        // a callback receive their current stored value at once; for example, a stored "1" for an
        // Integer item arrives as 1.
        if(item.getType() != PreferencesControlConfig.PreferenceItemType.Action && item.getAction() != null) {
            item.getAction().invoke(getValue(item.getId()));
        }
    }

    @Override
    public Observable<String> observeChanges() {
        return settings.observeChanges();
    }

    @Override
    public void executeAction(String id) {
        Log2.info(logTag, "executing action "+id);
        PreferencesControlConfig.PreferenceItem item = this.items.get(id);
        if(item == null) {
            throw new IllegalArgumentException("unknown action " + id);
        }

        if(item.getType() != PreferencesControlConfig.PreferenceItemType.Action) {
            throw new IllegalArgumentException("not an action: " + id);
        }

        // Only Action items get this far, and their callback receives null.
        item.getAction().invoke(null);
    }
}
