/*
 * Pairs an identity-provider id with the id token issued for it; both are fixed at construction.
 */
package net.dalsalix.mc.model;

public class Identity {

    private final String ipId;
    private final String idToken;

    public Identity(String ipId, String idToken) {
        this.ipId = ipId;
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getIpId() {
        return ipId;
    }
}
