/*
 * Base codec that frames every body with a one-byte format version. read takes the version through
 * readCount and accepts only 1 (otherwise code 27) before calling readBody; write2 writes 1 and
 * calls writeBody with version 1. IOExceptions become ProtocolException code 28. Both body methods
 * throw UnsupportedOperationException unless a subclass overrides them, so each codec supports
 * only the directions it implements.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import net.dalsalix.mc.protocol.ProtocolException;

public abstract class Serializer<T> {

	public T read(InputStream in) {
		try {
			PacketReader reader = new PacketReader(in);
			byte version;
			try {
				version = reader.readCount();
			} catch (IOException e) {
				throw new ProtocolException(28, e);
			}
			if (version != 1)
				throw new ProtocolException(27, "Unknown version " + version);
			try {
				return readBody(reader, version);
			} catch (IOException e) {
				throw new ProtocolException(28, e);
			}
		} catch (Throwable t) {
			// read declares no checked exceptions, yet a ProtocolException still passes through it
			// unchanged by way of sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	protected T readBody(PacketReader reader, int version)
			throws IOException, ProtocolException {
		throw new UnsupportedOperationException();
	}

	public void write2(OutputStream out, T state) throws ProtocolException {
		PacketWriter writer = new PacketWriter(out);
		try {
			writer.writeByte((byte) 1);
			writeBody(writer, state, 1);
		} catch (IOException e) {
			throw new ProtocolException(28, e);
		}
	}

	protected void writeBody(PacketWriter writer, T state, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
