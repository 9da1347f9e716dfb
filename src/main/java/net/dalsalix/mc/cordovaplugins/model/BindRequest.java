/*
 * Holds the owner id and force flag of a bind request, readable only through its two getters.
 */
package net.dalsalix.mc.cordovaplugins.model;

public class BindRequest {
    private String ownerId;

    private boolean force;

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isForce() {
        return force;
    }
}
