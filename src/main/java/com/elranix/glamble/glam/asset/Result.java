/*
 * Carries an operation's outcome: an integer return code, a message, a source string and a typed
 * result value. The no-argument constructor leaves the code 0 and the rest null; the four-argument
 * one sets code, message and result but leaves src null until setSrc is called.
 */
package com.elranix.glamble.glam.asset;

public class Result<T> {
    protected int rc;
    protected String rm;
    protected String src;
    private T result;

    public Result() {
        this.rc = 0;
        this.rm = null;
        this.src = null;
        this.result = null;
    }

    public Result(int rc, String rm, T result, Throwable exception) {
        this.rc = rc;
        this.rm = rm;
        this.result = result;
        this.src = null;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getRm() {
        return rm;
    }

    public void setRm(String rm) {
        this.rm = rm;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
