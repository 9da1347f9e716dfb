/*
 * Three transport kinds; the enum carries no data or behaviour.
 */
package net.dalsalix.mc.m.message;

public enum TransportType
{
    BLE,

    NFC_RW,

    NFC_HCE
}
