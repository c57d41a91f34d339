package org.jasig.cas.services;

/**
 * Constantes relatives aux hosts des services enregistrés
 */
public final class RegisteredServiceHost {

    /**
     * Le service e-cns
     */
    final public static String CNS = "www.e-interforum.com";
    
    /**
     * Le service Euler
     */
    final public static String EULER = "euler.ac-versailles.fr";
    
    /**
     * Le service esidoc
     */
    final public static String ESIDOC = ".esidoc.fr";

    /**
     * Le service esidoc demo
     */
    final public static String ESIDOC_DEMO = ".esi.crdp-poitiers.cndp.fr";

    /**
     * Le service kne
     */
    final public static String KNE = "www.kiosque-edu.com";

    /**
     * Le service scolarite
     */
    final public static String SCOLARITE = "scolarite.net";
}
