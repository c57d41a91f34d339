/*
 * Stand-in for the ENT platform's EmailMotPasseUtils (outside code that no registry serves): the
 * mails sent to users. No mail server is called: each mail is written as one file into the folder
 * named by the system property socle.mail.dir (default: socle-mails under java.io.tmpdir).
 */
package org.valnorex.socle.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.valnorex.socle.core.utils.log.Logger;

public class EmailMotPasseUtils {

    private static final Logger LOGGER = Logger.getLogger(EmailMotPasseUtils.class);

    private static final AtomicInteger COMPTEUR = new AtomicInteger();

    /** Mail d'un nouveau mot de passe (mot de passe oublie). */
    public void envoyerMail(String destinataire, String emailProjet, String nomPorteur, String login,
                            String motDePasse, String urlAccesEnt) throws IOException {
        ecrire(destinataire, emailProjet, nomPorteur + " : votre nouveau mot de passe",
                "Identifiant : " + login + "\nMot de passe : " + motDePasse + "\nAdresse : " + urlAccesEnt);
    }

    /** Mail de l'identifiant apres l'inscription d'un parent. */
    public void envoyerMailIdentfiant(String destinataire, String emailProjet, String nomPorteur, String alias,
                                      String urlAccesEnt) throws IOException {
        ecrire(destinataire, emailProjet, nomPorteur + " : votre identifiant",
                "Identifiant : " + alias + "\nAdresse : " + urlAccesEnt);
    }

    /** Mail du second mot de passe des services de vie scolaire. */
    public void envoyerMailScolarite(String destinataire, String emailProjet, String nomPorteur,
                                     String motDePasseScolarite) throws IOException {
        ecrire(destinataire, emailProjet, nomPorteur + " : votre mot de passe de vie scolaire",
                "Second mot de passe : " + motDePasseScolarite);
    }

    private void ecrire(String destinataire, String emetteur, String sujet, String corps) throws IOException {
        File dossier = new File(System.getProperty("socle.mail.dir",
                new File(System.getProperty("java.io.tmpdir"), "socle-mails").getPath()));
        if (!dossier.isDirectory() && !dossier.mkdirs()) {
            throw new IOException("dossier des mails non cree : " + dossier);
        }
        File fichier = new File(dossier, System.currentTimeMillis() + "-" + COMPTEUR.incrementAndGet() + "-"
                + destinataire.replaceAll("[^\\w.@-]", "_") + ".eml");
        Writer out = new OutputStreamWriter(new FileOutputStream(fichier), StandardCharsets.UTF_8);
        try {
            out.write("From: " + emetteur + "\nTo: " + destinataire + "\nDate: " + new Date() + "\nSubject: " + sujet
                    + "\n\n" + corps + "\n");
        } finally {
            out.close();
        }
        LOGGER.info("mail ecrit : " + fichier);
    }
}
