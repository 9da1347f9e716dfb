/*
 * Pairs firmware metadata with the firmware bytes as one serializable package. FirmwareInfo is a
 * static nested class that describes a release: its type, version code and name, compatibility
 * floor, build, release data and manufacturer. FirmwareContent is an inner class that holds the
 * image, a file descriptor and a chunk size. Both are plain beans filled through setters. The
 * package itself can be built empty and filled later, or built with both parts at once.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class FirmwarePackage implements Serializable{
  private FirmwareInfo info;
  private FirmwareContent content;

  /**
   * Leaves info and content null until they are set.
   */
  public FirmwarePackage() {
  }

  public FirmwarePackage(FirmwareInfo info, FirmwareContent content) {
    this.info = info;
    this.content = content;
  }

  public FirmwareContent getContent() {
    return content;
  }

  public FirmwareInfo getInfo() {
    return info;
  }

  public void setContent(FirmwareContent content) {
    this.content = content;
  }

  public void setInfo(FirmwareInfo info) {
    this.info = info;
  }

	/**
	 * Non-static inner class: each instance holds a hidden reference to an enclosing
	 * FirmwarePackage and is created as pkg.new FirmwareContent(). Serializing an instance also
	 * writes that enclosing package.
	 */
	public class FirmwareContent implements Serializable {
    private String firmwareInfoId;
    /**
     * Primitive int, 0 until set; nothing here checks it against the length of firmwareData.
     */
    private int chunkSize;
    /**
     * The raw image and descriptor arrays are stored and returned by reference.
     */
    private byte[] firmwareData;
    private byte[] fileDescriptor;

    public int getChunkSize() {
      return chunkSize;
    }

    public byte[] getFileDescriptor() {
      return fileDescriptor;
    }

    public byte[] getFirmwareData() {
      return firmwareData;
    }

    public String getFirmwareInfoId() {
      return firmwareInfoId;
    }

    public void setChunkSize(int chunkSize) {
      this.chunkSize = chunkSize;
    }

    public void setFileDescriptor(byte[] fileDescriptor) {
      this.fileDescriptor = fileDescriptor;
    }

    public void setFirmwareData(byte[] firmwareData) {
      this.firmwareData = firmwareData;
    }

    public void setFirmwareInfoId(String firmwareInfoId) {
      this.firmwareInfoId = firmwareInfoId;
    }
  }

	public static class FirmwareInfo implements Serializable {
    /**
     * Primitive ints default to 0 when unset, while releaseLevel and manufacturerId are Integers
     * and stay null, so callers can tell a missing level or manufacturer from zero.
     */
    private int compatibleFromVersion;
    private String buildString;
    private String fwType;
    private Date releaseDate;
    private String releaseNotes;
    private Integer releaseLevel;
    private String versionName;
    private int versionCode;
    private Integer manufacturerId;

    public String getBuildString() {
      return buildString;
    }

    public int getCompatibleFromVersion() {
      return compatibleFromVersion;
    }

    public String getFwType() {
      return fwType;
    }

    public Integer getManufacturerId() {
      return manufacturerId;
    }

    public Date getReleaseDate() {
      return releaseDate;
    }

    public Integer getReleaseLevel() {
      return releaseLevel;
    }

    public String getReleaseNotes() {
      return releaseNotes;
    }

    public int getVersionCode() {
      return versionCode;
    }

    public String getVersionName() {
      return versionName;
    }

    public void setBuildString(String buildString) {
      this.buildString = buildString;
    }

    public void setCompatibleFromVersion(int compatibleFromVersion) {
      this.compatibleFromVersion = compatibleFromVersion;
    }

    public void setFwType(String fwType) {
      this.fwType = fwType;
    }

    public void setManufacturerId(Integer manufacturerId) {
      this.manufacturerId = manufacturerId;
    }

    public void setReleaseDate(Date releaseDate) {
      this.releaseDate = releaseDate;
    }

    public void setReleaseLevel(Integer releaseLevel) {
      this.releaseLevel = releaseLevel;
    }

    public void setReleaseNotes(String releaseNotes) {
      this.releaseNotes = releaseNotes;
    }

    public void setVersionCode(int versionCode) {
      this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
      this.versionName = versionName;
    }
  }

}
