/*
 * Outcome codes for card and lock operations, with Ok for success first at ordinal 0 and the
 * failure kinds after it, grouped roughly by source such as NFC, card, lock, network or server.
 * The trailing comma after the last constant is legal Java and adds no member.
 */
package net.dalsalix.mc.model;

public enum ValidityError {
    Ok,
    Generic,
    NfcTransportError,
    IllegalCardState,
    Forbidden,
    ConcurrencyError,
    LockProtocolError,
    UnexpectedLockResponseError,
    UnknownCard,
    IllegalLockState,
    WrongLockMode,
    LockFwTooOld,
    DifferentDevice,
    LockBound,
    SessionBroken,
    RecoverableCardProtocolError,
    CardProtocolError,
    NetworkRelatedError,
    ServerSideError,
    NfcCommunicationError,
    TransportProtocolError,
}
