/*
 * Holds one asset as the asset service returns it; Gson fills the fields by name and the getters
 * only read them.
 */
package com.elranix.glamble.glam.asset;

/**
 * An asset as the asset service answers it, read with Gson.
 */
public class Asset {
    /**
     * Boxed, as are tag and typeId, so a field missing from the JSON reads as null.
     */
    private Long assetId;
    private String name;
    private String description;
    private Long tag;
    private String type;
    private Integer typeId;
    private String category;
    /**
     * Primitive, as is latitude, so a missing coordinate reads as 0.0.
     */
    private double longitude;
    private double latitude;
    private String commissionStatus;
    private String lockedState;

    public Long getAssetId() {
        return assetId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public String getCategory() {
        return category;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCommissionStatus() {
        return commissionStatus;
    }

    public String getLockedState() {
        return lockedState;
    }
}
