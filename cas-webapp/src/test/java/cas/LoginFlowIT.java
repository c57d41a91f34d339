/*
 * Walks the login flow's ENT steps on a server of its own: first login, charter, password renewal,
 * lost password and parent registration. Tests run in name order, fixed by their job number,
 * because job1 checks the routing of accounts that later jobs change. send reposts the current
 * page's execution key with extra fields, link enters the flow through an event, and add posts a
 * child's activation code. Outcomes are read from page markup, from mail files the server writes,
 * and from its cas.log.
 */
package cas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the login flow's ENT steps (login-webflow.xml, spring-configuration/loginFlow.xml), run in order on a
 * server of their own since they change the seeded accounts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginFlowIT {

    /**
     * Port offset 5 from the main server. The class starts this server before its tests and stops
     * it after them.
     */
    static final CasServer CAS = new CasServer(CasServer.MAIN.port + 5);
    static final String SERVICE = "http://localhost:8101/app";

    @BeforeClass
    public static void start() throws Exception {
        CAS.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        CAS.stop();
    }

    static String login() throws Exception {
        // The service is URL-encoded so that its colon and slashes stay inside one query
        // parameter.
        return CAS.url("/login?service=" + URLEncoder.encode(SERVICE, "UTF-8"));
    }

    /** Submits the current page's form (its execution) with the given fields. */
    static Browser send(final Browser b, final String... fields) throws Exception {
        // Two extra slots put the execution pair first. For example, send(b, "_eventId", "submit")
        // posts execution, key, _eventId, submit as alternating names and values.
        final String[] form = new String[fields.length + 2];
        form[0] = "execution";
        // The key is read from the page the browser currently shows, so send must follow a page
        // that holds the flow's form.
        form[1] = b.field("execution");
        System.arraycopy(fields, 0, form, 2, fields.length);
        return b.post(login(), form);
    }

    /** A new browser on the login page, following its link (an event of the flow). */
    static Browser link(final String event) throws Exception {
        final Browser b = new Browser().get(login());
        // The event goes in the query together with the fresh page's execution key, so the branch
        // is entered without a form post.
        return b.get(CAS.url("/login?execution=" + b.field("execution") + "&_eventId=" + event));
    }

    /** Adds a child on the registration form by activation code and birth date. */
    static Browser add(final Browser b, final String code, final String birthDate) throws Exception {
        // A parameter named _eventId_add selects the add event in Spring Web Flow, so its value
        // can be empty.
        return send(b, "_eventId_add", "", "eleveIdAdd", code, "dateNaissanceEleve", birthDate);
    }

    static String file(final File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String mail(final String to) throws Exception {
        // listFiles gives null when the directory is missing. The loop guard covers that case, and
        // the method then returns null, as it does when no file matches.
        final File[] mails = CAS.mails().listFiles();
        for (int i = 0; mails != null && i < mails.length; i++) {
            // Matching is by a file name ending in the recipient plus ".eml", and the first match
            // in listing order wins.
            if (mails[i].getName().endsWith(to + ".eml")) {
                return file(mails[i]);
            }
        }
        return null;
    }

    static void assertHas(final Browser b, final String... parts) {
        ValidationIT.assertHas(b.body, parts);
    }

    @Test
    public void job1RoutingAfterSignIn() throws Exception {
        // Each row holds an account, its password and a marker of the page shown instead of a
        // ticket: first login, charter, password renewal, adding a child, no child, or a duplicate
        // account.
        final String[][] routes = {{"egarnier", "Eleve-2024", "id=\"premiereConnexion\""}, {"jbernard", "Invite-2024", "id=\"charteForm\""},
            {"lfabre", "Reset-2024", "id=\"mdpRenouvellement\""}, {"smartin", "Parent-2024", "id=\"inscriptionAjoutEleve\""},
            {"mblanc", "Parent-2024", "Aucun enfant"}, {"pnoel", "Eleve-2024", "Compte en double"}};
        for (final String[] route : routes) {
            final Browser b = new Browser();
            // login returns null when no ticket was issued, which tells an interrupted flow apart
            // from a plain sign-in.
            assertNull(route[0], b.login(CAS, SERVICE, route[0], route[1]));
            assertHas(b, route[2]);
        }
        // An account with no pending step gets a ticket straight away.
        assertNotNull(new Browser().login(CAS, SERVICE, "lmartin", "Eleve-2024"));
    }

    @Test
    public void job2FirstLogin() throws Exception {
        final Browser b = new Browser();
        b.login(CAS, SERVICE, "egarnier", "Eleve-2024");
        // One post with several bad fields shows every error at once: invalid email, short
        // password and charter not accepted.
        send(b, "_eventId", "submit", "courriel", "emma@", "confirmCourriel", "emma@", "password", "abc",
                "confirmPassword", "abc", "question", "1", "reponse", "Medor");
        assertHas(b, "id=\"premiereConnexion\"", "n'est pas valide", "au moins 6 caract", "accepter la charte");
        // Everything is valid here except the mismatched email confirmation, which alone keeps the
        // form.
        send(b, "_eventId", "submit", "courriel", "emma@mail.localhost", "confirmCourriel", "emma@autre.localhost",
                "password", "Emma-2025", "confirmPassword", "Emma-2025", "question", "1", "reponse", "Medor", "charte", "true");
        assertHas(b, "id=\"premiereConnexion\"", "ne sont pas identiques");
        send(b, "_eventId", "submit", "courriel", "emma@mail.localhost", "confirmCourriel", "emma@mail.localhost",
                "password", "Emma-2025", "confirmPassword", "Emma-2025", "question", "1", "reponse", "Medor", "charte", "true");
        assertNotNull(b.ticket());
        // Later logins accept the password chosen on the form.
        assertNotNull(new Browser().login(CAS, SERVICE, "egarnier", "Emma-2025"));

        final Browser staff = new Browser();
        staff.login(CAS, SERVICE, "aleroy", "Perso-2024");
        send(staff, "_eventId", "submit", "courriel", "antoine@mail.localhost", "confirmCourriel", "antoine@mail.localhost",
                "password", "Antoine-2025", "confirmPassword", "Antoine-2025", "question", "2", "reponse", "Paris", "charte", "true");
        assertNotNull(staff.ticket());
        // For this staff account, the mail the flow sends contains a second password line.
        assertTrue(mail("antoine@mail.localhost").contains("Second mot de passe : "));

        final Browser parent = new Browser();
        parent.login(CAS, SERVICE, "nlefevre", "Parent-2024");
        // The parent's form comes prefilled with the email already on record.
        assertHas(parent, "value=\"nadia.lefevre@mail.localhost\"");
        send(parent, "_eventId", "submit", "courriel", "nadia.lefevre@mail.localhost", "confirmCourriel",
                "nadia.lefevre@mail.localhost", "password", "Nadia-2025", "confirmPassword", "Nadia-2025", "question", "3",
                "reponse", "Jaures", "charte", "true");
        assertNotNull(parent.ticket());
        // The effect of the parent's first login is checked through lines the server writes to
        // cas.log in its directory.
        final String log = file(new File(CAS.dir, "cas.log"));
        assertTrue(log.contains("nadia.lefevre@ent.localhost {") && log.contains("- 1021025@ent.localhost"));
    }

    @Test
    public void job3Charter() throws Exception {
        final Browser b = new Browser();
        b.login(CAS, SERVICE, "jbernard", "Invite-2024");
        // Submitting without ticking the charter keeps the page and shows the reminder.
        send(b, "_eventId", "submit");
        assertHas(b, "id=\"charteForm\"", "accepter la charte");
        send(b, "_eventId", "submit", "charte", "true");
        assertNotNull(b.ticket());
        // Acceptance is stored, so the next login gets a ticket without the charter page.
        assertNotNull(new Browser().login(CAS, SERVICE, "jbernard", "Invite-2024"));
    }

    @Test
    public void job4PasswordRenewal() throws Exception {
        final Browser b = new Browser();
        b.login(CAS, SERVICE, "lfabre", "Reset-2024");
        send(b, "_eventId", "submit", "password", "Lucas-2025", "confirmPassword", "Lucas-2025");
        assertNotNull(b.ticket());
        assertNotNull(new Browser().login(CAS, SERVICE, "lfabre", "Lucas-2025"));
        // After renewal only the new password works.
        assertNull(new Browser().login(CAS, SERVICE, "lfabre", "Reset-2024"));
    }

    @Test
    public void job5LostPassword() throws Exception {
        // Entered through the mdpOubli event, without signing in.
        final Browser b = link("mdpOubli");
        send(b, "_eventId", "submit", "login", "mpetit", "courriel", "marc@autre.localhost");
        assertHas(b, "id=\"mdpOubliId\"", "ne correspond pas");
        // A second login and email pair is refused with the same message.
        send(b, "_eventId", "submit", "login", "pnoel", "courriel", "pierre.noel@mail.localhost");
        assertHas(b, "id=\"mdpOubliId\"", "ne correspond pas");
        // A matching pair leads to the account's security question.
        send(b, "_eventId", "submit", "login", "mpetit", "courriel", "marc.petit@mail.localhost");
        assertHas(b, "Quel est le nom de votre premier animal de compagnie ?");
        send(b, "_eventId", "submit", "reponse", "Rex");
        assertHas(b, "id=\"mdpOubliReponse\"", "est incorrecte");
        // The accepted answer leads back to the login page with a notice that a new password was
        // sent.
        send(b, "_eventId", "submit", "reponse", "medor");
        assertHas(b, "id=\"password\"", "Un nouveau mot de passe vous a");
        // (?s) lets .* span lines. Because the leading .* is greedy, the capture is the token
        // after the last "Mot de passe : " in the mail.
        final String password = mail("marc.petit@mail.localhost").replaceAll("(?s).*Mot de passe : (\\S+).*", "$1");
        b.submit(login(), "_eventId", "submit", "username", "mpetit", "password", password);
        // Signing in with the mailed password leads to the forced renewal page, and the previous
        // password no longer works.
        assertHas(b, "id=\"mdpRenouvellement\"");
        assertNull(new Browser().login(CAS, SERVICE, "mpetit", "Perso-2024"));
    }

    @Test
    public void job6ParentRegistration() throws Exception {
        final Browser b = link("inscription");
        // The error cases in order are an empty code, an unknown code, and a known code with the
        // wrong birth date. The last one gives the same unknown-code message.
        assertHas(add(b, "", "14/03/2008"), "Saisissez le code");
        assertHas(add(b, "ZZZZZZZZZ", "14/03/2008"), "Code d'activation inconnu");
        assertHas(add(b, "A7K2M9P4Q", "01/01/2008"), "Code d'activation inconnu");
        add(b, "A7K2M9P4Q", "14/03/2008");
        // A valid code and birth date list the child and name the parent account the registration
        // will use.
        assertHas(b, "<li>Lea MARTIN A7K2M9P4Q</li>", "Sophie MARTIN (smartin)");
        // The child is deleted and then added again, to check that the list empties and fills.
        send(b, "_eventId_delete", "", "eleveIdDelete", "A7K2M9P4Q");
        assertHas(b, "<ul id=\"enfants\"></ul>");
        add(b, "A7K2M9P4Q", "14/03/2008");
        // This code is already linked to another parent account, which the page reports and
        // cas.log records below.
        assertHas(add(b, "C5P9S4V7X", "02/07/2005"), "autre compte parent");
        send(b, "_eventId_submit", "", "courriel", "sophie@mail.localhost", "confirmCourriel", "sophie@mail.localhost",
                "password", "Sophie-2025", "confirmPassword", "Sophie-2025", "question", "2", "reponse", "Lyon",
                "confirmConditions", "true");
        assertNotNull(b.ticket());
        // The confirmation mail names the login of the account.
        assertTrue(mail("sophie@mail.localhost").contains("Identifiant : smartin"));
        final String log = file(new File(CAS.dir, "cas.log"));
        // Matched exactly, including the three spaces before the account list.
        assertTrue(log.contains("parents multiples pour le code C5P9S4V7X : Sophie MARTIN   comptes [1011025, 1002025]"));
        assertTrue(log.contains("parent 1002025 rattache au groupe 503") && log.contains("sophie.martin@ent.localhost {"));
        assertNotNull(new Browser().login(CAS, SERVICE, "smartin", "Sophie-2025"));
    }

    @Test
    public void job7AddingAChildWhenSignedIn() throws Exception {
        final Browser b = link("inscription");
        // Without a session, adding this code asks the visitor to sign in first, and signing in
        // returns to the add-child step.
        assertHas(add(b, "C5P9S4V7X", "02/07/2005"), "connectez-vous pour ajouter l'enfant");
        b.submit(login(), "_eventId", "submit", "username", "pmartin", "password", "Parent-2024");
        assertHas(b, "id=\"inscriptionAjoutEleve\"");
        // No birth date is sent here, because the parent is already signed in.
        send(b, "_eventId_add", "", "eleveIdAdd", "C5P9S4V7X");
        assertHas(b, "<li>Tom MARTIN C5P9S4V7X</li>");
        send(b, "_eventId_submit", "", "confirmConditions", "true");
        assertNotNull(b.ticket());
        final String log = file(new File(CAS.dir, "cas.log"));
        // The log confirms who validated the code and which group the parent joined.
        assertTrue(log.contains("code d'activation C5P9S4V7X valide par 1011025"));
        assertTrue(log.contains("parent 1011025 rattache au groupe 507"));
    }
}
