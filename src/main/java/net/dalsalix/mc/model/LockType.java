package net.dalsalix.mc.model;

import java.io.Serializable;

/**
 * Model of a lock. The manufacturer id is null when unknown.
 */
public class LockType implements Serializable {
    private String id;
    private String modelName;
    private Integer manufacturerId;

    public String getId() {
        return id;
    }

    public String getModelName() {
        return modelName;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }
}
