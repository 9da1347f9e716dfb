/*
 * Describes the environment handed to a web-based UI: platform and OS version, API and UI base
 * URLs, tenant, build and version data, package and app name, and licence text. All fields are
 * public and mutable, so they can be read directly or changed after construction. The constructor
 * argument order differs from the declaration order: platform and osVersion come first, and
 * apiBaseUrl comes before tenantId and uiBaseUrl.
 */
package net.dalsalix.mc.model;

public class WebAppEnvironment {

    public String apiBaseUrl;
    public String buildString;
    public String uiBaseUrl;
    public String osVersion;
    public String platform;
    public String tenantId;
    public String version;
    /**
     * The only numeric field; it is an int, so it is 0 rather than null when no version code is
     * known.
     */
    public int versionCode;
    public String packageName;
    public String appName;
    public String openSourceLicenceText;

    public WebAppEnvironment(String platform, String osVersion, String apiBaseUrl, String tenantId, String uiBaseUrl, String buildString, String version, int versionCode, String packageName, String appName, String openSourceLicenceText) {
        this.platform = platform;
        this.osVersion = osVersion;
        this.apiBaseUrl = apiBaseUrl;
        this.tenantId = tenantId;
        this.uiBaseUrl = uiBaseUrl;
        this.buildString = buildString;
        this.version = version;
        this.versionCode = versionCode;
        this.packageName = packageName;
        this.appName = appName;
        this.openSourceLicenceText = openSourceLicenceText;
    }
}
