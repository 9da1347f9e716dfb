/*
 * Serializable configuration record: a server time, client version thresholds, settings for two
 * sign-in providers, and premium preview data. The no-argument constructor leaves the fields at
 * their defaults (null, or 0 for the ints), so real values come from the full constructor.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class Config implements Serializable {

  private Date now;
  /**
   * Plain ints, so a missing value reads as 0 rather than null.
   */
  private int oldestSupportedClientVersion;
  private int warnClientsBeforeVersion;
	private GoogleAuthConfig googleAuthConfig;
	private Auth0Config auth0Config;
	private PremiumPreviewConfig premiumPreview;

	public Config() {
  }

  /**
   * The integer thresholds are taken as given; nothing here checks that
   * oldestSupportedClientVersion is below warnClientsBeforeVersion.
   */
  public Config(Date now, int oldestSupportedClientVersion, int warnClientsBeforeVersion, GoogleAuthConfig googleAuthConfig, Auth0Config auth0Config, PremiumPreviewConfig premiumPreview) {
    this.now = now;
    this.oldestSupportedClientVersion = oldestSupportedClientVersion;
    this.warnClientsBeforeVersion = warnClientsBeforeVersion;
  	this.googleAuthConfig = googleAuthConfig;
		this.auth0Config = auth0Config;
		this.premiumPreview = premiumPreview;
	}

	public Auth0Config getAuth0Config() {
		return auth0Config;
	}

	public GoogleAuthConfig getGoogleAuthConfig() {
		return googleAuthConfig;
	}


	public Date getNow() {
    return now;
  }

  public int getOldestSupportedClientVersion() {
    return oldestSupportedClientVersion;
  }

  public int getWarnClientsBeforeVersion() {
    return warnClientsBeforeVersion;
  }

	/**
	 * Private static nested type: its instances need no Config, and code outside Config cannot
	 * name the type.
	 */
	private static class PremiumPreviewConfig {
		private int basicAccountNumberOfLogEntries;
		private Date freeBefore;

		public PremiumPreviewConfig() {}

		public PremiumPreviewConfig(int basicAccountNumberOfLogEntries, Date freeBefore) {
			this.basicAccountNumberOfLogEntries = basicAccountNumberOfLogEntries;
			this.freeBefore = freeBefore;
		}

		public int getBasicAccountNumberOfLogEntries() {
			return basicAccountNumberOfLogEntries;
		}

		public Date getFreeBefore() {
			return freeBefore;
		}
	}
}
