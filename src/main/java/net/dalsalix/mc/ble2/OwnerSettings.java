/*
 * Describes per-user owner settings: each Setting loads, saves and observes one value by user id,
 * and change notifications carry a Pair of values.
 */
package net.dalsalix.mc.ble2;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.OwnerExtended;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Pair;

public interface OwnerSettings {
	public Setting<Map<String,Boolean>> getOwnerLocksSetting();

	public Setting<List<OwnerExtended>> getOwnerListSetting();

	public static interface Setting<TVal> {
		TVal loadValue(String userId);
		Pair<Type, Class<TVal>> getType2();
		void saveValue(String userId, TVal value);
		/**
		 * In OwnerSettingsStore, the first element of each pair is the newly saved value and the
		 * second is the value it replaced.
		 */
		Observable<Pair<TVal, TVal>> observeChanges(String userId);
	}
}
