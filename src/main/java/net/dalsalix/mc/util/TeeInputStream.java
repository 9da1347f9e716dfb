/*
 * An input stream that passes reads through to a source and writes every byte read into a second
 * output stream, so that stream receives a copy of all data consumed. Every read variant goes
 * through the three-argument read, which copies only the bytes actually returned.
 */
package net.dalsalix.mc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {
    private final InputStream source;
    private final OutputStream tee;
    private final boolean closeSource;

    public TeeInputStream(InputStream source, OutputStream tee, boolean closeSource) {
        this.source = source;
        this.tee = tee;
        this.closeSource = closeSource;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    /**
     * The tee stream is never closed here, and the source is closed only when closeSource was set.
     */
    @Override
    public void close() throws IOException {
        super.close();
        if (closeSource) {
            source.close();
        }
    }

    @Override
    public void mark(int readLimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        if (read(buf) < 1) {
            return -1;
        }

        // Masking to 0..255 makes byte 0xFF return 255 instead of -1, which would signal the end
        // of the stream.
        return ((int) buf[0]) & 0xFF;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int bytesRead = source.read(bytes, offset, length);
        if (bytesRead > 0) {
            tee.write(bytes, offset, bytesRead);
        }
        return bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        // mark is unsupported here, so reset only defers to whatever the source does.
        source.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // skip bypasses the tee, so skipped bytes never reach it.
        return source.skip(n);
    }
}
