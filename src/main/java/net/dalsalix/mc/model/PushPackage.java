package net.dalsalix.mc.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A record the server has queued for a lock; it is pushed to the lock ahead of the next command.
 */
public class PushPackage {
    private byte[] record;

    public byte[] getRecord() {
        return record;
    }

    /**
     * A concrete list type, so a store can be given its class.
     */
    public static class List extends ArrayList<PushPackage> {
        public List() {
        }

        public List(Collection<? extends PushPackage> packages) {
            super(packages);
        }
    }
}
