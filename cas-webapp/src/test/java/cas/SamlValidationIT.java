/*
 * Tests SAML validation. saml signs a user in for a target and posts a SOAP envelope to
 * /samlValidate, carrying the service ticket as the assertion artifact. It returns the response
 * with whitespace folded, so the test can match fragments with assertHas whatever the line breaks.
 */
package cas;

import static cas.ValidationIT.assertHas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: /samlValidate answers a SOAP request with Saml10EntSuccessResponseView's assertion. */
public class SamlValidationIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    static String saml(final String target, final String username, final String password) throws Exception {
        final String ticket = new Browser().login(CasServer.MAIN, target, username, password);
        // The target is URL-encoded because it may carry its own query string, as the campus
        // target does, and must stay a single TARGET parameter.
        final HttpURLConnection c = (HttpURLConnection) new URL(CasServer.MAIN.url("/samlValidate?TARGET="
                + URLEncoder.encode(target, "UTF-8"))).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        final OutputStream out = c.getOutputStream();
        out.write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/>"
                + "<SOAP-ENV:Body><samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\""
                + " MinorVersion=\"1\" RequestID=\"_1\" IssueInstant=\"2024-01-01T00:00:00Z\"><samlp:AssertionArtifact>"
                + ticket + "</samlp:AssertionArtifact></samlp:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8"));
        out.close();
        final InputStream in = c.getInputStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        final String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Collapsing each run of whitespace to one space lets expected fragments match regardless
        // of the server's indentation.
        return xml.replaceAll("\\s+", " ");
    }

    @Test
    public void assertionCarriesThePersonAndTheCampusSchool() throws Exception {
        // The school code in the target's query comes back as the rne attribute, and the national
        // profile also appears under categories.
        assertHas(saml("http://localhost:8101/campus?codeServiceClient=camp&codeRneEnt=0780001A", "lmartin", "Eleve-2024"),
                "<StatusCode Value=\"samlp:Success\">",
                "NameIdentifier>UT1001025<", "AttributeName=\"user\"", ">1001025</Attribute", "AttributeName=\"nom\"",
                ">MARTIN</Attribute", "AttributeName=\"prenom\"", ">Lea</Attribute", "AttributeName=\"categories\"",
                ">National_1</Attribute", "AttributeName=\"dateNaissance\"", ">14/03/2008</Attribute",
                "AttributeName=\"rne\"", ">0780001A</Attribute", "AttributeName=\"uai\"",
                "AttributeName=\"profilNational\"", ">National_1</Attribute");
        // A plain target with no query still gets a success status and the national profile
        // attribute.
        assertHas(saml("http://localhost:8101/app", "mpetit", "Perso-2024"), "<StatusCode Value=\"samlp:Success\">",
                "NameIdentifier>UT1004025<", "AttributeName=\"profilNational\"", ">National_6</Attribute");
    }
}
