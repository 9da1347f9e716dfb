package net.dalsalix.mc.tracing;

/**
 * Tag state values published to TransceiveTask observers.
 */
public enum TagState {
    WaitingForTag,
    Normal,
    Completed,
    WrongTag,
}
