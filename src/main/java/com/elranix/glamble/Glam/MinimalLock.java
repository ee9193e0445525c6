/*
 * Holds a lock's id and description as Gson parses them; the getters only read them.
 */
package com.elranix.glamble.Glam;

/**
 * The lock service's short lock record, read with Gson.
 */
public class MinimalLock {
    private String lockId;
    private String description;

    public String getLockId() {
        return lockId;
    }

    public String getDescription() {
        return description;
    }
}
