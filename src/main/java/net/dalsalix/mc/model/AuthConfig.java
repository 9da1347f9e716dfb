package net.dalsalix.mc.model;

import java.util.Map;

/**
 * Sign-in settings per identity provider id, for example "com.google".
 */
public class AuthConfig {
    private Map<String, AuthConfigIp> ips;

    public Map<String, AuthConfigIp> getIps() {
        return ips;
    }

    public static class AuthConfigIp {
        private String scope;

        public String getScope() {
            return scope;
        }
    }
}
