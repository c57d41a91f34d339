/*
 * Validates tickets of seeded accounts against the ENT validation endpoints, using ValidationIT's
 * validate, assertHas and simultaneously helpers. Each view is checked by its XML fragments. The
 * catalogue view also gets a proxy callback URL, so that a proxy-granting ticket reference is
 * returned. The CNS views answer only some profiles, and a parent gets an empty body. The last
 * test issues many tickets for two users and validates them concurrently, checking that each
 * answer names its own user.
 */
package cas;

import static cas.ValidationIT.assertHas;
import static cas.ValidationIT.simultaneously;
import static cas.ValidationIT.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs: /portalValidate, /catalogueValidate, /cnsValidate and /cnsRessourcesValidate answer with their ENT views. */
public class EntValidationIT {

    @BeforeClass
    public static void start() throws Exception {
        CasServer.MAIN.start();
    }

    @Test
    public void portalGivesTheUserAndUid() throws Exception {
        assertHas(validate("/portalValidate", SignInIT.SERVICE, "lmartin", "Eleve-2024", ""),
                "<cas:user>UT1001025</cas:user>", "<cas:uid>1001025</cas:uid>");
    }

    @Test
    public void catalogueGivesClassesSchoolProfileAndProxyTicket() throws Exception {
        // PgtCallback receives the proxy-granting ticket. It is stopped in finally, so its
        // listener is closed even when an assertion fails.
        final PgtCallback callback = new PgtCallback();
        try {
            // The pgtUrl suffix is appended to the validation query, and it is what adds the
            // PGTIOU reference to the answer.
            assertHas(validate("/catalogueValidate", SignInIT.SERVICE, "lmartin", "Eleve-2024", "&pgtUrl=" + callback.url),
                    "<cas:user>UT1001025</cas:user>", "<cas:proxyGrantingTicket>PGTIOU-", "<cas:ENTEleveClasses>1$2NDE1<",
                    "<cas:ENTEleveNivFormation>2NDE1<", "<cas:ENTPersonStructRattachRNE>0780001A<",
                    "<cas:ENTPersonProfils>ENTEleve<");
        } finally {
            callback.stop();
        }
        // A teacher gets one classes element per class, here two, and a different profile from the
        // pupil.
        assertHas(validate("/catalogueValidate", SignInIT.SERVICE, "cdurand", "Prof-2024", ""),
                "<cas:ENTPersonProfils>ENTAuxEnseignant<", "<cas:ENTAuxEnsClasses>1$2NDE1<", "<cas:ENTAuxEnsClasses>1$1STMG2<");
    }

    @Test
    public void cnsAnswersPupilsAndTeachersOnly() throws Exception {
        assertHas(validate("/cnsValidate", SignInIT.SERVICE, "lmartin", "Eleve-2024", ""), "<cas:uid>1001025</cas:uid>",
                "<cas:ENTPersonStructRattachRNE>0780001A<", "<cas:ENTEleveNivFormation>2NDE1<",
                "<cas:ENTEleveClasses>1$2NDE1<", "<cas:ENTPersonProfils>National_1<");
        assertEquals("", validate("/cnsValidate", SignInIT.SERVICE, "pmartin", "Parent-2024", "").trim());
        // This service URL carries its own query, and the resource view echoes those two values
        // back as the cns SERVICE and CODE elements.
        final String cns = "http://localhost:8101/cns?service=manuel&code=M42";
        final String xml = validate("/cnsRessourcesValidate", cns, "cdurand", "Prof-2024", "");
        assertHas(xml, "<cas:uid>1003025</cas:uid>", "<cas:ENTPersonProfils>National_3<", "<cns:SERVICE>manuel</cns:SERVICE>",
                "<cns:CODE>M42</cns:CODE>");
        // Unlike the other views, the resource view has no cas:user element.
        assertTrue(xml, !xml.contains("<cas:user>"));
        // not the teacher's answer again: nothing for a parent
        assertEquals("", validate("/cnsRessourcesValidate", cns, "pmartin", "Parent-2024", "").trim());
    }

    @Test
    public void simultaneousCnsValidationsEachAnswerTheirOwnUser() throws Exception {
        // The service is encoded once because it is pasted raw into both the login and the
        // validation query strings, and the two must match.
        final String cns = URLEncoder.encode("http://localhost:8101/cns?service=manuel&code=M42", "UTF-8");
        final Browser pupil = new Browser();
        pupil.login(CasServer.MAIN, SignInIT.SERVICE, "lmartin", "Eleve-2024");
        final Browser teacher = new Browser();
        teacher.login(CasServer.MAIN, SignInIT.SERVICE, "cdurand", "Prof-2024");
        final List<Callable<String>> validations = new ArrayList<Callable<String>>();
        final List<String> users = new ArrayList<String>();
        // There are 20 rounds of 2 browsers and 2 endpoints, so 80 validations. The tickets are
        // all obtained sequentially first, each from a login page visit by an already signed-in
        // browser.
        for (int i = 0; i < 20; i++) {
            for (final Browser browser : new Browser[] {pupil, teacher}) {
                for (final String url : new String[] {"/cnsValidate", "/cnsRessourcesValidate"}) {
                    final String ticket = browser.get(CasServer.MAIN.url("/login?service=" + cns)).ticket();
                    validations.add(new Callable<String>() {
                        public String call() throws Exception {
                            return new Browser().get(CasServer.MAIN.url(url + "?ticket=" + ticket + "&service=" + cns)).body;
                        }
                    });
                    // users grows in step with validations, so index i pairs each answer with the
                    // uid it must show.
                    users.add(browser == pupil ? "<cas:uid>1001025<" : "<cas:uid>1003025<");
                }
            }
        }
        // The check below pairs answers with users by index, so it relies on answers coming back
        // in the order the callables were given.
        final List<String> answers = simultaneously(validations);
        for (int i = 0; i < answers.size(); i++) {
            // The expected profile follows from the uid: National_1 for the pupil and National_3
            // for the teacher.
            assertHas(answers.get(i), users.get(i), users.get(i).contains("1001025") ? ">National_1<" : ">National_3<");
        }
    }
}
