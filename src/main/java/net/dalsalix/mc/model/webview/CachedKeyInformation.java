/*
 * Holds a Grant together with timing and grant-id fields copied from a CryptArtifacts when it is
 * built; the class has only getters and no setter, so the stored values do not change after
 * construction.
 */
package net.dalsalix.mc.model.webview;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;

/**
 * Cached key information for the WebView.
 */
public class CachedKeyInformation {
    private Grant grant;
    private String createdAt;
    private String validBefore;

    private String renewableFrom;

    private String autorenewedAt;
    private String autorenewedBefore;
    private String grantId;

    /**
     * Copies each string from cracks once, so later reassignments inside cracks are not seen here;
     * a null cracks throws NullPointerException, while a null grant is stored as given.
     */
    public CachedKeyInformation(CryptArtifacts cracks, Grant grant) {
        this.grant = grant;
        this.createdAt = cracks.getCreatedAt();
        this.validBefore = cracks.getValidBefore();
        this.renewableFrom = cracks.getRenewableFrom();
        this.autorenewedAt = cracks.getAutorenewedAt();
        this.autorenewedBefore = cracks.getAutorenewedBefore();
        this.grantId = cracks.getGrantId();
    }

    public String getAutorenewedAt() {
        return autorenewedAt;
    }
    public String getAutorenewedBefore() {
        return autorenewedBefore;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public Grant getGrant() {
        return grant;
    }
    public String getGrantId() {
        return grantId;
    }
    public String getRenewableFrom() {
        return renewableFrom;
    }
    public String getValidBefore() {
        return validBefore;
    }
}
