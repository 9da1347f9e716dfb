/*
 * Reads and writes a container that encrypts and signs a payload with a key found through the
 * KeyResolver. The layout is var-byte version 1, a flags byte, the key reference, the IV, optional
 * key data, the payload and, when signed, a signature over every earlier byte of the container.
 * Writing buffers the whole container before copying it out, so the signature can cover the
 * buffered bytes; reading copies the bytes it consumes into a buffer for the same check. Reading
 * rejects the key-data, digest and reserved flags, and a container whose key resolves must be both
 * signed and encrypted.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import net.dalsalix.cipher.CipherEngine;
import net.dalsalix.cipher.CipherException;
import net.dalsalix.cipher.CipherTransform;
import net.dalsalix.iso7816.HexUtils;
import net.dalsalix.mc.util.TeeInputStream;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.protocol.KeyResolver;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.crypto.SymmetricSignatures;

public class SymmetricKeyCodec extends Serializer<KeyContainer> {
	private final KeyResolver keyResolver;
	private final int version;

	public SymmetricKeyCodec(KeyResolver keyResolver, int version) {
		this.keyResolver = keyResolver;
		this.version = version;
	}

	private CipherEngine createCipher(SymmetricKey key, byte[] iv) throws ProtocolException {
		CipherEngine cipher = SymmetricSignatures.getCipher(key.getCipherAlgorithm());
		cipher.setKey(key.getKey());
		cipher.setIv(iv);
		return cipher;
	}

	/**
	 * Consumes the whole container before checking anything, so a container with an unknown key
	 * still leaves the stream positioned after it and yields null.
	 */
	private KeyContainer readContainer(PacketReader reader, ByteArrayOutputStream allData, boolean signed,
			boolean encrypted) throws IOException, ProtocolException {
		byte[] keyRef = readIdentity(reader);
	
		SymmetricKey key = keyResolver.resolve(keyRef);
	
		byte[] iv = reader.readShortBytes();
		byte[] data = reader.readShortBytes();
	
		byte[] signedData = null, signature = null;
		if (signed) {
			// The snapshot is taken before the signature is read, so the signed bytes run from the
			// version byte through the ciphertext.
			signedData = allData.toByteArray();
			signature = reader.readShortBytes();
		}
	
		if (key == null)
			return null;
	
		CipherEngine cipher = createCipher(key, iv);
	
		// This check runs only after the key resolves; a signed-only or encrypted-only container
		// fails here with code 0.
		if (signed && encrypted) {
			// both required
		} else {
			throw new ProtocolException(0, "Must sign AND encrypt.");
		}
	
		if (signed) {
			// The signature is rebuilt from the key, the signed bytes and the IV; a mismatch fails
			// with code 2, and decryption runs only after the check passes.
			byte[] calcSignature = SymmetricSignatures.getSignatureBuilder(key.getHashAlgorithm()).buildSignature(key, signedData, iv, null);
	
			if (!MessageDigest.isEqual(signature, calcSignature))
				throw new ProtocolException(2, "Signature invalid.");
		}
	
		if (encrypted) {
			try {
				data = cipher.decryptor().transform(data, 0, data.length);
			} catch (CipherException e) {
				throw new IOException(e);
			}
		}
	
		return new KeyContainer(signed, encrypted, keyRef, data, null);
	}

	/**
	 * A fresh nonce is drawn on each call and used as the IV, and an encryptor is set up even when
	 * the payload stays plain.
	 */
	private void writeContainer(KeyContainer container, SymmetricKey key, ByteArrayOutputStream allData,
			PacketWriter writer) throws IOException, ProtocolException {
		byte[] iv = SymmetricSignatures.generateNonce(key.getCipherAlgorithm());
		CipherEngine cipher = createCipher(key, iv);
		CipherTransform crypter;
		try {
			crypter = cipher.encryptor();
		} catch (CipherException e) {
			throw new ProtocolException(0, e);
		}

		writer.writeBytes(iv);

		// from version 7 on, the key data is written instead of being signed along
		byte[] keyData = null;
		if (this.version >= 7 && container.getKeyData() != null) {
			writer.writeBytes(container.getKeyData());
		} else {
			keyData = container.getKeyData();
		}

		byte[] encryptable = container.getPayload();
		if (container.isEncrypted()) {
			try {
				encryptable = crypter.transform(encryptable, 0, encryptable.length);
			} catch (Exception ex) {
				throw new ProtocolException(28, ex);
			}
		}

		writer.writeBytes(encryptable);

		// The signature covers every byte buffered so far (header, key reference, IV, any written
		// key data and the payload), plus the IV and any key data held back instead of written.
		if (container.isSigned()) {
			byte[] all = allData.toByteArray();

			byte[] sig = SymmetricSignatures.getSignatureBuilder(key.getHashAlgorithm()).buildSignature(key, all, iv, keyData);
			writer.writeBytes(sig);
		}
	}

	private static byte[] readKeyPart(PacketReader r) throws IOException {
		return HexUtils.concat(readLengthPrefixed(r), r.readBytes(4));
	}

	// two-byte little-endian length followed by that many bytes
	private static byte[] readLengthPrefixed(PacketReader r) throws IOException {
		// For example, length bytes 0x05 0x01 give 5 + 256 = 261 following bytes; the result keeps
		// the two length bytes at its front.
		byte[] lengthBytes = r.readBytes(2);
		return HexUtils.concat(lengthBytes,
				r.readBytes((lengthBytes[0] & 0xff) + ((lengthBytes[1] & 0xff) << 8)));
	}

	/**
	 * The key reference is kept as read, length fields included: two key parts, each a
	 * length-prefixed block plus 4 bytes, then one more length-prefixed block and 4 bytes.
	 */
	private static byte[] readIdentity(PacketReader r) throws IOException {
		return HexUtils.concat(readKeyPart(r), readKeyPart(r), readLengthPrefixed(r), r.readBytes(4));
	}

	@Override
	public KeyContainer read(InputStream in) {
		return readKeyContainer(in);
	}

	@Override
	public void write2(OutputStream out, KeyContainer obj) throws ProtocolException {
		write(out, (KeyContainer) obj);
	}

	public void write(OutputStream out, KeyContainer container) throws ProtocolException {
		// The container's reference selects the key, but the reference written out is the key's
		// own.
		SymmetricKey key = this.keyResolver.resolve(container.getKeyRef());
		if (key == null)
			throw new ProtocolException(0);

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		PacketWriter writer = new PacketWriter(all);

		// Value 2 is always set because a key reference is always written; for example, signed and
		// encrypted with no key data gives 4|2|8 = 0x0E.
		int flags = (container.isEncrypted() ? 4 : 0) | 2
				| (container.isSigned() ? 8 : 0)
				| (container.getKeyData() != null ? 16 : 0);
		try {
			writer.writeVarByte((byte) 1);
			writer.writeByte((byte) (flags));
			writer.writeRawBytes(key.getKeyRef());

			writeContainer(container, key, all, writer);

			all.writeTo(out);
		} catch (IOException e) {
			throw new ProtocolException(28, e);
		}
	}

	public KeyContainer readKeyContainer(InputStream input) {
		try {
			try {
				int flags;
				boolean hasKeyRef, hasKeyData;
				boolean signed, encrypted, digest, reserved;
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				// Every byte read through hashStream also lands in all, which readContainer uses
				// as the signed bytes.
				TeeInputStream hashStream = new TeeInputStream(input, all, true);
				PacketReader hashReader = new PacketReader(hashStream);
				byte version = hashReader.readCount();
				if (version != 1)
					throw new ProtocolException(27,
							"Unsupported symmetric key version " + version);
				flags = hashReader.readByteValue() & 0xff;
				hasKeyRef = (flags & 2) != 0;
				signed = (flags & 8) != 0;
				hasKeyData = (flags & 0x10) != 0;
				encrypted = (flags & 4) != 0;
				digest = (flags & 0x20) != 0;
				reserved = (flags & 0x40) != 0;

				// Code 29 when none of signing, encryption or digest is requested; the checks
				// after it throw UnsupportedOperationException for key data, digest, the reserved
				// bit or a missing key reference.
				if (!(signed || encrypted || digest))
					throw new ProtocolException(29, "A crpyt container must be used for signature, encryption or message digest.");

				if (hasKeyData)
					throw new UnsupportedOperationException();
				if (digest)
					throw new UnsupportedOperationException();
				if (reserved)
					throw new UnsupportedOperationException();
				if (!(signed || encrypted))
					throw new UnsupportedOperationException();
				if (!hasKeyRef)
					throw new UnsupportedOperationException();
				return readContainer(hashReader, all, signed, encrypted);
			} catch (IOException e) {
				throw new ProtocolException(28);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
