/*
 * Reads and writes user settings as strings through the storage provider's prefs store, and
 * publishes the key name on a subject after each write. Global settings use the empty scope "",
 * while the current owner id is scoped by user id. Boolean settings are true only for the exact
 * string "true", and integer settings are parsed when read.
 */
package net.dalsalix.mc.ble2;

import java.text.SimpleDateFormat;

import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;

public class SettingsStoreImpl implements SettingsStore {
    private static final String logTag = SettingsStoreImpl.class.getSimpleName();

    private final StorageProvider dataContext;
    /**
     * Emits the key name of each write made through this class's setters and setValue.
     */
    private final Subject<String> changes = new Subject<>();
    private final SimpleDateFormat dateFormat;

    public SettingsStoreImpl (StorageProvider dataContext) {
        this.dataContext = dataContext;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public String getCurrentUserId() {
        return dataContext.prefsStore().get("", "current_user_id");
    }

    public void setCurrentUserId(String userId) {
        dataContext.prefsStore().put("", "current_user_id", userId);
        changes.publish("current_user_id");
    }

    public void setCurrentOwnerId(String userId, String ownerId) {
        dataContext.prefsStore().put(userId, "current_owner_id", ownerId);
        // The published key does not include the user id, so observers can't tell whose owner
        // changed.
        changes.publish("current_owner_id");
    }

    public boolean isTestMode() {
        String mode = dataContext.prefsStore().get ("", "test_mode");
        return "true".equals(mode);
    }

    public String getCurrentOwnerId(String userId) {
        return dataContext.prefsStore().get(userId, "current_owner_id");
    }

    public Observable<String> observeChanges() {
        return changes.asObservable();
    }

    /**
     * Package-private; PreferenceControlStore writes its items through this, keyed by item id in
     * the global scope.
     */
    void setValue(String keyName, String value) {
        dataContext.prefsStore().put( "", keyName, value);
        changes.publish(keyName);
    }

    /*
        Gets the firmware release level to deploy, or null if none is set.
     */
    public Integer getFirmwareReleaseLevel() {
        String value = dataContext.prefsStore().get("","firmware_release_level");
        // Missing or empty text gives null; any other text goes through Integer.parseInt, which
        // throws NumberFormatException for input such as "abc".
        return value != null && !"".equals(value) ? Integer.parseInt(value) : null;
    }

    public String getValue (String keyName) {
        return dataContext.prefsStore().get("", keyName);
    }

    /*
        Determines whether downgrades are allowed.
     */
    public boolean isFirmwareDowngradeSupported() {
        String val = dataContext.prefsStore ().get("", "firmware_downgrade_supported");
        return "true".equals(val);
    }

    public Integer getBleLockCacheDuration() {
        String value = dataContext.prefsStore().get("", "ble_lock_cache_duration");
        return value != null && !"".equals(value) ? Integer.parseInt(value) : null;
    }

    @Override
    public boolean isRemoteCardsEditable () {
        String val = dataContext.prefsStore ().get("", "remote_cards_editable");
        return "true".equals(val);
    }
}
