/*
 * Single-method contract to clear cookies, reporting the outcome as a boolean.
 */
package net.dalsalix.mc.ble2;

public interface StatusProbe {
  boolean clearCookies();
}
