/*
 * Stand-in for the ENT platform's ConfigAppli (outside code that no registry serves): the
 * application settings (Spring bean "configAppli"), read from the file named by the system
 * property socle.config, else from the resource socle.properties shipped with the stand-in.
 */
package org.valnorex.socle.core.utils.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.valnorex.socle.core.utils.log.Logger;

public class ConfigAppli {

    private static final Logger LOGGER = Logger.getLogger(ConfigAppli.class);

    private final Properties proprietes = new Properties();

    private boolean configCharge;

    public ConfigAppli() {
        String chemin = System.getProperty("socle.config");
        try {
            InputStream in = chemin != null ? new FileInputStream(chemin)
                    : ConfigAppli.class.getClassLoader().getResourceAsStream("socle.properties");
            if (in == null) {
                throw new IOException("socle.properties introuvable");
            }
            try {
                proprietes.load(in);
            } finally {
                in.close();
            }
            configCharge = true;
        } catch (IOException e) {
            LOGGER.error("configuration non chargee : " + e.getMessage());
        }
    }

    public String getProprieteStr(String cle) {
        return proprietes.getProperty(cle);
    }

    /** Valeur de "module.cle", sinon de "cle", sinon la valeur par defaut. */
    public String getProprieteStr(String cle, String module, String defaut) {
        String valeur = proprietes.getProperty(module + "." + cle);
        if (valeur == null) {
            valeur = proprietes.getProperty(cle, defaut);
        }
        return valeur;
    }

    public boolean isConfigCharge() {
        return configCharge;
    }
}
