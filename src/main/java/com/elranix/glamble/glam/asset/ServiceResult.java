/*
 * Adds to Result a second value of type S, held beside the main result and null until set.
 */
package com.elranix.glamble.glam.asset;

public class ServiceResult<T,S> extends Result<T> {
    protected S serviceResult;

    public S getServiceResult() {
        return serviceResult;
    }

    public void setServiceResult(S serviceResult) {
        this.serviceResult = serviceResult;
    }
}
