/*
 * Closes a fixed group of Closeables in the order they were passed to the constructor.
 */
package net.dalsalix.mc.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class CloseAll implements Closeable {
    private final Collection<Closeable> closeables;

    public CloseAll(Closeable... closeables) {
        this.closeables = Arrays.asList(closeables);
    }

    @Override
    public void close() throws IOException {
        // An exception from one close propagates at once, so the closeables after it are not
        // closed.
        for (Closeable closeable : closeables) {
            closeable.close();
        }
    }
}
