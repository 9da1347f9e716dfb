/*
 * Marker interface that adds no members of its own beyond those inherited from SecurityInfo.
 */
package net.dalsalix.mc.ble2;

public interface LockStateListener extends SecurityInfo {

}
