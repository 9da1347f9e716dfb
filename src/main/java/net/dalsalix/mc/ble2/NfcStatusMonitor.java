/*
 * Derives an NFCState from the device's NFC adapter and publishes it through a Subject. The state
 * is computed once in the constructor and again only when refreshState is called. getState returns
 * that cached value, and observers receive each recomputation.
 */
package net.dalsalix.mc.ble2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.provider.Settings;

import net.dalsalix.mc.model.NFCState;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;

public class NfcStatusMonitor implements NfcStatusProvider {

	private NfcAdapter nfcAdapter;
	private final boolean nfcAvailable;
	private NFCState nfcState;
	private Subject<NFCState> stateHolder;

	public NfcStatusMonitor(Context context) {
		NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
		nfcAdapter = nfcManager.getDefaultAdapter();
		// Either a missing adapter or a missing NFC system feature leads to NO_NFC in
		// refreshState.
		nfcAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

		stateHolder = new Subject<>();
		refreshState();
	}

	@Override
	public void refreshState() {
		// Derive the state from the adapter's presence and whether it is enabled
		if(nfcAdapter == null || !nfcAvailable)
			nfcState = NFCState.NO_NFC;
		else if(nfcAdapter.isEnabled())
			nfcState = NFCState.NFC_READY;
		else
			nfcState = NFCState.NFC_DISABLED;

		// Publishes on every call, even when the state is unchanged.
		stateHolder.publish(nfcState);
	}

	@Override
	public void openNfcSettings(Context context) {
		// NFC settings are opened from API 16; earlier versions get the wireless settings screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
		else
			context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}


	@Override
	public NFCState getState() {
		return nfcState;
	}

	/**
	 * Observe changes of the NFC state
	 */
	@Override
	public Observable<NFCState> observeState() {
		return stateHolder.asObservable();
	}
}
