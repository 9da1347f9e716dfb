/*
 * Builds the string URLs for the server's REST endpoints. Each URL starts from a base address
 * chosen from the settings' test mode, and that choice is made again whenever the settings report
 * a "test_mode" change, so URLs built afterwards point at the other host. Each public method asks
 * baseUrlFactory for a builder over the current base, chains path segments and query parameters
 * onto it, and returns its string form. Every URL except apiRootUrl goes through versionedApiRoot,
 * so it carries the token as the "t" query parameter when a token was given.
 */
package net.dalsalix.mc.http;

import android.util.Base64;

import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Function;

public class ApiUrls
{
    private final String version = "2";
    private final SettingsStore settings;
    private final String productionBaseUrl;
    private final String testBaseUrl;
    /**
     * Read each time a URL is built; updateBaseUrl replaces it when test mode changes.
     */
    private String currentBaseUrl;
    private final String token;
    /**
     * Called once per URL with the current base. The helpers append to whatever it returns, so it
     * needs to return a fresh builder for each call.
     */
    private Function<String, UrlBuilder, RuntimeException> baseUrlFactory;

    public ApiUrls(SettingsStore settings,
        String legacyCoreUrl,
        String legacyTestUrl,
        String token,
        Function<String, UrlBuilder, RuntimeException> baseUrlFactory)
    {
        this.settings = settings;
        productionBaseUrl = legacyCoreUrl;
        this.testBaseUrl = legacyTestUrl;
        this.token = token;

        // Only a change to the "test_mode" key selects the base URL again; changes to any other
        // key are ignored.
        settings.observeChanges().addObserver(new Callback<String, RuntimeException>()
        {
            @Override
            public void invoke(String key)
            {
                if("test_mode".equals(key)) {
                    updateBaseUrl();
                }
            }
        });

        this.baseUrlFactory = baseUrlFactory;
        // Sets the initial base. Without this call, currentBaseUrl would stay null until the first
        // test_mode change.
        updateBaseUrl();
    }

    private UrlBuilder apiRoot(boolean includeToken)
    {
        // Adds the segments api and v1 under the base, so every endpoint below lives under
        // base/api/v1.
        return baseUrl(includeToken).
            appendPath("api").
            appendPath("v1");
    }

    private UrlBuilder baseUrl(boolean includeToken)
    {
        UrlBuilder fullUrlBuilder = baseUrlFactory.invoke(currentBaseUrl);

        // A null token means no t parameter is added, even when includeToken is true.
        if (includeToken && token != null)
        {
            fullUrlBuilder.appendQuery("t", token);
        }

        return fullUrlBuilder;
    }

    private void updateBaseUrl()
    {
        currentBaseUrl = settings.isTestMode()
          ? testBaseUrl
          : productionBaseUrl;
    }


    private UrlBuilder versionedApiRoot()
    {
        return apiRoot(true);
    }

    private UrlBuilder userPath(String userIdent)
    {
        UrlBuilder mobileUrl = versionedApiRoot();

        mobileUrl.appendPath("Users");
        mobileUrl.appendPath(userIdent);

        return mobileUrl;
    }

    private UrlBuilder ownersPath()
    {
        return versionedApiRoot().
            appendPath("Owners");
    }

    private UrlBuilder mobilesPath(String mobileIdent)
    {
        UrlBuilder mobileUrl = versionedApiRoot();

        mobileUrl.appendPath("Mobiles");
        mobileUrl.appendPath(mobileIdent);

        return mobileUrl;
    }

    private UrlBuilder directLockSyncPath()
    {
        return versionedApiRoot().
            appendPath("Direct").
            appendPath("LockSync");
    }

    private UrlBuilder userMobilesPath(String mobileIdent)
    {
        // The parameter is used as the user segment as it stands, giving
        // Users/<mobileIdent>/Mobiles.
        return userPath(mobileIdent).
            appendPath("Mobiles");

    }

    private UrlBuilder lockPath(String mobileIdent, String lockId)
    {
        // Lock ids arrive as Base64 and are re-encoded URL-safe before they become a segment,
        // giving Mobiles/<mobileIdent>/Locks/<encoded id>.
        String encodedLockId = encodeLockId(lockId);

        return mobilesPath(mobileIdent).
            appendPath("Locks").
            appendPath(encodedLockId);
    }

    private static String encodeBase64(byte[] byteBuffer) {
        return Base64.encodeToString(byteBuffer, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Decodes standard Base64 and re-encodes the same bytes in the URL-safe alphabet without line
     * breaks. For example, "+/8=" decodes to bytes 0xFB 0xFF and comes back as "-_8=". Input that
     * is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private static String encodeLockId(String lockId) {
        byte[] asBytes = Base64.decode(lockId, Base64.DEFAULT /* don't remove!*/);
        return encodeBase64(asBytes);
    }

    private UrlBuilder boundCardPath(String ownerIdent, String cardUid) {
        return ownerPath(ownerIdent).
            appendPath("BoundCards").
            appendPath(cardUid);
    }

    private UrlBuilder ownerPath(String ownerIdent) {
        return ownersPath().appendPath(ownerIdent);
    }

    private UrlBuilder physicalLocksPath(String ownerIdent) {
        return ownerPath(ownerIdent)
            .appendPath("PhysicalLocks");
    }


    public String apiRootUrl()
    {
        return apiRoot(false).toString();
    }

    public String mobileUrl(String mobileIdent)
    {
        return userMobilesPath(mobileIdent).
            toString();
    }

    public String keysRequestUrl(String mobileIdent, int maxProtocolVersion)
    {
        // Yields Mobiles/<mobileIdent>/Keys/$/Request with the protocol version as a decimal query
        // value, e.g. 3 gives maxProtocolVersion=3.
        return mobilesPath(mobileIdent).
            appendPath("Keys").
            appendPath("$").
            appendPath("Request").
            appendQuery("maxProtocolVersion", Integer.toString(maxProtocolVersion)).
            toString();
    }

    public String mobileResourceUrl(String mobileIdent, String identification)
    {
        return userMobilesPath(mobileIdent).
            appendPath(identification).
            toString();
    }

    public String rclUrl(String mobileIdent, String tlcpLockId, Long lastRcl)
    {
        UrlBuilder urlBuilder = lockPath(mobileIdent, tlcpLockId).
            appendPath("Rcl");

        // When lastRcl is null the request goes out without the lastRcl parameter.
        if (lastRcl != null)
        {
            urlBuilder.appendQuery("lastRcl", lastRcl.toString());
        }

        return urlBuilder.toString();
    }

    public String notificationCompletedUrl(
        String mobileIdent,
        String notificationIdent,
        boolean completed)
    {
        // The notification id goes through appendEncodedPath, unlike the mobile id, which goes
        // through appendPath.
        return mobilesPath(mobileIdent).
            appendPath("Notifications").
            appendEncodedPath(notificationIdent).
            appendQuery("completed", Boolean.toString(completed)).
            toString();
    }

    public String bindUrl(
        String ownerIdent, String tlcpLockId, boolean authorizeMobile, boolean force)
    {
        // Builds Owners/<owner>/PhysicalLocks/$/Bind and adds the re-encoded lock id as a segment
        // only when tlcpLockId is non-null.
        UrlBuilder url = physicalLocksPath(ownerIdent)
          .appendPath("$")
          .appendPath("Bind");

        if (tlcpLockId != null) {
            String encodedLockId = encodeLockId(tlcpLockId);
            url = url.appendPath(encodedLockId);
        }

        // authorizeMobile is sent under the name authorizeOwner. The literal strings "true" and
        // "false" are used, and pv=2 is always appended last.
        url.appendQuery("authorizeOwner", authorizeMobile ? "true" : "false");
        url.appendQuery("force", force ? "true" : "false");
        url.appendQuery("pv", "2");

        return url.toString();
    }

    public String boundCardBindUrl(String ownerIdent, byte[] cardUid) {
        // The card UID bytes become a URL-safe Base64 segment, giving
        // Owners/<owner>/BoundCards/$/Bind/<uid> with pv=2.
        String encodedCardUid = ApiUrls.encodeBase64(cardUid);
        return ownerPath(ownerIdent).
            appendPath("BoundCards").
            appendPath("$").
            appendPath("Bind").
            appendPath(encodedCardUid).appendQuery("pv", "2").
            toString();
    }

    public String userInfoUrl(boolean addOwners)
    {
        UrlBuilder builder = versionedApiRoot().
            appendPath("Auth").
            appendPath("Auth").
            appendPath("UserInfo");

        // includeOwner=true is added only when addOwners is set; otherwise only the token
        // parameter remains.
        if (addOwners)
        {
            builder.appendQuery("includeOwner", "true");
        }

        return builder.toString();
    }

    public String cardsSynchronizeUrl(byte[] cardUid) {
        String encodedCardUid = ApiUrls.encodeBase64(cardUid);
        // The encoded UID sits between two Cards segments, giving Cards/<uid>/Cards/$/Synchronize
        // with pv=2.
        return versionedApiRoot().
            appendPath("Cards").
            appendPath(encodedCardUid).
            appendPath("Cards").
            appendPath("$").
            appendPath("Synchronize").appendQuery("pv", "2").toString();
    }

    public String configUrl()
    {
        return versionedApiRoot().
            appendPath("Config").
            toString();
    }

    public String notificationsUrl(String mobileIdent)
    {
        return mobilesPath(mobileIdent).
            appendPath("Notifications").
            toString();
    }

    public String keyUrl(String mobileIdent, String keyEndPoint)
    {
        // keyEndPoint is appended through appendEncodedPath rather than appendPath.
        return mobilesPath(mobileIdent).
            appendPath("Keys").
            appendEncodedPath(keyEndPoint).
            toString();
    }

    public String cardUidsUrl(String userId, byte[] cardUid)
    {
        String encodedCardUid = ApiUrls.encodeBase64(cardUid);
        return userPath(userId).
            appendPath("CardUids").
            appendPath(encodedCardUid).
            toString();
    }

    public String authConfigUrl()
    {
        return versionedApiRoot().
            appendPath("Auth").
            appendPath("Auth").
            appendPath("Config").
            toString();
    }

    public String grantsUrl(String ownerIdent)
    {
        return ownerPath(ownerIdent).
            appendPath("Grants").
            toString();
    }

    public String pushPackagesUrl(String mobileIdent, String tlcpLockId)
    {
        return lockPath(mobileIdent, tlcpLockId).
            appendPath("PushPackages").
            toString();
    }

    public String authenticateUrl()
    {
        return versionedApiRoot().
            appendPath("Auth").
            appendPath("Auth").
            appendPath("Authenticate2").
            toString();
    }

    public String synchronizeUrl(String cardUid)
    {
        UrlBuilder builder = directLockSyncPath().
            appendPath("Synchronize").appendQuery("pv", "2");
        // Unlike unbindUrl, the hint is appended as given, without Base64 re-encoding. A null
        // cardUid omits it.
        if(cardUid != null) {
            builder.appendQuery("hint", cardUid);
        }
        return builder.toString();
    }

    public String boundCardGrantsUrl(String ownerIdent, String cardUid)
    {
        // The card UID string is used as the segment directly, not Base64-encoded as in
        // boundCardBindUrl.
        return boundCardPath(ownerIdent, cardUid).
            appendPath("Grants").
            toString();
    }

    public String ttcpUrl()
    {
        return versionedApiRoot().
            appendPath("Direct").
            appendPath("Ttcp").
            toString();
    }

    public String unbindUrl(String cardUid)
    {
        UrlBuilder builder = directLockSyncPath().
            appendPath("Unbind").
            appendQuery("pv", "2");
        // The argument is treated as a Base64 lock id: it is re-encoded URL-safe and sent as the
        // lockId query parameter, or left out when null.
        if(cardUid != null) {
            builder.appendQuery("lockId", ApiUrls.encodeLockId(cardUid));
        }
        return builder.toString();
    }

    public String eraseUrl(String ownerIdent, String cardUid) {
        return boundCardPath(ownerIdent, cardUid)
            .appendPath("Erase")
            .toString();
    }

    public String firmwareUrl(String firmwareIdent)
    {
        return versionedApiRoot().
            appendPath("Firmwares").
            appendPath(firmwareIdent).
            toString();
    }

    public String deleteGrantUrl(String ownerIdent, String grantIdent)
    {
        return ownerPath(ownerIdent).
            appendPath("Grants").
            appendPath(grantIdent).
            appendPath("DeleteFromCard").
            toString();
    }

    public String userGrantsUrl(String mobileIdent, String grantIdent)
    {
        // Uses mobileIdent as the Users segment, giving
        // Users/<mobileIdent>/UserGrants/<grantIdent>.
        return userPath(mobileIdent).
            appendPath("UserGrants").
            appendPath(grantIdent).
            toString();
    }

    public String firmwarePackageUrl(String cardUid, String firmwareIdent) {
        // The lock id is re-encoded URL-safe and goes into the tlcpLockId query parameter, not
        // into the path.
        String encodedLockId = ApiUrls.encodeLockId(cardUid);
        return versionedApiRoot().
            appendPath("Firmwares").
            appendPath(firmwareIdent).
            appendPath("package").
            appendQuery("tlcpLockId", encodedLockId).
            toString();
    }
}
