/*
 * Device-state contract: client version check and config, Bluetooth, network and location state
 * with matching observables, settings shortcuts, locale and device ids.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.Config;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.util.Observable;

public interface DeviceStateProvider {

    /**
     * The three outcomes of checking the client version, from acceptable through update suggested
     * to too old.
     */
    enum ClientVersionStatus {
        CLIENT_VERSION_OK, CLIENT_UPDATE_SUGGESTED, CLIENT_TOO_OLD
    }

    void onStart();
    void reset();
    Promise<ClientVersionStatus> getClientVersionStatus(CancellationToken cancellationToken);
    Promise<Config> getConfig(CancellationToken cancellationToken);

    BluetoothState getBluetoothState();
    void updateBluetoothState();
    Observable<BluetoothState> observeBluetoothState();

    boolean hasBle();

    Boolean canOpenBluetoothSettings();
    Void openBluetoothSettings();

    NetworkState getNetworkState();
    void setNetworkState(NetworkState state);
    Observable<NetworkState> observeNetworkState();

    Boolean needsRuntimePermission();
    Boolean isLocationEnabled();
    Observable<Boolean> observeLocationEnabled();
    Void openLocationSettings();

    String getLocale();

    String getDeviceSerial();

    String getAndroidId();
}
