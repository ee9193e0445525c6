/*
 * Collects a new asset's values through setters; Gson then turns the fields into the posted JSON,
 * and nothing here reads them back.
 */
package com.elranix.glamble.glam.asset;

/**
 * A new asset as it is posted to the asset service with Gson.
 */
public class GlamAsset {
    private String name;
    private String description;
    /**
     * Primitive fields such as this one are sent as 0 or false when never set.
     */
    private long rfId;
    private int typeId;
    private double latitude;
    private double longitude;
    private int createdByKeySerial;
    private boolean deleted;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRfId(long rfId) {
        this.rfId = rfId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCreatedByKeySerial(int createdByKeySerial) {
        this.createdByKeySerial = createdByKeySerial;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
