/*
 * Describes a signed-in user: internal id, identity-provider id and user name, a mobile id, the
 * owner accounts the user can reach with the matching permission entries, and the sign-in time. It
 * is a mutable Serializable bean with a fixed serialization id, and every field starts null until
 * its setter is called. The two lists are stored and returned as given, and nothing here keeps
 * them in step with each other.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class User implements Serializable {
    private static final long serialVersionUID = 5376400971117167415L;

    private String id;
    private String ipId;
    private String ipUserName;
    private String mobileId;
    private List<OwnerAccountPermission> ownerAccountPermissions;
    private List<Owner> ownerAccounts;
    private Date signInTime;

    public String getId() {
        return id;
    }

    public String getIpId() {
        return ipId;
    }

    public String getIpUserName() {
        return ipUserName;
    }

    public String getMobileId() {
        return mobileId;
    }

    public List<OwnerAccountPermission> getOwnerAccountPermissions() {
        return ownerAccountPermissions;
    }

    public List<Owner> getOwnerAccounts() {
        return ownerAccounts;
    }

    public Date getSignInTime() {
        return signInTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIpId(String ipId) {
        this.ipId = ipId;
    }

    public void setIpUserName(String ipUserName) {
        this.ipUserName = ipUserName;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public void setOwnerAccountPermissions(List<OwnerAccountPermission> ownerAccountPermissions) {
        this.ownerAccountPermissions = ownerAccountPermissions;
    }

    public void setOwnerAccounts(List<Owner> ownerAccounts) {
        this.ownerAccounts = ownerAccounts;
    }

    public void setSignInTime(Date signInTime) {
        this.signInTime = signInTime;
    }
}
