/*
 * Stands in for an identity provider in front of the server by sending a Shib-Session-ID header
 * and one identity header on a login request. It then validates the resulting ticket to learn who
 * was signed in. Three servers are used: the main one with its shipped action, one started with a
 * system property that selects the second federation action, and one that also loads a mock
 * federation settings file. A refusal is recognised by the absence of a ticket together with the
 * password form and the federation message. The class stops only the two extra servers.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Jobs: federated sign-in, the identity provider in front of the server sending Shib-Session-ID and one
 * identity header; through AuthenticationViaFederatedIdentityAction (shipped setting) and through the
 * vector beans (AuthenticationViaFederatedIdentity2Action), with MOCK_FED.
 */
public class FederatedSignInIT {

    /**
     * The message is kept HTML-escaped because it is matched against raw page markup.
     */
    static final String REFUSED = "se connecter &agrave; l'ENT par la f&eacute;d&eacute;ration";

    static final String VECTORS_ACTION = "-Dfederation.action=authenticationViaFederatedIdentity2Action";

    /**
     * Offsets 61 and 62 from the main port let these servers run alongside it.
     */
    static final CasServer VECTORS = new CasServer(CasServer.MAIN.port + 61, VECTORS_ACTION);

    static final CasServer MOCK = new CasServer(CasServer.MAIN.port + 62, VECTORS_ACTION,
            "-Dsocle.config=" + new File("src/test/resources/socle-federation-mock.properties").getAbsolutePath());

    @AfterClass
    public static void stop() throws Exception {
        VECTORS.stop();
        MOCK.stop();
    }

    /** The login page of the service requested behind the identity provider, which sends the header. */
    static Browser federated(final CasServer cas, final String header, final String value) throws Exception {
        final Browser browser = new Browser();
        // The session id is the hex hashCode of the value with a leading underscore, so the same
        // header value always sends the same id.
        browser.headers.put("Shib-Session-ID", "_" + Integer.toHexString(value.hashCode()));
        browser.headers.put(header, value);
        return browser.get(cas.url("/login?service=" + URLEncoder.encode(SignInIT.SERVICE, "UTF-8")));
    }

    static String user(final CasServer cas, final String header, final String value) throws Exception {
        // No password is sent: the ticket comes straight from the login page and is read back
        // through /serviceValidate.
        return SignInIT.user(cas, "/serviceValidate", federated(cas, header, value).ticket());
    }

    static void assertRefused(final Browser browser) {
        // A refused sign-in issues no ticket and falls back to the password form, which carries
        // the federation message.
        assertNull(browser.ticket());
        assertTrue(browser.body, browser.body.contains("id=\"password\"") && browser.body.contains(REFUSED));
    }

    @Test
    public void eachIdentityHeaderSignsItsPersonInWithoutPassword() throws Exception {
        final CasServer cas = CasServer.MAIN.start();
        assertEquals("UT1001025", user(cas, "FrEduVecteur", "3|MARTIN|Lea|123456|0780001A"));
        // A header holding two vectors separated by a semicolon resolves to a single account, here
        // not the one the single pupil vector above gives.
        assertEquals("UT1011025", user(cas, "FrEduVecteur", "1|MARTIN|Paul|123456|0780001A;3|MARTIN|Lea|123456|0780001A"));
        // The non-ASCII first name travels in the header value and must still match the seeded
        // account.
        assertEquals("UT1025025", user(cas, "FrEduVecteur", "1|GARNIER|H\u00e9l\u00e8ne|778899|0780002B"));
        assertEquals("UT1003025", user(cas, "ctemail", "claire.durand@ac-versailles.fr"));
        assertEquals("UT2001007", user(cas, "ENTPersonJointure", "2001"));
        assertEquals("UT1004025", user(cas, "ENTPersonID", "1004025"));
        // a teacher holding the correspondent's profile without the correspondent's right signs in as himself
        assertEquals("UT1026025", user(cas, "ENTPersonID", "1026025"));
        // Instead of a ticket, these two accounts reach a further page: the deployment wizard,
        // then the profile choice.
        assertTrue(federated(cas, "ENTPersonID", "1006025").body.contains("Assistant de d"));
        assertTrue(federated(cas, "ENTPersonID", "1007025").body.contains("Choix du profil"));
        // An unknown id and a vector that matches no account are both refused.
        assertRefused(federated(cas, "ENTPersonID", "9999025"));
        assertRefused(federated(cas, "FrEduVecteur", "3|LAMBERT|Hugo|223344|0780001A"));
        // An ENT_PORTEUR header naming another porteur is refused, even with an id that signs in
        // above without it.
        final Browser otherPorteur = new Browser();
        otherPorteur.headers.put("ENT_PORTEUR", "AUTRE");
        otherPorteur.headers.put("Shib-Session-ID", "_1");
        otherPorteur.headers.put("ENTPersonID", "1004025");
        assertRefused(otherPorteur.get(cas.url("/login?service=" + SignInIT.SERVICE)));
    }

    @Test
    public void vectorBeansGiveTheSameResultAndMockFedItsVector() throws Exception {
        VECTORS.start();
        // On the vector-bean server, the same two vectors in reverse order give the pupil account.
        assertEquals("UT1001025", user(VECTORS, "FrEduVecteur", "3|MARTIN|Lea|123456|0780001A;1|MARTIN|Paul|123456|0780001A"));
        assertEquals("UT1025025", user(VECTORS, "FrEduVecteur", "1|GARNIER|H\u00e9l\u00e8ne|778899|0780002B"));
        assertEquals("UT1003025", user(VECTORS, "ctemail", "claire.durand@ac-versailles.fr"));
        assertEquals("UT2001007", user(VECTORS, "ENTPersonJointure", "2001"));
        assertTrue(federated(VECTORS, "ENTPersonID", "1006025").body.contains("Assistant de d"));
        assertRefused(federated(VECTORS, "FrEduVecteur", "3|LAMBERT|Hugo|223344|0780001A"));
        // An email that matches no account is refused here as well.
        assertRefused(federated(VECTORS, "ctemail", "nobody@ac-versailles.fr"));
        MOCK.start();
        // With the mock federation settings, the email header still signs in the same account.
        assertEquals("UT1001025", user(MOCK, "ctemail", "claire.durand@ac-versailles.fr"));
    }
}
