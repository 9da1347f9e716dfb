package net.dalsalix.mc.protocol.codec;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;
import net.dalsalix.mc.protocol.ProtocolException;

/**
 * Uses multiple alternative {@link Serializer}s, falling back to the next one if the previous one returned null.
 */
public class FallbackReader<T> extends Serializer<T>
{
	private final Serializer<? extends T>[] readers;

	@SafeVarargs
	public FallbackReader(Serializer<? extends T> ... readers)
	{
		this.readers = readers;
	}

	@Override
	@SneakyThrows
	public T read(InputStream in)
	{
		// Each reader restarts here; one that returns null must have read under 10000 bytes, or
		// the rewind can fail.
		in.mark(10000);

		for (Serializer<? extends T> reader : readers)
		{
			try { in.reset(); } catch (IOException e) { throw new ProtocolException(0); }

			T result = reader.read(in);
			if (result != null)
			{
				return result;
			}
		}

		// Null when every reader returned null, or when none were given.
		return null;
	}
}
