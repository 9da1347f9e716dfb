/*
 * Implements java.net.CookieStore with an in-memory map of cookies grouped by host and keyed by
 * cookie name. The map is mirrored into a string Store and into Android's WebView CookieManager.
 * The constructor reloads every stored entry, while add and remove rewrite the whole serialized
 * map for the affected host after each change. Map access runs under synchronized(this), and the
 * URI-taking methods first pass the URI through normalizeUri, so every scheme, port and path of
 * one host shares an entry.
 */
package net.dalsalix.mc.http;

import android.webkit.CookieManager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.storage.Store;
import net.dalsalix.mc.storage.StorageProvider;
import net.dalsalix.mc.util.Log2;

public class PersistentCookieStore implements CookieStore {

    private static final String TAG = "b";

    // In-memory cookies per normalized URI, guarded by this instance.
    private final Map<URI, Map<String, HttpCookie>> cookiesByUri = new HashMap<>();

    // Persistent storage for cookies
    private final Store<String> storage;
    private final CookieManager webCookieManager;

    public PersistentCookieStore(StorageProvider storageProvider) {
        this.storage = storageProvider.cookieStore();

        // The null checks below skip web mirroring when no manager was obtained.
        this.webCookieManager = android.webkit.CookieManager.getInstance();

        // load persisted cookies
        for (String persistedUriString : this.storage.keys("")) {
            try {

                // A stored key that is not a valid URI is logged and skipped, and so is an entry
                // whose JSON fails to deserialize, so one bad entry does not stop the rest from
                // loading.
                URI persistedUri = new URI(persistedUriString);

                String serialized = this.storage.get("", persistedUriString);

                Map<String, HttpCookie> cookies;
                try {
                    cookies = deserializeCookies(serialized);
                } catch (Exception ex) {
                    Log2.error(TAG, "deserialize cookie failed", ex);
                    continue;
                }

                // add to in-memory map
                cookiesByUri.put(persistedUri, cookies);

                // add to web cookie manager
                for (HttpCookie cookie : cookies.values()) {
                    if (this.webCookieManager != null) {
                        // The cookie's domain serves both as the target URL and in the Domain
                        // attribute: name s, value 1 and domain h give s=1; Domain=h, set for h.
                        String nvpair = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain();
                        this.webCookieManager.setCookie(cookie.getDomain(), nvpair);
                    }
                }


            } catch (URISyntaxException e) {
                Log2.error(TAG, "parsing uri failed", e);
            }
        }
    }

    /**
     * add calls this while holding the lock. It rewrites the whole map for this host, then mirrors
     * only the single cookie into the web manager.
     */
    private void persist(URI uri, HttpCookie cookie) {
        // persist
        synchronized (this) {
            this.storage.put("", uri.toString(), serializeCookies(this.cookiesByUri.get(uri)));
        }

        // add to web cookie manager
        if (this.webCookieManager != null) {
            String nvpair = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain();
            this.webCookieManager.setCookie(cookie.getDomain(), nvpair);
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {

        // make uri unique
        uri = normalizeUri(uri);

        // add to in-memory map
        synchronized (this) {
            // The host map is created before the expiry check, so an already expired cookie still
            // leaves an entry for the host, which remove then persists.
            if (!cookiesByUri.containsKey(uri)) {
                cookiesByUri.put(uri, new HashMap<>());
            }
            // An expired cookie acts as a deletion: the stored cookie with the same name is
            // removed and nothing is added.
            if (cookie.hasExpired()) {
                remove(uri, cookie);
                return;
            }
            // Keying by name means a newer cookie replaces an older one with the same name for
            // this host.
            cookiesByUri.get(uri).put(cookie.getName(), cookie);

            // persist
            this.persist(uri, cookie);
        }
    }

    /**
     * Captures the generic Map<String, HttpCookie> type so Gson can restore the map's value type.
     */
    private static final Type CookieMapType = new TypeToken<Map<String, HttpCookie>>() {}.getType();

    private String serializeCookies(Map<String, HttpCookie> cookies) {
        return JsonSerialization.toJson2(cookies);
    }

    private URI normalizeUri(URI uri) {
        try {
            // The host is passed as the authority, so the port, path and original scheme are
            // dropped: scheme https, host h, port 8443 and path /a/b reduce to scheme http and
            // host h. If building the URI fails, the URI is used unchanged.
            return new URI("http", uri.getHost(), null, null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    private Map<String, HttpCookie> deserializeCookies(String body) {
        return JsonSerialization.gson().fromJson(body, CookieMapType);
    }

    @Override
    public List<HttpCookie> get(URI uri) {

        Map<String, HttpCookie> uriCookies;
        uri = normalizeUri(uri);

        List<HttpCookie> result = new ArrayList<>();

        synchronized (this) {
            uriCookies = cookiesByUri.get(uri);
            if (uriCookies != null) {
                for (HttpCookie cookie : uriCookies.values()) {
                    // Expired cookies are filtered on every read here; getCookies below returns
                    // them unfiltered.
                    if (!cookie.hasExpired()) {
                        result.add(cookie);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        synchronized (this) {
            for (Map<String, HttpCookie> cookieList : cookiesByUri.values()) {
                result.addAll(cookieList.values());
            }
        }
        return result;
    }

    @Override
    public List<URI> getURIs() {
        synchronized (this) {
            return new ArrayList<>(cookiesByUri.keySet());
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        uri = normalizeUri(uri);

        synchronized (this) {
            if (!cookiesByUri.containsKey(uri)) {
                return false;
            }
            Map<String, HttpCookie> group = cookiesByUri.get(uri);
            if (group == null) {
                return false;
            }
            // Removal matches on the cookie name alone, and the remaining map is then
            // re-serialized to storage.
            group.remove(cookie.getName());

            // persist
            this.storage.put("", uri.toString(), serializeCookies(this.cookiesByUri.get(uri)));

            return true;
        }
    }

    @Override
    public boolean removeAll() {
        synchronized (this) {
            // Clears storage, memory and the web manager under the lock, and always reports true.
            storage.clear("");
            cookiesByUri.clear();

            if (webCookieManager != null) {
                webCookieManager.removeAllCookie();
            }
            return true;
        }
    }
}
