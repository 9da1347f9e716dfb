package net.dalsalix.mc.model;

/**
 * Crypt artifacts together with whether they came from the local cache rather than the server.
 */
public class QueryCryptArtifactsResult {
    private final CryptArtifacts cryptArtifacts;
    private final boolean fromCache;

    public QueryCryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean fromCache) {
        this.cryptArtifacts = cryptArtifacts;
        this.fromCache = fromCache;
    }

    public CryptArtifacts getCryptArtifacts() {
        return cryptArtifacts;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
