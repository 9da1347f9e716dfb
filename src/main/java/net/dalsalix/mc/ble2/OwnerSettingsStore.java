/*
 * Keeps two per-user owner settings as JSON strings in the user settings store, keyed by user id
 * plus a fixed key name. Reads go through StoredSetting.loadValue, which falls back to a default
 * when nothing is stored. Writes go through saveValue, which reads the old value first, stores the
 * new JSON, then publishes the (new, old) pair to that user's observers. Whenever the session
 * reports a user, all settings stored under that user's id are cleared.
 */
package net.dalsalix.mc.ble2;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.model.OwnerExtended;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.storage.Store;
import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Pair;
import net.dalsalix.mc.util.Subject;

public class OwnerSettingsStore implements OwnerSettings {
	private final Store<String> store;
	private final Setting<Map<String, Boolean>> ownerLocksSetting;
	private final Setting<List<OwnerExtended>> ownerListSetting;

	public OwnerSettingsStore(StorageProvider storageProvider, UserSession userSession) {
		this.store = storageProvider.userSettingsStore();

		// With nothing stored, owner locks come back as an empty map; the same HashMap instance is
		// returned to every such user, so any change to it is seen by all of them.
		this.ownerLocksSetting = new StoredSetting<Map<String,Boolean>>(storageProvider.userSettingsStore(), "manages_owner_locks", new TypeToken<Map<String,Boolean>>(){}.getType(), new HashMap<String,Boolean>());

		// Owner list has no default, so loadValue returns null for a user with nothing stored.
		this.ownerListSetting = new StoredSetting<List<OwnerExtended>>(storageProvider.userSettingsStore(), "owner_list", new TypeToken<List<OwnerExtended>>(){}.getType(), null);

		// Each user reported by the session triggers onUserChanged.
		userSession.observeUser().addObserver(this::onUserChanged);
	}

	@Override
	public Setting<Map<String, Boolean>> getOwnerLocksSetting() {
		return this.ownerLocksSetting;
	}

	public void removeOwner(String userId){
		this.store.clear(userId);
	}

	/**
	 * Clearing goes straight to the store instead of through saveValue, so observers of that user
	 * receive no pair.
	 */
	public void onUserChanged(User user){
		removeOwner(user.getId());
	}

	@Override
	public Setting<List<OwnerExtended>> getOwnerListSetting() {
		return this.ownerListSetting;
	}

	private static class StoredSetting<TVal> implements Setting<TVal> {
		/**
		 * One Subject per user id, created on first use by observersFor.
		 */
		private final Map<String, Subject<Pair<TVal, TVal>>> observers = new HashMap<>();
		private final Store<String> store;
		private final String key;
		private final Class<TVal> valueClass;
		private final Type valueType;
		private final TVal defaultValue;

		private StoredSetting(Store<String> store,
							  String key,
							  Type valueType,
							  TVal defaultValue){
			this.store = store;
			this.key = key;
			this.valueClass = null;
			this.valueType = valueType;
			this.defaultValue = defaultValue;
		}

		/**
		 * Creating the Subject lazily means a caller of observeChanges before any save still
		 * receives later publishes for that user.
		 */
		private Subject<Pair<TVal, TVal>> observersFor(String userId) {
			if (!this.observers.containsKey(userId)) {
				this.observers.put(userId, new Subject<Pair<TVal, TVal>>());
			}
			return this.observers.get(userId);
		}

		@Override
		public TVal loadValue(String userId) {
			String str = this.store.get(userId, this.key);
			if (str == null) {
				return this.defaultValue;
			} else {
				// The constructor always sets valueClass to null, so valueType decides; both
				// settings here pass a Gson TypeToken type, so fromJson2 is used.
				if(this.valueType == null)
					return JsonSerialization.fromJson3(str,this.valueClass);
				else
					return JsonSerialization.fromJson2(str,this.valueType);
			}
		}

		@Override
		public Pair<Type, Class<TVal>> getType2(){
			// Because valueClass is always null, the second element of this pair is null.
			return new Pair<Type, Class<TVal>>(valueType, valueClass);
		}

		@Override
		public void saveValue(String userId, TVal value) {
			// The old value is read before overwriting; for a user with no owner list stored, the
			// published pair is (value, null), while owner locks yields the shared empty default
			// map.
			TVal oldValue = loadValue(userId);
			String str = JsonSerialization.toJson2(value);
			this.store.put(userId, this.key, str);
			// Publishing comes after the store's put has been called, and only subscribers
			// registered for this same user id receive the pair.
			this.observersFor(userId).publish(new Pair<TVal, TVal>(value, oldValue));
		}

		@Override
		public Observable<Pair<TVal, TVal>> observeChanges(String userId) {
			return this.observersFor(userId).asObservable();
		}

	}


}
