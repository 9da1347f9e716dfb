/*
 * Immutable access right of a card to one lock, bounded by validFrom and validBefore and
 * optionally narrowed by a time restriction held as iCal text.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class CardAccessKey implements Serializable {

	private final String accessKeyId;
	private final String lockId;
	private final Date validFrom;
	private final Date validBefore;
	/**
	 * Kept as unparsed iCal text; callers must interpret it themselves.
	 */
	private final String timeRestrictionIcal;


	public CardAccessKey(String accessKeyId, String lockId, Date validFrom, Date validBefore, String timeRestrictionIcal) {
		this.accessKeyId = accessKeyId;
		this.lockId = lockId;
		this.validFrom = validFrom;
		this.validBefore = validBefore;
		this.timeRestrictionIcal = timeRestrictionIcal;
	}

	/**
	 * Same as the full constructor but leaves accessKeyId null, so getAccessKeyId returns null.
	 */
	public CardAccessKey(String lockId, Date validFrom, Date validBefore, String timeRestrictionIcal) {
		this.timeRestrictionIcal = timeRestrictionIcal;
		accessKeyId = null;
		this.lockId = lockId;
		this.validFrom = validFrom;
		this.validBefore = validBefore;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getLockId() {
		return lockId;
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
}
