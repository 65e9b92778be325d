/*
 * Result of comparing the held password with the stored real and fake passwords, as returned by
 * PasswordManager.queryPWD.
 */
package com.selvarix.timelinealbum.logic.encryption;

public enum PWState {
    /**
     * 真实密码
     */
    REAL,
    /**
     * 错误密码
     */
    WRONG,
    /**
     * 虚假密码
     */
    FAKE

}
