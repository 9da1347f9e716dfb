/*
 * Links a contact to an owner account with a role, as a mutable bean whose fields start null.
 */
package net.dalsalix.mc.model;

public class OwnerAccountPermission {
    private String contactId;
    private String id;
    private String ownerAccountId;
    private OwnerRole role;

    public String getContactId() {
        return contactId;
    }

    public String getId() {
        return id;
    }

    public String getOwnerAccountId() {
        return ownerAccountId;
    }

    public OwnerRole getRole() {
        return role;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwnerAccountId(String ownerAccountId) {
        this.ownerAccountId = ownerAccountId;
    }

    public void setRole(OwnerRole role) {
        this.role = role;
    }

    /**
     * The role values; Unknown is declared first, so it has ordinal 0.
     */
    public enum OwnerRole {
        Unknown, Owner, Admin
    }
}
