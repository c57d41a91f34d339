/*
 * Checks ResourceProperties lookups in the client bundle on the test class path: a present key
 * returns its value, an absent one throws MissingResourceException.
 */
package org.jasig.cas.client;

import static org.junit.Assert.assertEquals;

import java.util.MissingResourceException;

import org.junit.Test;

public class ResourcePropertiesTest {

    @Test
    public void readsAKeyOfABundleOnTheClassPath() {
        assertEquals("http://localhost:8080/cas", ResourceProperties.getPropValueByKey("client", "casServer"));
    }

    @Test(expected = MissingResourceException.class)
    public void anAbsentKeyIsMissing() {
        ResourceProperties.getPropValueByKey("client", "serverName");
    }
}
