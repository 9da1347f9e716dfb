/*
 * Contract for lock-screen support, whether the device is secured, and a status text.
 */
package net.dalsalix.mc.ble2;

public interface SecurityInfo {
  boolean isSupported();
  boolean isEnabled();
  String getSecurityLevel();
}
