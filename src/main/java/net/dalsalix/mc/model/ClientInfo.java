package net.dalsalix.mc.model;

/**
 * Describes the client; sent as JSON in a header of every request.
 */
public class ClientInfo {
    private final String app;
    private final String appVersion;
    private final String deviceModel;
    private final int androidSdkVersion;
    private final String androidAppVersion;

    public ClientInfo(String app, String appVersion, String deviceModel, int androidSdkVersion, String androidAppVersion) {
        this.app = app;
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
        this.androidSdkVersion = androidSdkVersion;
        this.androidAppVersion = androidAppVersion;
    }
}
