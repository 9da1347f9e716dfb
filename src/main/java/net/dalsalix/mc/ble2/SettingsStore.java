package net.dalsalix.mc.ble2;

import net.dalsalix.mc.util.Observable;

// Settings.
// User settings such as current user ID, current owner ID.
public interface SettingsStore {
    // User id of the logged in user. May be null.
    String getCurrentUserId();

    // Set user id of the logged in user.
    void setCurrentUserId(String userId);

    // Set the currently active owner for the specified user.
    void setCurrentOwnerId(String userId, String ownerId);

    /*
        enables test mode to access test endpoints.
     */
    boolean isTestMode();

    /**
     * Gets the currently active owner id.
     * @param userId the id of the user
     * @return the active owner id
     */
    String getCurrentOwnerId(String userId);

    // Gets the change observer.
    Observable<String> observeChanges();

    /*
        Gets the firmware release level to deploy, or null if none is set.
     */
    Integer getFirmwareReleaseLevel();

    /**
     * Whether a firmware downgrade may be offered. False when unset.
     */
    boolean isFirmwareDowngradeSupported();

    /**
     * Lock cache duration in seconds, or null when none is set.
     */
    Integer getBleLockCacheDuration();

    /**
     * Whether remote cards may be edited. False when unset.
     */
    boolean isRemoteCardsEditable();
}
