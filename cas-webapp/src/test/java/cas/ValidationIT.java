/*
 * Tests /serviceValidate answers for several kinds of service. validate logs a user in for a
 * service URL, validates the fresh ticket and returns the XML, and assertHas checks that each
 * expected fragment is present. The service URL decides which attributes appear: some hosts get
 * structure, profile or class fields, resource URLs take their school and profile from the query,
 * and a bare loopback address gets only the id. assertHas is also used by SamlValidationIT.
 */
package cas;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: /serviceValidate answers with CasEntServiceSuccessView's XML for each kind of service. */
public class ValidationIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    /**
     * A shortcut for the pupil at /serviceValidate with no extra parameters.
     */
    static String validate(final String service) throws Exception {
        return validate("/serviceValidate", service, "lmartin", "Eleve-2024", "");
    }

    /** The answer of the validation URL to the ticket that the user gets for the service (extra: more parameters). */
    static String validate(final String url, final String service, final String username, final String password,
            final String extra) throws Exception {
        final String ticket = new Browser().login(CasServer.MAIN, service, username, password);
        // The service is URL-encoded so its own query, as in the resource URLs, stays one
        // parameter; extra must begin with & to add more.
        return new Browser().get(CasServer.MAIN.url(url + "?ticket=" + ticket + "&service="
                + URLEncoder.encode(service, "UTF-8") + extra)).body;
    }

    /** The answers of the requests, all sent at the same time. */
    static List<String> simultaneously(final List<Callable<String>> requests) throws Exception {
        // With 16 threads, up to 16 requests run at once and the rest wait for a free thread.
        final ExecutorService pool = Executors.newFixedThreadPool(16);
        final List<String> answers = new ArrayList<String>();
        try {
            // invokeAll returns only when every request has finished, with futures in list order,
            // so answers match requests by index; get rethrows a request's failure wrapped in
            // ExecutionException.
            for (final Future<String> answer : pool.invokeAll(requests)) {
                answers.add(answer.get());
            }
        } finally {
            // Shut down in finally so a failing request does not leave the pool's threads alive.
            pool.shutdown();
        }
        return answers;
    }

    static void assertHas(final String xml, final String... parts) {
        for (final String part : parts) {
            // The message carries the whole XML, so a failure shows what actually came back.
            assertTrue(part + " missing in " + xml, xml.contains(part));
        }
    }

    @Test
    public void eachKindOfServiceGetsItsAnswer() throws Exception {
        assertHas(validate("http://localhost:8101/app"), "<cas:user>UT1001025</cas:user>", "<cas:uid>1001025</cas:uid>",
                "<cas:groupe>501</cas:groupe>");
        assertHas(validate("http://euler.ac-versailles.fr/app"), "<cas:ENTStructureUAI>0780001A</cas:ENTStructureUAI>",
                "<cas:ENTPersonProfils>ENTEleve</cas:ENTPersonProfils>", "<cas:classe>1$2NDE1</cas:classe>");
        assertHas(validate("http://www.kiosque-edu.com/app"), "<cas:KNE>", "<cas:ENTEleveNivFormation>2NDE1</cas:ENTEleveNivFormation>");
        // This service gets the bare id as cas:user, with its attributes inside a cas:attributes
        // block.
        assertHas(validate("http://partenaire.localhost/app"), "<cas:user>1001025</cas:user>", "<cas:attributes>",
                "<cas:EntPersonneJointure>1001</cas:EntPersonneJointure>");
        assertHas(validate("http://127.0.0.1:8106/ressource?uai=0780001A&profil=ELEVE"),
                "<cas:ENTPersonProfils>National_ELV</cas:ENTPersonProfils>", "<cas:ENTStructureUAI>0780001A</cas:ENTStructureUAI>");
        final String other = validate("http://127.0.0.1:8101/app");
        assertHas(other, "<cas:user>1001025</cas:user>");
        assertTrue(other, !other.contains("<cas:attributes>") && !other.contains("<cas:groupes>"));
    }

    @Test
    public void aResourceParameterWithoutValueLeavesTheOthers() throws Exception {
        // A trailing parameter without = is ignored, and the uai and profil values still take
        // effect.
        assertHas(validate("http://127.0.0.1:8106/ressource?uai=0780001A&profil=ELEVE&aide"),
                "<cas:ENTPersonProfils>National_ELV</cas:ENTPersonProfils>", "<cas:ENTStructureUAI>0780001A</cas:ENTStructureUAI>");
    }
}
