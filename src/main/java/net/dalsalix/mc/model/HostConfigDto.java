/*
 * Carries a description of the running app build and the device it runs on as eight plain String
 * properties. Each property starts null and is set only through its setter, and the getters return
 * whatever was last set. No validation or conversion is done, so version codes are kept as text
 * rather than numbers.
 */
package net.dalsalix.mc.model;

public class HostConfigDto {
    private String appBuildString;
    private String appVersionCode;
    private String appVersionName;
    private String devBuild;
    private String devId;
    private String devName;
    private String devOs;
    private String devRelease;

    public String getAppBuildString() {
        return appBuildString;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getDevBuild() {
        return devBuild;
    }

    public String getDevId() {
        return devId;
    }

    public String getDevName() {
        return devName;
    }

    public String getDevOs() {
        return devOs;
    }

    public String getDevRelease() {
        return devRelease;
    }

    public void setAppBuildString(String appBuildString) {
        this.appBuildString = appBuildString;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setDevBuild(String devBuild) {
        this.devBuild = devBuild;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setDevOs(String devOs) {
        this.devOs = devOs;
    }

    public void setDevRelease(String devRelease) {
        this.devRelease = devRelease;
    }
}
