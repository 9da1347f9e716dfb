/*
 * Contract for typed preference items: reading and writing values by id, listing the config,
 * adding items, observing changes and running action items.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.model.PreferencesControlConfig;
import net.dalsalix.mc.util.Observable;

public interface PreferenceStore {
    Object getValue(String id);
    PreferencesControlConfig getConfig();
    void setValue(String id, Object val);
    void addItem(PreferencesControlConfig.PreferenceItem item);
    Observable<String> observeChanges();
    void executeAction(String id);
}
