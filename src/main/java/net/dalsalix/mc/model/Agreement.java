package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * An agreement the user accepted at sign-in. The app reads none of it: it only passes it from the
 * web view to the server.
 */
public class Agreement implements Serializable {
    private String type;
    private String version;
}
