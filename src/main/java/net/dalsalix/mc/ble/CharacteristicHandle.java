/*
 * Platform-neutral view of one GATT characteristic: UUID, value and write mode.
 */
package net.dalsalix.mc.ble;

public interface CharacteristicHandle {
	
	String getUuid();


	void setWithResponse(boolean useWriteResponse);

	
	void setValue(byte[] value);
	
	byte[] getValue();
}
