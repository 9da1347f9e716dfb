/*
 * Mutable sign-in request holding an email, a password and the list of accepted agreements.
 */
package net.dalsalix.mc.cdv.model;

import java.util.List;

import net.dalsalix.mc.model.Agreement;

public class PasswordSignInRequest {

    private String email;

    private String password;

    private List<Agreement> acceptedAgreements;

    public List<Agreement> getAcceptedAgreements() {
        return acceptedAgreements;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getAcceptedAgreements.
     */
    public void setAcceptedAgreements(List<Agreement> acceptedAgreements) {
        this.acceptedAgreements = acceptedAgreements;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
