/*
 * Generic single-argument callback through which an operation hands its finished result back to
 * the caller.
 */
package com.selvarix.timelinealbum.logic;

public interface CompleteCallback<T> {
    public void callback(T data);
}
