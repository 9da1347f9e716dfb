package net.dalsalix.mc.ble2;

/**
 * Marker interface with no members, implemented by ServiceComponentImpl.
 */
public interface ServiceComponent {

}
