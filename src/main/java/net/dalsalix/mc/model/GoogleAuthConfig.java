package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Part of Config; the app reads nothing from it.
 */
public class GoogleAuthConfig implements Serializable {
}
