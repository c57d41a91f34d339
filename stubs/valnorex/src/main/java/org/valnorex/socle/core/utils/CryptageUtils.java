/*
 * Stand-in for the ENT platform's CryptageUtils (outside code that no registry serves): the
 * password hash stored by the directory, Base64 of the MD5 digest (24 characters).
 */
package org.valnorex.socle.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class CryptageUtils {

    private CryptageUtils() {
    }

    public static String md5(String valeur) {
        try {
            byte[] empreinte = MessageDigest.getInstance("MD5").digest(valeur.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(empreinte);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
