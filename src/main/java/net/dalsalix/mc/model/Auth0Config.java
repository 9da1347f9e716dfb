package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Client id, server and connection of the password sign-in service.
 */
public class Auth0Config implements Serializable {
    private String clientId;
    private String server;
    private String connection;

    public String getClientId() {
        return clientId;
    }

    public String getServer() {
        return server;
    }

    public String getConnection() {
        return connection;
    }
}
