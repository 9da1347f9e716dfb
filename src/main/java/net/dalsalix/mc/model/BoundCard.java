/*
 * Mutable bean describing a card binding: ids for the binding, the card and its owner account,
 * bind and unbind dates, and display texts. The no-argument constructor plus setters let it be
 * filled one field at a time, while the full constructor sets everything at once.
 */
package net.dalsalix.mc.model;

public class BoundCard {

	private String id;
 	private String uid;
  private String physicalCardId;
  private String ownerAccountId;
	/**
	 * Dates are kept as raw strings, and nothing here parses or checks them.
	 */
	private String bindDate;
	private String unbindDate;
	private String title;
	private String description;
	private String label;

	/**
	 * Leaves every field null until a setter runs.
	 */
	public BoundCard() {
	}

	/**
	 * Arguments are positional and all are Strings, so swapping two of them (for example bindDate
	 * and unbindDate) still compiles.
	 */
	public BoundCard(String id, String uid, String physicalCardId, String ownerAccountId, String bindDate, String unbindDate, String title, String description, String label) {
		this.id = id;
		this.uid = uid;
		this.physicalCardId = physicalCardId;
		this.ownerAccountId = ownerAccountId;
		this.bindDate = bindDate;
		this.unbindDate = unbindDate;
		this.title = title;
		this.description = description;
		this.label = label;
	}

	public String getBindDate() {
		return bindDate;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getOwnerAccountId() {
		return ownerAccountId;
	}

	public String getPhysicalCardId() {
		return physicalCardId;
	}

	public String getTitle() {
		return title;
	}

	public String getUid() {
		return uid;
	}

	public String getUnbindDate() {
		return unbindDate;
	}

	public void setBindDate(String bindDate) {
		this.bindDate = bindDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setOwnerAccountId(String ownerAccountId) {
		this.ownerAccountId = ownerAccountId;
	}

	public void setPhysicalCardId(String physicalCardId) {
		this.physicalCardId = physicalCardId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUnbindDate(String unbindDate) {
		this.unbindDate = unbindDate;
	}
}
