/*
 * Read-only view of a scanned card: its uid in Base64 and readable form, its name and label, and
 * whether the user owns it.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;

public class CardState implements Serializable {
	/**
	 * These fields are not final, but the class offers no setters, so the values stay as
	 * constructed.
	 */
	private String uidBase64;
	private String uidReadable;
	private String cardName;
	private String cardLabel;
	private boolean cardOwned;

	public CardState(String uidBase64, String uidReadable, String cardName, String cardLabel, boolean cardOwned) {
		this.uidBase64 = uidBase64;
		this.uidReadable = uidReadable;
		this.cardName = cardName;
		this.cardLabel = cardLabel;
		this.cardOwned = cardOwned;
	}

	public String getCardLabel() {
		return cardLabel;
	}

	public String getCardName() {
		return cardName;
	}

	public String getUidBase64() {
		return uidBase64;
	}

	public String getUidReadable() {
		return uidReadable;
	}

	public boolean isCardOwned() {
		return cardOwned;
	}




}
