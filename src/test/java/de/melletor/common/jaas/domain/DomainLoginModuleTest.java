/*
 * Checks DomainLoginModule through JAAS against an in-memory LDAP directory that is started once
 * for the class from src/test/resources/domain.ldif and offers plain LDAP and LDAPS on loopback.
 * options builds one module's option map, context turns several maps into a chain of REQUIRED
 * entries behind a private Configuration and a callback handler that counts its calls in asked,
 * and login and failedLogin run that chain through a LoginContext. The remaining tests drive one
 * module's initialize, login, commit and abort by hand with a prefilled shared state map, as a
 * later module in a chain would see it.
 */
package de.melletor.common.jaas.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melletor.common.ssl.DynamicSSLContextSocketFactory;
import de.melletor.common.stubs.DomainControllerStandIn;

import java.io.File;
import java.net.SocketException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DomainLoginModuleTest {

    /**
     * Shared by all tests: set in startDomainController before the first test runs and shut down
     * after the last.
     */
    private static DomainControllerStandIn domainController;

    /** Number of times the callback handler was asked. */
    private int asked;

    @BeforeClass
    public static void startDomainController() throws Exception {
        // Ports of 0 let the server take any free LDAP and LDAPS ports, read back through
        // getLdapPort and getLdapsPort; the relative LDIF path resolves against the working
        // directory, so the tests depend on running from the directory that holds src.
        domainController = new DomainControllerStandIn("DC=example,DC=com",
                new File("src/test/resources/domain.ldif").getAbsolutePath(), 0, 0);
    }

    @AfterClass
    public static void stopDomainController() {
        domainController.shutDown();
    }

    /** The options as a user sets them for an LDAPS login against the stand-in; pairs given override. */
    private static Map<String, String> options(String... overrides) {
        Map<String, String> options = new HashMap<>();
        options.put("domain", "example.com");
        options.put("domainControllers", "localhost");
        // The LDAPS port goes with ssl=true; a test that switches to plain LDAP must override port
        // and ssl together, as failuresAreReadable does.
        options.put("port", String.valueOf(domainController.getLdapsPort()));
        options.put("ssl", "true");
        options.put("truststore", domainController.getTruststore());
        // Overrides are read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name; a name that is already set replaces the
        // default, e.g. options("port", "1") keeps everything but the port.
        for (int i = 0; i < overrides.length; i += 2) {
            options.put(overrides[i], overrides[i + 1]);
        }
        return options;
    }

    /**
     * Each map becomes one REQUIRED entry in the given order, so every module must succeed for the
     * whole login to succeed.
     */
    private LoginContext context(Subject subject, final String user, final String password, Map<String, ?>... modules)
            throws LoginException {
        final AppConfigurationEntry[] entries = new AppConfigurationEntry[modules.length];
        for (int i = 0; i < modules.length; i++) {
            entries[i] = new AppConfigurationEntry(DomainLoginModule.class.getName(),
                    LoginModuleControlFlag.REQUIRED, modules[i]);
        }
        // The handler assumes the module asks for a NameCallback and then a PasswordCallback in
        // that order; any other array throws ClassCastException or ArrayIndexOutOfBoundsException.
        // Each call counts once in asked, which the first-pass tests check.
        CallbackHandler handler = (Callback[] callbacks) -> {
            asked++;
            ((NameCallback) callbacks[0]).setName(user);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        };
        // The anonymous Configuration returns the same entries for any application name, so the
        // name "domain" needs no JAAS configuration file.
        return new LoginContext("domain", subject, handler, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries;
            }
        });
    }

    private Subject login(String user, String password, Map<String, ?>... modules) throws LoginException {
        LoginContext context = context(new Subject(), user, password, modules);
        context.login();
        // The subject given to the context, now holding whatever principals the chain's commits
        // added.
        return context.getSubject();
    }

    private String failedLogin(String user, String password, Map<String, ?>... modules) {
        // assertThrows fails the test if no LoginException comes and otherwise returns it; the
        // message may be null, which failuresAreReadable checks for the unreachable port.
        return assertThrows(LoginException.class, () -> login(user, password, modules)).getMessage();
    }

    @Test
    public void loginRegistersUserGroupsAndAttributes() throws Exception {
        // The name goes in as "JDoe" and must come out lower-cased; groupsParentGroup names an
        // extra group expected to hold the user's other groups, and addUserAttributes lists
        // attribute names separated by a space.
        Subject subject = login("JDoe", "secret", options("normalizeUserName", "lower",
                "groupsParentGroup", "Domain", "addUserAttributes", "mail telephoneNumber"));

        Set<UserPrincipal> users = subject.getPrincipals(UserPrincipal.class);
        assertEquals(1, users.size());
        UserPrincipal user = users.iterator().next();
        assertEquals("jdoe", user.getName());
        assertEquals("jane@example.com", user.getAttributes().get("mail"));
        assertEquals("12345", user.getAttributes().get("telephoneNumber"));

        // The user's own groups from domain.ldif, matched against the subject's principals through
        // GroupPrincipal's equality.
        Set<GroupPrincipal> memberOf = new HashSet<>(Arrays.asList(new GroupPrincipal("Admins"), new GroupPrincipal("Staff")));
        // A copy, so the parent group can be removed below without touching the subject.
        Set<GroupPrincipal> groups = new HashSet<>(subject.getPrincipals(GroupPrincipal.class));
        for (GroupPrincipal group : groups) {
            if (group.getName().equals("Domain")) {
                // The parent group must list exactly Admins and Staff as its members.
                assertEquals(memberOf, new HashSet<>(Collections.list(group.members())));
            }
        }
        // The parent group comes in addition to the member groups: removing it must succeed and
        // leave exactly Admins and Staff.
        assertTrue(groups.remove(new GroupPrincipal("Domain")));
        assertEquals(memberOf, groups);
    }

    @Test
    public void failuresAreReadable() {
        // Plain LDAP needs its own port and ssl=false, and the truststore is emptied as well.
        Map<String, String> ldap = options("ssl", "false", "port", String.valueOf(domainController.getLdapPort()),
                "truststore", "");
        // Both bind failures come back from the directory as invalid credentials with different
        // sub-codes; the module must turn each into its own readable message.
        assertEquals("Unable to authenticate: invalid credentials", failedLogin("jdoe", "wrong", ldap));
        assertEquals("Unable to authenticate: user not found", failedLogin("nobody", "secret", options()));
        // port 1 has no server: a message would tell of a connection that was tried
        assertNull(failedLogin("jdoe", "", options("port", "1")));
        // without the truststore the self-signed certificate is not trusted
        failedLogin("jdoe", "secret", options("truststore", ""));
    }

    @Test
    public void secondModuleUsesTheFirstPass() throws Exception {
        // The first module stores the password in the shared state and the second takes it from
        // there with useFirstPass, here with the truststore given as a file: URI rather than a
        // plain path.
        Subject subject = login("jdoe", "secret", options("storePass", "true"),
                options("useFirstPass", "true", "truststore", new File(domainController.getTruststore()).toURI().toString()));
        // JUnit makes a new test instance for each test, so asked starts at 0; one call means only
        // the first module used the handler, and only one UserPrincipal ends up in the subject
        // though both modules log the same user in.
        assertEquals(1, asked);
        assertEquals(1, subject.getPrincipals(UserPrincipal.class).size());
    }

    @Test
    public void tryFirstPassFallsBackToTheHandler() throws Exception {
        // With nothing in the shared state, tryFirstPass must fall back to asking the handler,
        // once.
        login("jdoe", "secret", options("tryFirstPass", "true"));
        assertEquals(1, asked);
    }

    @Test
    public void useFirstPassAloneFailsWithoutSharedUser() {
        // useFirstPass with an empty shared state must fail without ever calling the handler.
        failedLogin("jdoe", "secret", options("useFirstPass", "true"));
        assertEquals(0, asked);
    }

    @Test
    public void failingSecondModuleAbortsTheFirst() {
        Subject subject = new Subject();
        // The second module is set to another domain, so its login fails and, all entries being
        // REQUIRED, the context aborts the first module too.
        assertThrows(LoginException.class, () -> context(subject, "jdoe", "secret", options("storePass", "true"),
                options("useFirstPass", "true", "domain", "other.example.com")).login());
        // Nothing was committed, so the subject must stay empty.
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    public void logoutRemovesOnlyTheAddedPrincipals() throws Exception {
        Principal own = new UserPrincipal("own");
        Subject subject = new Subject();
        subject.getPrincipals().add(own);
        // Default options, so the login adds its principals beside the one already present.
        LoginContext context = context(subject, "jdoe", "secret", options());
        context.login();
        // The own principal plus the three the login added.
        assertEquals(4, subject.getPrincipals().size());
        context.logout();
        // Logout must remove exactly what login added and leave the principal that was there
        // before.
        assertEquals(Collections.singleton(own), subject.getPrincipals());
    }

    @Test
    public void sharedStateIsStoredAndCleared() throws Exception {
        Map<String, Object> sharedState = new HashMap<>();
        // clearPass is expected to empty the shared state on commit, including the name and
        // password firstPassModule put there.
        DomainLoginModule module = firstPassModule(new Subject(), sharedState, "useFirstPass", "true", "storePass", "true", "clearPass", "true");
        assertTrue(module.login());
        // After login the authenticated name sits under the module's own key, beside the standard
        // javax.security.auth.login keys.
        assertEquals("jdoe", sharedState.get("de.melletor.common.jaas.authenticated.user"));
        module.commit();
        assertTrue(sharedState.isEmpty());
    }

    /** A module that takes name and password from the shared state, as a second module in a chain does. */
    private static DomainLoginModule firstPassModule(Subject subject, Map<String, Object> sharedState, String... options) {
        // The standard JAAS shared-state keys for name and password; the password goes in as a
        // char array, the form a PasswordCallback gives.
        sharedState.put("javax.security.auth.login.name", "jdoe");
        sharedState.put("javax.security.auth.login.password", "secret".toCharArray());
        DomainLoginModule module = new DomainLoginModule();
        // No callback handler is passed, so login must work from the shared state alone;
        // options(options) still adds the LDAPS defaults.
        module.initialize(subject, null, sharedState, options(options));
        return module;
    }

    @Test
    public void storesTheUserItAuthenticated() throws Exception {
        Map<String, Object> sharedState = new HashMap<>();
        DomainLoginModule module = firstPassModule(new Subject(), sharedState, "useFirstPass", "true", "storePass", "true");
        // an earlier module authenticated jdoe; the name in the shared state is another one
        sharedState.put("de.melletor.common.jaas.authenticated.user", "jdoe");
        sharedState.put("javax.security.auth.login.name", "nobody");
        // login still succeeds, and the stored name stays jdoe rather than taking the shared name.
        assertTrue(module.login());
        assertEquals("jdoe", sharedState.get("de.melletor.common.jaas.authenticated.user"));
    }

    @Test
    public void abortAfterCommitRemovesThePrincipals() throws Exception {
        Subject subject = new Subject();
        DomainLoginModule module = firstPassModule(subject, new HashMap<>(), "useFirstPass", "true");
        assertTrue(module.login());
        // commit alone has put the principals in the subject; abort must take them out again.
        assertTrue(module.commit());
        // another module's commit failed, so the login context aborts this one too
        assertTrue(module.abort());
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    public void socketFactoryWithoutContextFails() throws Exception {
        // With no SSL context set, the factory from getDefault must fail with a SocketException
        // when asked for a socket to the LDAPS port.
        DynamicSSLContextSocketFactory.removeSSLContext();
        SocketFactory factory = DynamicSSLContextSocketFactory.getDefault();
        assertThrows(SocketException.class, () -> factory.createSocket("localhost", domainController.getLdapsPort()));
    }
}
