package net.dalsalix.mc.ble2;

import android.content.Intent;

import net.dalsalix.mc.util.Callback;

/** Allows for registration of callback that are notified on intent processing. Also handles the
 *  intent passing.
 */
public interface IntentListenerRegistry {
	/**
	 * Listeners may throw only unchecked exceptions, so checked failures must be wrapped.
	 */
	void addListener(Callback<Intent, RuntimeException> listener);
  void removeListener(Callback<Intent, RuntimeException> listener);
  
  boolean handleIntent(Intent intent);
}
