/*
 * Holds one access grant tying a lock, a contact and optionally a card to a validity window, a
 * state string and an iCal-style time restriction, with the resolved Lock and Owner objects
 * attached alongside. Identity comes from the eight scalar fields only: equals and hashCode both
 * read exactly those and ignore boundLock and owner. A grant can be filled through setters after
 * the no-argument constructor or built in one step through the eight-argument constructor.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class Grant implements Serializable {
    /**
     * A fixed serialization id, so serialized grants stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -5460662947413270146L;
    private String id;
    private String boundLockId;
    private String boundCardId;
    private String contactId;
    private Date validFrom;
    private Date validBefore;
    private String state;
    private String timeRestrictionIcal;

    /**
     * The resolved objects for boundLockId and for the owner; they are set separately, and nothing
     * links them to the id fields or lets them affect equality.
     */
    private Lock boundLock;
    private Owner owner;

    public Grant() {
    }

    /**
     * The argument order differs from the field order: boundCardId comes after state, not next to
     * boundLockId, so callers passing positional Strings must follow this signature.
     */
    public Grant(String id, String boundLockId, String contactId, Date validFrom, Date validBefore, String state,
            String boundCardId, String timeRestrictionIcal) {

        this.id = id;
        this.boundLockId = boundLockId;
        this.contactId = contactId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.state = state;
        this.boundCardId = boundCardId;
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    /**
     * Two grants are equal only if their runtime classes match exactly, so a subclass instance
     * never equals a plain Grant, and only if each of the eight scalar fields matches, where two
     * nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Grant grant = (Grant) o;

        if (id != null ? !id.equals(grant.id) : grant.id != null) {
            return false;
        }
        if (boundLockId != null ? !boundLockId.equals(grant.boundLockId) : grant.boundLockId != null) {
            return false;
        }
        if (contactId != null ? !contactId.equals(grant.contactId) : grant.contactId != null) {
            return false;
        }
        if (validFrom != null ? !validFrom.equals(grant.validFrom) : grant.validFrom != null) {
            return false;
        }
        if (validBefore != null ? !validBefore.equals(grant.validBefore) : grant.validBefore != null) {
            return false;
        }
        if (timeRestrictionIcal != null ? !timeRestrictionIcal.equals(grant.timeRestrictionIcal) : grant.timeRestrictionIcal != null) {
            return false;
        }
        if (state != null ? !state.equals(grant.state) : grant.state != null) {
            return false;
        }
        return boundCardId != null ? boundCardId.equals(grant.boundCardId) : grant.boundCardId == null;

    }

    public String getBoundCardId() {
        return boundCardId;
    }

    public Lock getBoundLock() {
        return boundLock;
    }

    public String getBoundLockId() {
        return boundLockId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getId() {
        return id;
    }

    public Owner getOwner() {
        return owner;
    }

    public String getState() {
        return state;
    }

    public String getTimeRestrictionIcal() {
        return timeRestrictionIcal;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    /**
     * Combines the same eight fields that equals compares, treating null as 0, so equal grants
     * always hash alike; a grant with every field null hashes to 0. The fields are mutable, so
     * changing one while the grant is a HashMap key or sits in a HashSet leaves it filed under its
     * old hash.
     */
    @Override
    public int hashCode() {

        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (boundLockId != null ? boundLockId.hashCode() : 0);
        result = 31 * result + (contactId != null ? contactId.hashCode() : 0);
        result = 31 * result + (validFrom != null ? validFrom.hashCode() : 0);
        result = 31 * result + (validBefore != null ? validBefore.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (boundCardId != null ? boundCardId.hashCode() : 0);
        result = 31 * result + (timeRestrictionIcal != null ? timeRestrictionIcal.hashCode() : 0);

        return result;
    }

    public void setBoundCardId(String boundCardId) {
        this.boundCardId = boundCardId;
    }

    public void setBoundLock(Lock boundLock) {
        this.boundLock = boundLock;
    }

    public void setBoundLockId(String boundLockId) {
        this.boundLockId = boundLockId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTimeRestrictionIcal(String timeRestrictionIcal) {
        this.timeRestrictionIcal = timeRestrictionIcal;
    }

    public void setValidBefore(Date validBefore) {
        this.validBefore = validBefore;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }
}
