/*
 * Pairs a public state record with the server clock time at which it was queried, so readers can
 * judge how old the record is.
 */
package net.dalsalix.mc.model;

import net.dalsalix.mc.m.message.ExtendedRecord;

public class PublicStateInfo {
    private final ExtendedRecord publicState;
    private final ServerClockTime queriedAt;

    public PublicStateInfo(ExtendedRecord publicState, ServerClockTime queriedAt) {
        this.publicState = publicState;
        this.queriedAt = queriedAt;
    }

    public ExtendedRecord getPublicState() {
        return publicState;
    }

    public ServerClockTime getQueriedAt() {
        return queriedAt;
    }
}
