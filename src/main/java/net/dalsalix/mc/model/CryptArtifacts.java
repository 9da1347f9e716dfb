/*
 * Mutable bean gathering crypto material tied to one lock: a symmetric key, mobile and server byte
 * arrays, a revocation list with its serial number, a grant id and renewal timestamps. There is no
 * declared constructor, so the implicit no-argument one leaves every field null or 0 until its
 * setter runs. The getters and setters hand arrays over by reference, without copying.
 */
package net.dalsalix.mc.model;

import java.util.Date;

public class CryptArtifacts {

	private String id;
	private String lockId;
	/**
	 * Primitive long, so an unset value reads as 0, not null.
	 */
	private long  rclSerialNumber;
	/**
	 * These timestamps are raw strings, unlike now, which is a Date; compare them only after
	 * parsing.
	 */
	private String renewableFrom;
	private String createdAt;
	private String autorenewedAt;
	private String autorenewedBefore;
	/**
	 * The SymmetricKey object is held by reference too.
	 */
	private SymmetricKey key;
	/**
	 * Array of byte arrays; both the outer and the inner arrays are shared with whoever set them.
	 */
	private byte[][] mobileArtifacts;
	private byte[][] serverItems;
	private byte[] revocationList;
	private String grantId;
	private Date now;
	private String validBefore;

	public String getAutorenewedAt() {
		return autorenewedAt;
	}

	public String getAutorenewedBefore() {
		return autorenewedBefore;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getGrantId() {
		return grantId;
	}

	public String getId() {
		return id;
	}

	public SymmetricKey getKey() {
		return key;
	}

	public String getLockId() {
		return lockId;
	}

	public byte[][] getMobileArtifacts() {
		return mobileArtifacts;
	}

	public Date getNow() {
		return now;
	}

	public long getRclSerialNumber() {
		return rclSerialNumber;
	}

	public String getRenewableFrom() {
		return renewableFrom;
	}

	public byte[] getRevocationList() {
		return revocationList;
	}

	public byte[][] getServerItems() {
		return serverItems;
	}

	public String getValidBefore() {
		return validBefore;
	}

	public void setAutorenewedAt(String autorenewedAt) {
		this.autorenewedAt = autorenewedAt;
	}

	public void setAutorenewedBefore(String autorenewedBefore) {
		this.autorenewedBefore = autorenewedBefore;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setGrantId(String grantId) {
		this.grantId = grantId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(SymmetricKey key) {
		this.key = key;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public void setMobileArtifacts(byte[][] mobileArtifacts) {
		this.mobileArtifacts = mobileArtifacts;
	}

	public void setNow(Date now) {
		this.now = now;
	}

	public void setRclSerialNumber(long rclSerialNumber) {
		this.rclSerialNumber = rclSerialNumber;
	}

	public void setRenewableFrom(String renewableFrom) {
		this.renewableFrom = renewableFrom;
	}

	public void setRevocationList(byte[] revocationList) {
		this.revocationList = revocationList;
	}

	public void setServerItems(byte[][] serverItems) {
		this.serverItems = serverItems;
	}

	public void setValidBefore(String validBefore) {
		this.validBefore = validBefore;
	}
}
