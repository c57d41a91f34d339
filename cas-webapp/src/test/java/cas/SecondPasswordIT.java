/*
 * Tests the second-password authentication manager without a running server: the bean files are
 * loaded into a plain Spring factory and the manager bean is fetched by name. Wrong passwords
 * raise BadCredentialsAuthenticationException. The right password after two failures succeeds and
 * resets the count. After three failures in a row, even the right password is refused.
 */
package cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.jasig.cas.authentication.AuthenticationManagerEnt;
import org.jasig.cas.authentication.handler.BadCredentialsAuthenticationException;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

/**
 * Job: the second password (AuthenticationLevel2) through the server's own manager bean, built here from the war's
 * bean definitions (no URL of the server uses it).
 */
public class SecondPasswordIT {

    @Test
    public void rightPasswordPassesWrongOnesAreCountedAndTheThirdBlocks() throws Exception {
        final DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        final XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(beans);
        // Both files go into one factory, so beans of the second file may refer to beans defined
        // in the first.
        reader.loadBeanDefinitions(new FileSystemResource("target/cas/WEB-INF/spring-configuration/socleContext.xml"));
        reader.loadBeanDefinitions(new FileSystemResource("target/cas/WEB-INF/spring-configuration/validation.xml"));
        final AuthenticationManagerEnt manager = beans.getBean("secondPasswordAuthenticationManager", AuthenticationManagerEnt.class);

        for (int round = 0; round < 2; round++) {
            // two failures, then the right one: accepted, and the count starts again
            refused(manager, "Second-2023");
            refused(manager, "Second-2023");
            // Repeating the round shows the count restarts on success; otherwise the second round
            // would reach three or four failures and be blocked.
            assertEquals("UT1003025", manager.authenticate(credentials("Second-2024"), "CRIF").getPrincipal().getId());
        }
        for (int i = 0; i < 3; i++) {
            refused(manager, "Second-2023");
        }
        // After three consecutive failures the right password is refused as well.
        refused(manager, "Second-2024");
    }

    private static UsernamePasswordCredentials credentials(final String password) {
        final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
        credentials.setUsername("UT1003025");
        credentials.setPassword(password);
        return credentials;
    }

    /**
     * Passes only when authenticate throws BadCredentialsAuthenticationException; any other
     * exception propagates and fails the test.
     */
    private static void refused(final AuthenticationManagerEnt manager, final String password) throws Exception {
        try {
            manager.authenticate(credentials(password), "CRIF");
            fail(password + " accepted");
        } catch (final BadCredentialsAuthenticationException refused) {
            // refused
        }
    }
}
