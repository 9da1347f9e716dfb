/*
 * Looks up several characteristics of one GATT service, keyed by requested UUID.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.async.Promise;

import java.util.Map;

public interface GattService {

	Promise<Map<String, CharacteristicHandle>> readCharacteristics(String[] uuids);
}
