/*
 * Holder for one symmetric container's sign and encrypt flags, key reference, payload and optional
 * key data, set only through the constructor. SymmetricKeyCodec fills it with the decrypted
 * payload and null key data when reading, and uses all five values when writing.
 */
package net.dalsalix.mc.protocol.codec;

import net.dalsalix.mc.m.message.Packet;

public class KeyContainer extends Packet {

	private boolean signed;

	private boolean encrypted;

	private byte[] keyRef;

	private byte[] payload;

	private byte[] keyData;

	public KeyContainer(boolean signed, boolean encrypted, byte[] keyRef, byte[] payload, byte[] keyData) {
		this.signed = signed;
		this.encrypted = encrypted;
		this.keyRef = keyRef;
		this.payload = payload;
		this.keyData = keyData;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public byte[] getKeyRef() {
		return keyRef;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] getKeyData() {
		return keyData;
	}

}
