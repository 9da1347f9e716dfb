/*
 * Immutable snapshot of a card as presented to the user: ownership flags, card ids and names, the
 * owner id and the card's access keys.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.List;

public class CardContent implements Serializable {
	/**
	 * These are Boolean wrappers, but the constructor takes primitives, so they are never null
	 * when an object is built here.
	 */
	private final Boolean notOwnedByUser;
	private final Boolean canTakeOwnership;
	private final String cardId;
	private final String cardLabel;
	private final String cardHandle;
	private final String cardName;
	/**
	 * Stored by reference, so later changes to the caller's list show through getAccessKeys.
	 */
	private final List<CardAccessKey> accessKeys;
	private final String ownerId;


	/**
	 * Mind the parameter order: ownerId comes third, before cardId, which differs from the field
	 * order.
	 */
	public CardContent(boolean notOwnedByUser, boolean canTakeOwnership, String ownerId, String cardId, String cardLabel, String cardHandle, String cardName, List<CardAccessKey> accessKeys) {
		this.notOwnedByUser = notOwnedByUser;
		this.canTakeOwnership = canTakeOwnership;
		this.cardId = cardId;
		this.cardLabel = cardLabel;
		this.cardHandle = cardHandle;
		this.cardName = cardName;
		this.accessKeys = accessKeys;
		this.ownerId = ownerId;
	}

	public List<CardAccessKey> getAccessKeys() {
		return accessKeys;
	}

	public Boolean getCanTakeOwnership() {
		return canTakeOwnership;
	}

	public String getCardHandle() {
		return cardHandle;
	}

	public String getCardId() {
		return cardId;
	}

	public String getCardLabel() {
		return cardLabel;
	}

	public String getCardName() {
		return cardName;
	}

	public Boolean getNotOwnedByUser() {
		return notOwnedByUser;
	}

	public String getOwnerId() {
		return ownerId;
	}


}
