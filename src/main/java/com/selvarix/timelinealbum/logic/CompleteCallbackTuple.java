/*
 * Two-argument form of the completion callback, delivering a pair of results of independent types
 * at once.
 */
package com.selvarix.timelinealbum.logic;

public interface CompleteCallbackTuple <T, S>{
    public void callback(T data1, S data2);
}
