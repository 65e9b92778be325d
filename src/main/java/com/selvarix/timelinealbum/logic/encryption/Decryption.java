/*
 * Contract for turning a protected photo back into a viewable file, implemented by both photo
 * wrappers in this package.
 */
package com.selvarix.timelinealbum.logic.encryption;

import java.io.File;

public interface Decryption {

    public File decrypt();
}
