/*
 * Stands in for the vendor's backend service, which can't be had here: the REST API under
 * {base}/api/v1/ and the relay WebSocket endpoints (see RelayServer), on one local port.
 * It also stands in for the password sign-in service the config names (auth0Config): under
 * {base}auth0/ the token (password and refresh_token grants), userinfo, tokeninfo and revoke calls;
 * its id token for an email is "auth0:<email>", which Authenticate2 with ipId "com.auth0" accepts.
 * It keeps a small in-memory state (users, owners, mobiles, locks, cards, grants, keys,
 * notifications, firmware) and answers every call from that state and the request. Tests seed the
 * state through the public methods below.
 * Start: java -cp <classes and deps> net.dalsalix.stub.backend.BackendStandIn [port [ipId token userName]]
 */
package net.dalsalix.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BackendStandIn {

    public static final int DEFAULT_PORT = 18080;

    /** Fills the key material (key, mobileArtifacts, serverItems) of a key being issued. */
    public interface KeyIssuer {
        void issue(JsonObject key, JsonObject grant, JsonObject lock, JsonObject mobile);
    }

    /** An error answer: HTTP status plus the error body's code and message. */
    public static class Failure extends RuntimeException {
        final int status;
        final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final Gson GSON = new Gson();
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket");

    private final int requestedPort;
    private final String tenantId;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private ExecutorService pool;
    private HttpServer http;
    private RelayServer relay;
    private ServerSocket door;

    // State. Fields whose names start with "_" are the stand-in's own links and never leave it.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> owners = new LinkedHashMap<>();
    private final Map<String, JsonObject> mobiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> locks = new LinkedHashMap<>();
    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private final Map<String, JsonObject> grants = new LinkedHashMap<>();
    private final Map<String, JsonObject> keys = new LinkedHashMap<>();
    private final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    private final Map<String, JsonObject> firmwareInfos = new HashMap<>();
    private final Map<String, JsonObject> firmwareContents = new HashMap<>();
    private final Map<String, String> identityProviderScopes = new LinkedHashMap<>();
    private final Map<String, Boolean> completedNotifications = new LinkedHashMap<>();
    private final List<JsonObject> ttcpPackages = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int nextId = 1;
    private long keyLifetimeMillis = 24L * 3600 * 1000;
    private final Map<String, KeyIssuer> keyIssuers = new HashMap<>();

    public BackendStandIn() {
        this(DEFAULT_PORT, "dalsalix");
    }

    /** port 0 picks a free port (see getPort). */
    public BackendStandIn(int port, String tenantId) {
        this.requestedPort = port;
        this.tenantId = tenantId;
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, "dalsalix");
        if (args.length > 3) {
            backend.addOwner(backend.addUser(args[1], args[2], args[3]), args[3]);
        }
        backend.start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + backend.getPort() + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle

    public synchronized BackendStandIn start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        relay = new RelayServer(this, new InetSocketAddress(loopback, 0), pool);
        relay.startAndWait();
        door = new ServerSocket(requestedPort, 50, loopback);
        pool.execute(this::acceptLoop);
        return this;
    }

    public synchronized void stop() {
        try {
            door.close();
        } catch (IOException ignored) {
        }
        for (Socket s : openSockets) {
            closeQuietly(s);
        }
        http.stop(0);
        relay.shutdown();
        pool.shutdownNow();
    }

    public int getPort() {
        return door.getLocalPort();
    }

    /** The base URI the app's settings point at, with the trailing slash. */
    public String getBaseUri() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // One port serves both: each connection goes to the REST server or, when its first request
    // asks for a WebSocket upgrade, to the relay server.
    private void acceptLoop() {
        while (!door.isClosed()) {
            try {
                Socket client = door.accept();
                pool.execute(() -> splice(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void splice(Socket client) {
        Socket back = null;
        openSockets.add(client);
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, matched = 0;
            while (matched < 4 && (b = in.read()) != -1 && head.size() < 65536) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            boolean upgrade = UPGRADE.matcher(head.toString("ISO-8859-1")).find();
            back = new Socket(InetAddress.getLoopbackAddress(), upgrade ? relay.getPort() : http.getAddress().getPort());
            openSockets.add(back);
            back.getOutputStream().write(head.toByteArray());
            Socket from = back;
            pool.execute(() -> pipe(from, client));
            pipe(in, back, client);
        } catch (IOException e) {
            closeQuietly(client);
            if (back != null) closeQuietly(back);
        }
    }

    private void pipe(Socket from, Socket to) {
        try {
            pipe(from.getInputStream(), to, from);
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void pipe(InputStream in, Socket to, Socket from) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        closeQuietly(to);
        closeQuietly(from);
    }

    private void closeQuietly(Socket s) {
        openSockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Seeding and inspection (tests and main)

    /** A user who signs in at identity provider ipId with authToken; returns the user id. */
    public synchronized String addUser(String ipId, String authToken, String userName) {
        JsonObject user = new JsonObject();
        user.addProperty("id", newId("u"));
        user.addProperty("ipId", ipId);
        user.addProperty("ipUserName", userName);
        users.put(id(user), user);
        identities.put(ipId + "\n" + authToken, id(user));
        return id(user);
    }

    /** A user who signs in with email and password at the password sign-in service; returns the user id. */
    public synchronized String addPasswordUser(String email, String password) {
        passwords.put(email, password);
        return addUser("com.auth0", "auth0:" + email, email);
    }

    /** An owner account with the user as its owner; returns the owner id. */
    public synchronized String addOwner(String userId, String name) {
        JsonObject owner = new JsonObject();
        owner.addProperty("id", newId("o"));
        owner.addProperty("name", name);
        owner.addProperty("_userId", userId);
        owners.put(id(owner), owner);
        return id(owner);
    }

    /** A lock of the owner; physicalLockId is standard Base64. Returns the lock id. */
    public synchronized String addLock(String ownerId, String physicalLockId, String lockTypeId, String modelName, Integer manufacturerId) {
        JsonObject type = new JsonObject();
        type.addProperty("id", lockTypeId);
        type.addProperty("modelName", modelName);
        type.addProperty("manufacturerId", manufacturerId);
        JsonObject lock = new JsonObject();
        lock.addProperty("id", newId("l"));
        lock.addProperty("physicalLockId", physicalLockId);
        lock.add("lockType", type);
        lock.addProperty("_ownerId", ownerId);
        lock.addProperty("_rclSerialNo", 0L);
        lock.add("_push", new JsonArray());
        locks.put(id(lock), lock);
        return id(lock);
    }

    /** Holds the lock (a new record, or the one with its physical id) as the owner's; returns its id. */
    public synchronized String bindLock(String ownerId, String physicalLockId, Integer manufacturerId) {
        JsonObject lock = lockByPhysicalId(physicalLockId);
        if (lock == null) return addLock(ownerId, physicalLockId, "t1", "Stand-in lock", manufacturerId);
        lock.addProperty("_ownerId", ownerId);
        return id(lock);
    }

    /** The lock is no longer any owner's: its record and the grants on it go. */
    public synchronized void unbindLock(String physicalLockId) {
        JsonObject lock = lockByPhysicalId(physicalLockId);
        if (lock == null) return;
        locks.remove(id(lock));
        grants.values().removeIf(g -> id(lock).equals(str(g, "boundLockId")));
    }

    /** The id of the owner's lock with this physical id, or null when the owner holds no such lock. */
    public synchronized String ownersLock(String ownerId, String physicalLockId) {
        JsonObject lock = lockByPhysicalId(physicalLockId);
        return lock != null && ownerId.equals(str(lock, "_ownerId")) ? id(lock) : null;
    }

    public synchronized void setRevocationList(String lockId, long serialNo, byte[] rcl) {
        locks.get(lockId).addProperty("_rclSerialNo", serialNo);
        locks.get(lockId).addProperty("_rcl", b64(rcl));
    }

    public synchronized void addPushRecord(String lockId, byte[] record) {
        locks.get(lockId).getAsJsonArray("_push").add(b64(record));
    }

    /** A grant of the owner's lock to the user (for mobile keys); validBefore may be null. */
    public synchronized String addGrant(String ownerId, String lockId, String userId, Instant validBefore) {
        JsonObject grant = new JsonObject();
        grant.addProperty("id", newId("g"));
        grant.addProperty("boundLockId", lockId);
        grant.addProperty("validFrom", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        if (validBefore != null) grant.addProperty("validBefore", validBefore.toString());
        grant.addProperty("state", "Active");
        grant.addProperty("_ownerId", ownerId);
        grant.addProperty("_userId", userId);
        grants.put(id(grant), grant);
        return id(grant);
    }

    /** A card bound to the owner; returns the bound card id. */
    public synchronized String addCard(String ownerId, byte[] uid, String title) {
        JsonObject card = new JsonObject();
        card.addProperty("id", newId("c"));
        card.addProperty("uid", urlB64(uid));
        card.addProperty("physicalCardId", urlB64(uid));
        card.addProperty("ownerAccountId", ownerId);
        card.addProperty("bindDate", now());
        card.addProperty("title", title);
        cards.put(id(card), card);
        return id(card);
    }

    /** A grant of the owner's lock to the owner's bound card; returns the grant id. */
    public synchronized String addCardGrant(String ownerId, String cardId, String lockId) {
        String id = addGrant(ownerId, lockId, null, null);
        grants.get(id).addProperty("boundCardId", cardId);
        return id;
    }

    /** Binds the card to the user's owner account, unbinding it from any earlier owner; returns the bound card id. */
    public synchronized String bindCard(String userId, String ownerId, byte[] uid) {
        owner(userId, ownerId);
        for (JsonObject c : cards.values()) {
            if (urlB64(uid).equals(str(c, "uid")) && !c.get("ownerAccountId").isJsonNull()) {
                c.add("ownerAccountId", JsonNull.INSTANCE);
                c.addProperty("unbindDate", now());
            }
        }
        return addCard(ownerId, uid, null);
    }

    /** The card record with this id, or null. */
    public synchronized JsonObject card(String cardId) {
        return cards.containsKey(cardId) ? pub(cards.get(cardId)) : null;
    }

    /** The ids of the grants bound to the card. */
    public synchronized List<String> cardGrantIds(String cardId) {
        List<String> result = new ArrayList<>();
        for (JsonObject g : grants.values()) {
            if (cardId.equals(str(g, "boundCardId"))) result.add(id(g));
        }
        return result;
    }

    /** A notification for the mobile; type is a Notification.NotificationType name. */
    public synchronized String addNotification(String mobileId, String type, String lockId, String mobileKeyId, Map<String, Object> props) {
        JsonObject n = new JsonObject();
        n.addProperty("id", newId("n"));
        n.addProperty("notificationType", type);
        n.addProperty("lockId", lockId);
        n.addProperty("mobileKeyId", mobileKeyId);
        n.add("props", GSON.toJsonTree(props));
        n.addProperty("_mobileId", mobileId);
        notifications.put(id(n), n);
        return id(n);
    }

    public synchronized void addFirmware(String firmwareId, JsonObject info, JsonObject content) {
        firmwareInfos.put(firmwareId, info);
        firmwareContents.put(firmwareId, content);
    }

    public synchronized void setIdentityProviderScope(String ipId, String scope) {
        identityProviderScopes.put(ipId, scope);
    }

    /** Sets the issuer of the keys of the lock with this physical lock id, replacing its older one. */
    public synchronized void setKeyIssuer(String physicalLockId, KeyIssuer keyIssuer) {
        keyIssuers.put(physicalLockId, keyIssuer);
    }

    public synchronized void setKeyLifetimeMillis(long millis) {
        this.keyLifetimeMillis = millis;
    }

    /** Registers the device logic of the relay endpoints whose path (after api/v1/) matches. */
    public void onRelay(String pathPattern, RelayServer.RelayHandler handler) {
        relay.handlers.put(pathPattern, handler);
    }

    /** Ends every session, so the next authenticated call gets 401. */
    public void expireSessions() {
        sessions.clear();
    }

    public synchronized List<JsonObject> mobilesOf(String userId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject m : mobiles.values()) {
            if (userId.equals(str(m, "_userId"))) result.add(pub(m));
        }
        return result;
    }

    public synchronized Map<String, Boolean> completedNotifications() {
        return new LinkedHashMap<>(completedNotifications);
    }

    public synchronized List<JsonObject> ttcpPackages() {
        return new ArrayList<>(ttcpPackages);
    }

    /** The user of a session cookie value, or null. */
    String userOfCookie(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String[] nv = part.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals("session")) {
                return sessions.get(nv[1].replace("\"", ""));
            }
        }
        return null;
    }

    synchronized JsonObject lockByPhysicalId(String physicalLockId) {
        for (JsonObject l : locks.values()) {
            if (physicalLockId.equals(str(l, "physicalLockId"))) return l;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // REST

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out = null;
        try {
            Request r = new Request(ex);
            JsonElement result;
            synchronized (this) {
                result = route(r, ex);
            }
            if (result == null) {
                status = 204;
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            out = ex.getRequestURI().getPath().startsWith("/auth0/") ? auth0ErrorBody(f.code, f.getMessage()) : errorBody(f.code, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = errorBody("ServerError", String.valueOf(e));
        }
        if (out != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    static byte[] errorBody(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("ErrorCode", code);
        e.addProperty("ErrorMessage", message);
        e.add("ErrorDetails", JsonNull.INSTANCE);
        return GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] auth0ErrorBody(String error, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("error", error);
        e.addProperty("error_description", description);
        return GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
    }

    private JsonElement route(Request r, HttpExchange ex) {
        if (r.path.startsWith("auth0/")) return auth0(r, ex.getRequestHeaders().getFirst("Authorization"));
        if (!r.path.startsWith("api/v1/")) throw new Failure(404, "NotFound", "no such path: " + r.path);
        // The app sends its tenant as query "t"; another tenant is unknown here.
        if (r.query.containsKey("t") && !tenantId.equals(r.query.get("t"))) throw new Failure(404, "Tenant.NotFound", "unknown tenant");

        if (r.is("GET", "Config")) return config();
        if (r.is("GET", "Auth/Auth/Config")) return authConfig();
        if (r.is("POST", "Auth/Auth/Authenticate2")) return authenticate(r.json().getAsJsonObject(), ex);

        String userId = userOfCookie(r.cookie);
        if (userId == null) throw new Failure(401, "Auth.NotAuthenticated", "no valid session");

        if (r.is("GET", "Auth/Auth/UserInfo")) return userInfo(userId, "true".equals(r.query.get("includeOwner")));
        if (r.is("PUT", "Users/*/Mobiles")) return registerMobile(self(userId, r.v(0)), r.json().getAsJsonObject());
        if (r.is("PUT", "Users/*/Mobiles/*")) return updateMobile(mobile(self(userId, r.v(0)), r.v(1)), r.json().getAsJsonObject());
        if (r.is("DELETE", "Users/*/Mobiles/*")) return deleteMobile(mobile(self(userId, r.v(0)), r.v(1)));
        if (r.is("POST", "Mobiles/*/Keys/$/Request")) return requestKey(mobile(userId, r.v(0)), r.json().getAsJsonObject());
        if (r.is("GET", "Mobiles/*/Keys/**")) return pub(found(ownedBy(keys.get(r.v(1)), "_mobileId", mobile(userId, r.v(0))), "Key"));
        if (r.is("GET", "Mobiles/*/Locks/*/Rcl")) return revocationList(mobile(userId, r.v(0)), lock(r.v(1)), r.query.get("lastRcl"));
        if (r.is("GET", "Mobiles/*/Locks/*/PushPackages")) return pushPackages(mobile(userId, r.v(0)), lock(r.v(1)));
        if (r.is("GET", "Users/*/UserGrants/*")) return grantView(found(ownedBy(grants.get(r.v(1)), "_userId", self(userId, r.v(0))), "Grant"));
        if (r.is("GET", "Mobiles/*/Notifications")) return notificationsOf(mobile(userId, r.v(0)));
        if (r.is("DELETE", "Mobiles/*/Notifications/*")) return completeNotification(mobile(userId, r.v(0)), r.v(1), r.query.get("completed"));
        if (r.is("PUT", "Direct/Ttcp")) return receiveTtcp(r.json().getAsJsonArray());
        if (r.is("PUT", "Owners/*/Grants")) return saveGrant(owner(userId, r.v(0)), r.json().getAsJsonObject());
        if (r.is("POST", "Owners/*/Grants/*/DeleteFromCard")) return deleteGrant(owner(userId, r.v(0)), r.v(1));
        if (r.is("GET", "Owners/*/BoundCards/*/Grants")) return cardGrants(card(owner(userId, r.v(0)), r.v(1)));
        if (r.is("POST", "Owners/*/BoundCards/*/Erase")) return eraseCard(card(owner(userId, r.v(0)), r.v(1)));
        if (r.is("GET", "Users/*/CardUids/*")) return cardByUid(self(userId, r.v(0)), r.v(1));
        if (r.is("GET", "Firmwares/*")) return found(firmwareInfos.get(r.v(0)), "Firmware");
        if (r.is("POST", "Firmwares/*/package")) return firmwarePackage(r.v(0), r.query.get("tlcpLockId"));
        throw new Failure(404, "NotFound", r.method + " " + r.path);
    }

    private JsonElement config() {
        JsonObject c = new JsonObject();
        c.addProperty("now", now());
        c.addProperty("oldestSupportedClientVersion", 0);
        c.addProperty("warnClientsBeforeVersion", 0);
        c.add("googleAuthConfig", new JsonObject());
        JsonObject auth0 = new JsonObject();
        auth0.addProperty("clientId", AUTH0_CLIENT_ID);
        auth0.addProperty("server", getBaseUri() + "auth0");
        auth0.addProperty("connection", AUTH0_CONNECTION);
        c.add("auth0Config", auth0);
        return c;
    }

    // ---------------------------------------------------------------------------------------------
    // Password sign-in service (auth0/...)

    private static final String AUTH0_CLIENT_ID = "stand-in-client";
    private static final String AUTH0_CONNECTION = "Username-Password-Authentication";

    private JsonElement auth0(Request r, String authorization) {
        String call = r.method + " " + r.path.substring("auth0/".length());
        if (call.equals("GET userinfo")) {
            String token = authorization == null ? null : authorization.replaceFirst("^\\S+ ", "");
            return auth0Profile("sub", auth0User(accessTokens.get(token), "invalid_token"));
        }
        JsonObject body = r.json().getAsJsonObject();
        if (call.equals("POST tokeninfo")) {
            String idToken = str(body, "id_token");
            return auth0Profile("user_id", auth0User(idToken != null && idToken.startsWith("auth0:") ? idToken.substring(6) : null, "invalid_token"));
        }
        if (!AUTH0_CLIENT_ID.equals(str(body, "client_id"))) throw new Failure(401, "access_denied", "Unauthorized");
        if (call.equals("POST oauth/revoke")) {
            refreshTokens.remove(str(body, "token"));
            return null;
        }
        if (!call.equals("POST oauth/token")) throw new Failure(404, "not_found", call);
        String email;
        if ("password".equals(str(body, "grant_type"))) {
            email = str(body, "username");
            if (!AUTH0_CONNECTION.equals(str(body, "realm")) || email == null || !passwords.containsKey(email)
                    || !passwords.get(email).equals(str(body, "password"))) {
                throw new Failure(403, "invalid_grant", "Wrong email or password.");
            }
        } else if ("refresh_token".equals(str(body, "grant_type"))) {
            email = auth0User(refreshTokens.get(str(body, "refresh_token")), "invalid_grant");
        } else {
            throw new Failure(403, "unsupported_grant_type", "Unsupported grant type: " + str(body, "grant_type"));
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("id_token", "auth0:" + email);
        credentials.addProperty("access_token", UUID.randomUUID().toString());
        credentials.addProperty("token_type", "Bearer");
        accessTokens.put(str(credentials, "access_token"), email);
        if ("password".equals(str(body, "grant_type"))) {
            credentials.addProperty("refresh_token", UUID.randomUUID().toString());
            refreshTokens.put(str(credentials, "refresh_token"), email);
        }
        return credentials;
    }

    /** The email if it belongs to a password user, else the given error. */
    private String auth0User(String email, String error) {
        if (email == null || !passwords.containsKey(email)) throw new Failure(error.equals("invalid_grant") ? 403 : 401, error, "Invalid or unknown token");
        return email;
    }

    private JsonElement auth0Profile(String idName, String email) {
        JsonObject profile = new JsonObject();
        profile.addProperty(idName, "auth0|" + identities.get("com.auth0\nauth0:" + email));
        profile.addProperty("email", email);
        profile.addProperty("name", email);
        return profile;
    }

    private JsonElement authConfig() {
        JsonObject ips = new JsonObject();
        for (Map.Entry<String, String> e : identityProviderScopes.entrySet()) {
            JsonObject ip = new JsonObject();
            ip.addProperty("scope", e.getValue());
            ips.add(e.getKey(), ip);
        }
        JsonObject c = new JsonObject();
        c.add("ips", ips);
        return c;
    }

    private JsonElement authenticate(JsonObject body, HttpExchange ex) {
        String userId = identities.get(str(body, "ipId") + "\n" + str(body, "authToken"));
        if (userId == null) throw new Failure(401, "Auth.InvalidToken", "unknown identity or token");
        if (body.has("acceptedAgreements") && !body.get("acceptedAgreements").isJsonNull()) {
            users.get(userId).add("_agreements", body.get("acceptedAgreements"));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        return null;
    }

    private JsonElement userInfo(String userId, boolean includeOwner) {
        JsonObject user = pub(users.get(userId));
        JsonArray accounts = new JsonArray();
        JsonArray permissions = new JsonArray();
        for (JsonObject o : owners.values()) {
            if (!userId.equals(str(o, "_userId"))) continue;
            accounts.add(pub(o));
            JsonObject p = new JsonObject();
            p.addProperty("id", id(o) + "-" + userId);
            p.addProperty("ownerAccountId", id(o));
            p.addProperty("role", "Owner");
            permissions.add(p);
        }
        if (includeOwner) user.add("ownerAccounts", accounts);
        user.add("ownerAccountPermissions", permissions);
        return user;
    }

    private JsonElement registerMobile(String userId, JsonObject body) {
        JsonObject mobile = null;
        for (JsonObject m : mobiles.values()) {
            if (userId.equals(str(m, "_userId")) && str(body, "androidId") != null && str(body, "androidId").equals(str(m, "androidId"))) mobile = m;
        }
        if (mobile == null) {
            mobile = body.deepCopy();
            mobile.addProperty("id", newId("m"));
            mobile.addProperty("_userId", userId);
            mobiles.put(id(mobile), mobile);
        }
        mobile.add("registrationId", body.get("registrationId"));
        return pub(mobile);
    }

    private JsonElement updateMobile(JsonObject mobile, JsonObject body) {
        if (body.has("registrationId")) mobile.add("registrationId", body.get("registrationId"));
        return pub(mobile);
    }

    private JsonElement deleteMobile(JsonObject mobile) {
        mobiles.remove(id(mobile));
        keys.values().removeIf(k -> id(mobile).equals(str(k, "_mobileId")));
        notifications.values().removeIf(n -> id(mobile).equals(str(n, "_mobileId")));
        return null;
    }

    private JsonElement requestKey(JsonObject mobile, JsonObject body) {
        String physicalLockId = str(body, "lockId");
        JsonObject lock = physicalLockId == null ? null : lockByPhysicalId(physicalLockId);
        if (lock == null) throw new Failure(404, "Lock.NotFound", "unknown lock");
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        JsonObject grant = null;
        for (JsonObject g : grants.values()) {
            if (str(mobile, "_userId").equals(str(g, "_userId")) && id(lock).equals(str(g, "boundLockId"))
                    && "Active".equals(str(g, "state"))
                    && (str(g, "validBefore") == null || Instant.parse(str(g, "validBefore")).isAfter(now))) {
                grant = g;
            }
        }
        if (grant == null) throw new Failure(403, "Grant.NotFound", "no valid grant for this lock");
        JsonObject replaced = body.getAsJsonObject("replacementInfo");
        if (replaced != null && replaced.has("id")) {
            keys.values().removeIf(k -> str(replaced, "id").equals(id(k)) && id(mobile).equals(str(k, "_mobileId")));
        }
        Instant validBefore = now.plusMillis(keyLifetimeMillis);
        if (str(grant, "validBefore") != null && Instant.parse(str(grant, "validBefore")).isBefore(validBefore)) {
            validBefore = Instant.parse(str(grant, "validBefore"));
        }
        JsonObject key = new JsonObject();
        key.addProperty("id", newId("k"));
        key.addProperty("lockId", physicalLockId);
        key.addProperty("grantId", id(grant));
        key.addProperty("rclSerialNumber", lock.get("_rclSerialNo").getAsLong());
        key.add("revocationList", lock.get("_rcl"));
        key.addProperty("createdAt", now.toString());
        key.addProperty("validBefore", validBefore.toString());
        key.addProperty("now", now.toString());
        key.addProperty("_mobileId", id(mobile));
        KeyIssuer keyIssuer = keyIssuers.get(physicalLockId);
        if (keyIssuer != null) keyIssuer.issue(key, grant, lock, mobile);
        keys.put(id(key), key);
        return pub(key);
    }

    private JsonElement revocationList(JsonObject mobile, JsonObject lock, String lastRcl) {
        JsonObject dto = new JsonObject();
        long serial = lock.get("_rclSerialNo").getAsLong();
        dto.addProperty("rclSerialNo", serial);
        // Only a newer list than the one the client has is sent.
        if (lastRcl == null || Long.parseLong(lastRcl) < serial) dto.add("rcl", lock.get("_rcl"));
        return dto;
    }

    private JsonElement pushPackages(JsonObject mobile, JsonObject lock) {
        JsonArray result = new JsonArray();
        for (JsonElement record : lock.getAsJsonArray("_push")) {
            JsonObject p = new JsonObject();
            p.add("record", record);
            result.add(p);
        }
        return result;
    }

    private JsonElement grantView(JsonObject grant) {
        JsonObject view = pub(grant);
        JsonObject lock = locks.get(str(grant, "boundLockId"));
        if (lock != null) view.add("boundLock", pub(lock));
        JsonObject owner = owners.get(str(grant, "_ownerId"));
        if (owner != null) view.add("owner", pub(owner));
        return view;
    }

    private JsonElement notificationsOf(JsonObject mobile) {
        JsonArray result = new JsonArray();
        for (JsonObject n : notifications.values()) {
            if (id(mobile).equals(str(n, "_mobileId"))) result.add(pub(n));
        }
        return result;
    }

    private JsonElement completeNotification(JsonObject mobile, String notificationId, String completed) {
        found(ownedBy(notifications.remove(notificationId), "_mobileId", id(mobile)), "Notification");
        completedNotifications.put(notificationId, Boolean.parseBoolean(completed));
        return null;
    }

    private JsonElement receiveTtcp(JsonArray packages) {
        for (JsonElement p : packages) ttcpPackages.add(p.getAsJsonObject());
        return null;
    }

    private JsonElement saveGrant(JsonObject owner, JsonObject body) {
        JsonObject grant;
        if (str(body, "id") == null) {
            grant = body.deepCopy();
            grant.addProperty("id", newId("g"));
            if (str(grant, "state") == null) grant.addProperty("state", "Active");
        } else {
            grant = found(ownedBy(grants.get(str(body, "id")), "_ownerId", id(owner)), "Grant");
            for (Map.Entry<String, JsonElement> e : body.entrySet()) grant.add(e.getKey(), e.getValue());
        }
        if (str(grant, "boundCardId") != null) card(owner, str(grant, "boundCardId"));
        grant.addProperty("_ownerId", id(owner));
        grants.put(id(grant), grant);
        return grantView(grant);
    }

    private JsonElement deleteGrant(JsonObject owner, String grantId) {
        found(ownedBy(grants.remove(grantId), "_ownerId", id(owner)), "Grant");
        return new JsonPrimitive(grantId);
    }

    private JsonElement cardGrants(JsonObject card) {
        JsonArray result = new JsonArray();
        for (JsonObject g : grants.values()) {
            if (id(card).equals(str(g, "boundCardId"))) result.add(grantView(g));
        }
        return result;
    }

    private JsonElement eraseCard(JsonObject card) {
        grants.values().removeIf(g -> id(card).equals(str(g, "boundCardId")));
        return new JsonPrimitive(id(card));
    }

    private JsonElement cardByUid(String userId, String uid) {
        for (JsonObject c : cards.values()) {
            JsonObject owner = c.get("ownerAccountId").isJsonNull() ? null : owners.get(str(c, "ownerAccountId"));
            if (uid.equals(str(c, "uid")) && owner != null && userId.equals(str(owner, "_userId"))) return pub(c);
        }
        throw new Failure(404, "Card.NotFound", "no bound card with this uid");
    }

    private JsonElement firmwarePackage(String firmwareId, String tlcpLockId) {
        if (tlcpLockId == null || lockByPhysicalId(stdB64(tlcpLockId)) == null) throw new Failure(404, "Lock.NotFound", "unknown lock");
        return found(firmwareContents.get(firmwareId), "Firmware");
    }

    // ---------------------------------------------------------------------------------------------
    // Lookups that enforce access

    private static String self(String userId, String pathUserId) {
        if (!userId.equals(pathUserId)) throw new Failure(403, "Forbidden", "not your user");
        return userId;
    }

    private JsonObject mobile(String userId, String mobileId) {
        JsonObject m = found(mobiles.get(mobileId), "Mobile");
        if (!userId.equals(str(m, "_userId"))) throw new Failure(403, "Forbidden", "not your mobile");
        return m;
    }

    private JsonObject owner(String userId, String ownerId) {
        JsonObject o = found(owners.get(ownerId), "Owner");
        if (!userId.equals(str(o, "_userId"))) throw new Failure(403, "Forbidden", "not your owner account");
        return o;
    }

    private JsonObject card(JsonObject owner, String cardId) {
        return found(ownedBy(cards.get(cardId), "ownerAccountId", id(owner)), "BoundCard");
    }

    private JsonObject lock(String urlSafeLockId) {
        return found(lockByPhysicalId(stdB64(urlSafeLockId)), "Lock");
    }

    private static JsonObject ownedBy(JsonObject o, String link, JsonObject owner) {
        return ownedBy(o, link, id(owner));
    }

    private static JsonObject ownedBy(JsonObject o, String link, String ownerId) {
        return o != null && ownerId.equals(str(o, link)) ? o : null;
    }

    private static JsonObject found(JsonObject o, String what) {
        if (o == null) throw new Failure(404, what + ".NotFound", what + " not found");
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private static String id(JsonObject o) {
        return str(o, "id");
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A copy without the stand-in's own "_" links. */
    private static JsonObject pub(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.keySet().removeIf(k -> k.startsWith("_"));
        return copy;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String urlB64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static String stdB64(String urlSafe) {
        return urlSafe.replace('-', '+').replace('_', '/');
    }

    /** Method, decoded path (without the leading slash), query and body of one REST call. */
    static class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String cookie;
        final String body;
        private final List<String> vars = new ArrayList<>();

        Request(HttpExchange ex) throws IOException {
            this(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Cookie"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        Request(String method, String path, String rawQuery, String cookie, String body) {
            this.method = method;
            this.path = path.startsWith("/") ? path.substring(1) : path;
            this.query = parseQuery(rawQuery);
            this.cookie = cookie;
            this.body = body;
        }

        static Map<String, String> parseQuery(String rawQuery) {
            Map<String, String> q = new HashMap<>();
            if (rawQuery == null) return q;
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return q;
        }

        /** Matches the path after api/v1/ against a pattern: "*" is one segment, a final "**" the rest. */
        boolean is(String method, String pattern) {
            return this.method.equals(method) && matches(path.substring("api/v1/".length()), pattern, vars);
        }

        static boolean matches(String path, String pattern, List<String> vars) {
            vars.clear();
            String[] s = path.split("/", -1);
            String[] p = pattern.split("/");
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("**") && i < s.length) {
                    vars.add(String.join("/", java.util.Arrays.copyOfRange(s, i, s.length)));
                    return true;
                }
                if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) return false;
                if (p[i].equals("*")) vars.add(s[i]);
            }
            return s.length == p.length;
        }

        String v(int i) {
            return vars.get(i);
        }

        JsonElement json() {
            try {
                return JsonParser.parseString(body);
            } catch (RuntimeException e) {
                throw new Failure(400, "BadRequest", "body is not JSON");
            }
        }
    }
}
