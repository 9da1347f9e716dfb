package net.dalsalix.mc.model;

/**
 * NFC availability of the device: none at all, present but switched off, or ready.
 */
public enum NFCState {
    NO_NFC, NFC_DISABLED, NFC_READY
}
