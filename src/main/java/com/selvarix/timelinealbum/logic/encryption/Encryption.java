package com.selvarix.timelinealbum.logic.encryption;

import java.io.File;

/**
 * Yields the stored protected file, or null on failure.
 */
public interface Encryption {

    public File encrypt();

}
