package net.dalsalix.mc.ble2;

import java.util.List;

import net.dalsalix.mc.m.message.TypedPayload;

/**
 * Sends a list of typed pass-through records on behalf of a sender id.
 */
public interface PassThroughSender {

	void sendPassThroughRecords(String senderId, List<TypedPayload> records);
}
