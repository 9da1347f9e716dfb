/*
 * Lists three levels of connectivity, from no connection to a fast one.
 */
package net.dalsalix.mc.model;

public enum NetworkState {

    NO_CONNECTION, SLOW_CONNECTION, FAST_CONNECTION

}
