package org.jasig.cas.client.util;

/**
* Property keys used to configure the CAS client.
*/
public class CasPropertiesConfig {
    /**property key for the CAS server*/
    public final static String CAS_SERVER = "casServer";
    /**property key for the server name*/
    public final static String SERVER_NAME = "serverName";
}
