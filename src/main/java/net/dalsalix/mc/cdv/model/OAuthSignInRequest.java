/*
 * Read-only sign-in request carrying the accepted agreements and an ipId; no code here assigns
 * either field.
 */
package net.dalsalix.mc.cdv.model;

import java.util.List;

import net.dalsalix.mc.model.Agreement;

public class OAuthSignInRequest {

    private List<Agreement> acceptedAgreements;
    private String ipId;

    public List<Agreement> getAcceptedAgreements() {
        return acceptedAgreements;
    }

    public String getIpId() {
        return ipId;
    }
}
