package org.jasig.cas.util;

import java.security.SecureRandom;

/**
 * Utilitaire de génération de mots de passe.
 */
public final class PasswordUtils {

    /** Caractères utilisés (sans les caractères ambigus 0/O, 1/l/I). */
    private static final String CARACTERES = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Longueur des mots de passe générés. */
    private static final int LONGUEUR = 8;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtils() {
    }

    /**
     * generatePassword : génère un mot de passe aléatoire.
     * @return le mot de passe en clair
     */
    public static String generatePassword() {
        final StringBuilder password = new StringBuilder(LONGUEUR);
        for (int i = 0; i < LONGUEUR; i++) {
            password.append(CARACTERES.charAt(RANDOM.nextInt(CARACTERES.length())));
        }
        return password.toString();
    }
}
