/*
 * Reads one string by key from a named resource bundle, loaded on every call.
 */
package org.jasig.cas.client;

import java.util.ResourceBundle;

public class ResourceProperties
{
    public static String getPropValueByKey(String bundlename,String keystring)
    {
        ResourceBundle rb = ResourceBundle.getBundle(bundlename);
        // An absent bundle or key raises MissingResourceException rather than returning null.
        return rb.getString(keystring);
    }
}
