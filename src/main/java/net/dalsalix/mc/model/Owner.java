package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * An owner account; OwnerExtended adds the account data.
 */
public class Owner implements Serializable {
    private String id;

    public String getId() {
        return id;
    }
}
