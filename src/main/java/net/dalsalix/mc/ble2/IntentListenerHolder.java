/*
 * Holds at most one intent callback and forwards intents to it. addListener replaces any current
 * listener, logging a warning if one was set, and handleIntent reports whether a listener received
 * the intent.
 */
package net.dalsalix.mc.ble2;

import android.content.Intent;

import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Log2;

public class IntentListenerHolder implements IntentListenerRegistry
{
    private static final String TAG = IntentListenerHolder.class.getSimpleName();

    private Callback<Intent, RuntimeException> intentListener;

    @Override
    public void addListener(Callback<Intent, RuntimeException> listener)
    {
        if (this.intentListener != null)
        {
            Log2.warn(TAG, "Intent listener already registered.");
        }
        this.intentListener = listener;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // The field is read once so the null check and the call use the same listener.
        Callback<Intent, RuntimeException> currentListener = this.intentListener;
        if (currentListener == null)
        {
            return false;
        }
        else
        {
            currentListener.invoke(intent);
            return true;
        }
    }

    @Override
    public void removeListener(Callback<Intent, RuntimeException> listener) {
        // Compares by identity: only the registered instance clears the slot, and any other is
        // logged and ignored.
        if (this.intentListener != listener)
        {
            Log2.warn(TAG, "Trying to remove unknown intent listener.");
            return;
        }
        this.intentListener = null;
    }
}
