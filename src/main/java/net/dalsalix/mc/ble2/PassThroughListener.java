package net.dalsalix.mc.ble2;

import java.util.List;

import net.dalsalix.mc.m.message.TypedPayload;

/**
 * Callback that receives pass-through records as typed payloads.
 */
public interface PassThroughListener {

	/**
	 * Receives pass through records.
	 */
	void onPassThroughRecords(List<TypedPayload> records);

}
