package org.jasig.cas.util;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.valnorex.socle.api.annuaire.business.TestBusiness;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet de base permettant de tester l association serveur / application. Les tests peuvent etre desactives via
 * les setters.
 * <p>
 * <b>Exemple de déclaration dans le web.xml :</b>
 *
 * <pre>
 * &lt;servlet&gt;
 *   &lt;servlet-name&gt;maintenanceServlet&lt;/servlet-name&gt;
 *   &lt;servlet-class&gt;org.jasig.cas.util.MaintenanceServlet&lt;/servlet-class&gt;
 *   &lt;load-on-startup&gt;0&lt;/load-on-startup&gt;
 * &lt;/servlet&gt;
 * &lt;servlet-mapping&gt;
 *   &lt;servlet-name&gt;maintenanceServlet&lt;/servlet-name&gt;
 *   &lt;url-pattern&gt;/maintenance/*&lt;/url-pattern&gt;
 * &lt;/servlet-mapping&gt;
 * </pre>
 */
public class MaintenanceServlet extends HttpServlet {
    /**
     * These four fields are static, so every servlet instance and every request shares them and
     * sees the last value written. nomMachineStr is rewritten at the start of each request.
     */
    protected static String nomMachineStr;

    /**
     * Set by the one-argument constructor. Otherwise it is filled once from the pom artifactId and
     * then kept for all later requests.
     */
    private static String nomApplicationStr;

    /**
     * Read again from pom.properties on every request. It keeps its previous value if the file
     * cannot be found or read.
     */
    private static String versionStr;

    /**
     * Holds the dd/MM/yyyy form of the pom timestamp, or "" when no date line parses.
     */
    private static String dateStr;

    /** Constantes de configuration */
    private static final String SQL_MAP = "sqlMap";

    /** propriete de version du pom */
    private static final String PROPRIETE_VERSION = "version";

    /** propriete de nom du pom */
    private static final String PROPRIETE_NOM = "artifactId";

    /** serialVersionUID */
    private static final long serialVersionUID = -5380677179109550397L;

    /**
     * @param nomApplicationStr nom de l'application
     */
    public MaintenanceServlet(String nomApplicationStr) {
        super();
        // This assigns the static field through this, so it also renames the application for every
        // other instance.
        this.nomApplicationStr = nomApplicationStr;
    }

    /**
     * The container uses this constructor when the servlet is declared in web.xml. The application
     * name then comes from the pom artifactId.
     */
    public MaintenanceServlet() {
        super();
    }

    /**
     * Context d'application
     */
    protected WebApplicationContext webApplicationContext = null;

    /**
     * Assigned only by testChargementConfig and then read by testServeurFichier and autreTest. If
     * the config test has never run, this is null, and those checks fall into their catch and
     * report ECHEC.
     */
    public static ConfigAppli configAppli = null;

    /** PrintWriter de la reponse */
    protected PrintWriter out;

    /**
     * LABEL_OK
     */
    private static final String LABEL_OK = "OK";

    /**
     * LABEL_KO
     */
    private static final String LABEL_KO = "ECHEC";

    /**
     * Indique si le test de l'admin est effectue
     */
    private static boolean testAdministration = true;

    /**
     * Indique si le test de l'annuaire est effectue
     */
    private static boolean testAnnuaire = true;

    /**
     * Indique si le test de la configuration est effectue
     */
    private static boolean testConfig = true;

    /**
     * Indique si le test du serveur est effectue
     */
    private static boolean testServeur = true;

    private static boolean testSqlMap = true;

    /**
     * Initialisation du context
     *
     * @param resp http resp
     *
     * @throws Exception exception
     */
    protected void initialisationContextEtSortie(HttpServletResponse resp)
            throws Exception {
        // Initialisation du context d application
        webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletConfig()
                .getServletContext());
        // Preparation de la reponse
        resp.setContentType("text/html");
        // ajouterTest prints to this writer, so this method must run before any test line is
        // written.
        out = resp.getWriter();
        // Recuperation de nom de la machine
        nomMachineStr = InetAddress.getLocalHost().getHostName();
    }

    /**
     * testAnnuaire
     *
     * @return boolean
     */
    private boolean testAnnuaire() {
        // Any failure is reported as false: a missing bean, a failed cast, or an exception thrown
        // by the test itself.
        try {
            TestBusiness testBusiness = (TestBusiness) webApplicationContext.getBean("testAnnuaireBusiness");
            return testBusiness.testAnnuaire();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * testAdministration
     *
     * @return boolean
     */
    private boolean testAdministration() {
        try {
            // Fully qualified because the annuaire TestBusiness is already imported under the same
            // simple name.
            org.valnorex.socle.api.admin.business.TestBusiness testBusiness = (org.valnorex.socle.api.admin.business.TestBusiness) webApplicationContext.getBean("testAdministrationBusiness");
            return testBusiness.testAdministration();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * testSqlMap
     *
     * @return boolean
     */
    private boolean testSqlMap() {
        try {
            SqlMapClient sqlMapClient = (SqlMapClient) webApplicationContext.getBean(SQL_MAP);
            // Success only means the query ran. Its result is never read.
            Connection connection = sqlMapClient.getDataSource().getConnection();
            Statement statement = connection.createStatement();
            statement.executeQuery("select count(1) from pg_tables");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * testServeurFichier
     *
     * @return boolean
     */
    private boolean testServeurFichier() {
        try {
            String cheminStr = configAppli.getProprieteStr(
                    "CHEMIN_FICHIERS_COMMUN", "fmk-core-ent", null);
            // FileWriter overwrites any existing test.txt in the configured directory.
            File fichier = new File(cheminStr + "/test.txt");
            FileWriter writer = new FileWriter(fichier);
            writer.write("test");
            writer.close();
            // Registered before the immediate delete, so the file is still removed at JVM exit if
            // delete() fails.
            fichier.deleteOnExit();
            fichier.delete();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * testChargementConfig
     *
     * @return boolean
     */
    private boolean testChargementConfig() {
        try {
            // This also stores the bean in the static configAppli that later checks depend on. It
            // must therefore run before autreTest.
            configAppli = (ConfigAppli) webApplicationContext.getBean("configAppli");
            if (configAppli == null || !configAppli.isConfigCharge()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * parcoursDossierPom
     *
     * @param file file
     *
     * @return le fichier pom.properties trouve, ou null
     */
    private File parcoursDossierPom(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                // listFiles order depends on the filesystem. With several pom.properties below the
                // folder, which one is returned is not fixed.
                File[] listFils = file.listFiles();
                // An empty directory falls through to the final return null.
                if (listFils.length > 0) {
                    for (File fils : listFils) {
                        File retourFile = parcoursDossierPom(fils);
                        if (retourFile != null) {
                            return retourFile;
                        }
                    }
                    return null;
                }
            } else {
                if (file.getName().endsWith("pom.properties")) {
                    return file;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * testRecupererPom : recupere la version, le nom et la date du pom.properties
     */
    private void testRecupererPom() {

        try {
            // getRealPath can return null when the application is not deployed unpacked. The outer
            // catch then leaves version and date unchanged.
            String url = getServletContext().getRealPath("/META-INF/maven");
            File file = new File(url);
            File pomPropertiesFile = parcoursDossierPom(file);
            if (pomPropertiesFile != null) {
                Properties proprietePom = new Properties();
                FileInputStream pomStream = new FileInputStream(pomPropertiesFile);
                proprietePom.load(pomStream);
                pomStream.close();
                versionStr = proprietePom.getProperty(PROPRIETE_VERSION);
                // The artifactId is used only when no name was given to the constructor.
                if (nomApplicationStr == null || nomApplicationStr.length() <= 0) {
                    nomApplicationStr = proprietePom.getProperty(PROPRIETE_NOM);
                }
                // Reset so that a file with no parsable date line produces no date column.
                dateStr = "";
                FileInputStream fstream = new FileInputStream(pomPropertiesFile);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                /* lecture du fichier ligne par ligne */
                while ((strLine = br.readLine()) != null) {   
                    // Every line containing '#' is tried, and substring(1) assumes '#' is the
                    // first character. A comment line that is not a date resets dateStr to "", so
                    // the last '#' line decides. With a "#Generated by Maven" line placed after
                    // the timestamp line, no date is shown.
                    if (strLine.indexOf("#") >= 0) {
                        // Locale.US lets English day and month names parse whatever the server
                        // locale is.
                        DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
                        Date datePom;
                        try {
                            datePom = dateFormat.parse(strLine.substring(1));
                            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            dateStr = dateFormat.format(datePom);
                        } catch (Exception e) {
                            dateStr = "";
                        }
                    }
                }
                in.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * ajouterTest
     *
     * @param titreStr
     * @param testBln
     */
    protected void ajouterTest(String titreStr, boolean testBln)
            throws Exception {
        // Emits one line per test: machine;[application;][version;][date;]title;OK|ECHEC; with the
        // empty optional columns omitted. The column count can vary, for example "host;appli;Base
        // annuaire;OK;" when version and date are empty.
        out.print(nomMachineStr);
        out.print(";");
        if (nomApplicationStr != null && nomApplicationStr.length() > 0) {
            out.print(nomApplicationStr);
            out.print(";");
        }
        if (versionStr != null && versionStr.length() > 0) {
            out.print(versionStr);
            out.print(";");
        }
        if (dateStr != null && dateStr.length() > 0) {
            out.print(dateStr);
            out.print(";");
        }
        out.print(titreStr);
        out.print(";");
        if (testBln) {
            out.print(LABEL_OK);
        } else {
            out.print(LABEL_KO);
        }
        out.println(";");

    }

    /**
     * main
     *
     * @param req
     * @param resp
     *
     * @throws Exception
     */
    private synchronized void main(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        // Order matters. The context and writer come first, the pom fields are read before any
        // line is printed, and the config test runs before autreTest, which reads configAppli.
        // The writer is kept in a field, so one request is answered at a time.
        initialisationContextEtSortie(resp);
        testRecupererPom();
        if (testAnnuaire) {
            ajouterTest("Base annuaire", testAnnuaire());
        }
        if (testAdministration) {
            ajouterTest("Base administration", testAdministration());
        }
        if (testConfig) {
            ajouterTest("Chargement de la config", testChargementConfig());
        }
        // Runs on every request with no enabling flag. It is protected so subclasses can replace
        // or extend the extra checks.
        autreTest();
    }

    /**
     * autreTest
     *
     * @throws Exception
     */
    protected void autreTest()
            throws Exception {
        boolean wsBln = false;
        try {
            URL url = new URL(configAppli.getProprieteStr(ConstantesCasServer.URL_WEBSERVICE));
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // The check passes if any line of the response contains this name anywhere. Every
                // exception, including a null configAppli, counts as ECHEC.
                if (line.indexOf("Portal_UserService") >= 0) {
                    wsBln = true;
                }
            }
            br.close();
        } catch (Exception e) {
            wsBln = false;
        }
        ajouterTest("WebService Portal_UserService", wsBln);
    }


    /**
     * {@inheritDoc}
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Exceptions are only printed to the server log. The response keeps its default status, so
        // clients must read the OK/ECHEC lines rather than the HTTP code.
        try {
            main(req, resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            main(req, resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param testAdministration the testAdministration to set
     */
    public void setTestAdministration(boolean testAdministration) {
        // These setters write static flags through this, so they change which tests run for every
        // instance.
        this.testAdministration = testAdministration;
    }

    /**
     * @param testAnnuaire the testAnnuaire to set
     */
    public void setTestAnnuaire(boolean testAnnuaire) {
        this.testAnnuaire = testAnnuaire;
    }

    /**
     * @param testConfig the testConfig to set
     */
    public void setTestConfig(boolean testConfig) {
        this.testConfig = testConfig;
    }

    /**
     * @param testServeur the testServeur to set
     */
    public void setTestServeur(boolean testServeur) {
        this.testServeur = testServeur;
    }

}
