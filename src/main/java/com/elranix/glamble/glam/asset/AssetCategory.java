/*
 * Holds one category as the asset service lists it; Gson sets both fields and the getters only
 * read them.
 */
package com.elranix.glamble.glam.asset;

/**
 * An asset category of the asset service; its id is compared as a string.
 */
public class AssetCategory {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
