package net.dalsalix.mc.ble2;

import android.content.Context;

import net.dalsalix.mc.model.NFCState;
import net.dalsalix.mc.util.Observable;

/**
 * Contract for reading, refreshing and observing the device's NFC state, and for opening its
 * settings.
 */
public interface NfcStatusProvider {

	void refreshState();

	void openNfcSettings(Context context);

	NFCState getState();

	Observable<NFCState> observeState();
}
