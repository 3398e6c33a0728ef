/*
 * Stand-in for a Windows domain controller, which can't be had here. It is built on UnboundID's
 * in-memory LDAP server and does only what DomainLoginModule expects of a domain controller:
 * plain LDAP and LDAPS on loopback, the latter with a self-signed certificate for "localhost"
 * that it writes to a truststore file; a simple bind as "user@domain" binds the entry with that
 * userPrincipalName; a failed bind answers result 49 with the "data <code>" sub-code of the
 * failure (525 unknown user, 52e wrong password); searches are answered from the given LDIF.
 */
package de.melletor.common.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

public class DomainControllerStandIn {

    private static final String ALIAS = "server";
    private static final char[] PIN = "changeit".toCharArray();

    private final String _baseDN;
    private final InMemoryDirectoryServer _server;
    private final File _truststore;

    /**
     * Starts the server. A port of 0 takes any free port.
     */
    public DomainControllerStandIn(String baseDN, String ldifFile, int ldapPort, int ldapsPort) throws Exception {
        _baseDN = baseDN;
        File keystore = File.createTempFile("domain-controller", ".keystore");
        keystore.delete();
        keystore.deleteOnExit();
        ResultCode generated = ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate",
                "--keystore", keystore.getPath(), "--keystore-password", new String(PIN), "--keystore-type", "JKS",
                "--alias", ALIAS, "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
        if (generated != ResultCode.SUCCESS) {
            throw new IllegalStateException("No certificate: " + generated);
        }

        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PIN);
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        _truststore = File.createTempFile("domain-controller", ".truststore");
        _truststore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(_truststore)) {
            trust.store(out, PIN);
        }

        SSLUtil sslUtil = new SSLUtil(new KeyStoreKeyManager(keystore, PIN, "JKS", ALIAS), null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        // Entries of a domain controller, such as objectClass=user, are not in the standard schema.
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, ldapPort, null),
                InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, ldapsPort,
                        sslUtil.createSSLServerSocketFactory(), null));
        config.addInMemoryOperationInterceptor(new UserPrincipalNameBind());
        _server = new InMemoryDirectoryServer(config);
        _server.importFromLDIF(true, ldifFile);
        _server.startListening();
    }

    public int getLdapPort() {
        return _server.getListenPort("LDAP");
    }

    public int getLdapsPort() {
        return _server.getListenPort("LDAPS");
    }

    /**
     * A JKS file holding the server's certificate; it loads with a null password.
     */
    public String getTruststore() {
        return _truststore.getAbsolutePath();
    }

    public void shutDown() {
        _server.shutDown(true);
    }

    private static String bindError(String code, String name) {
        return "AcceptSecurityContext error, data " + code + ", bind of " + name;
    }

    private class UserPrincipalNameBind extends InMemoryOperationInterceptor {

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            List<SearchResultEntry> users = _server.search(_baseDN, SearchScope.SUB,
                    Filter.createEqualityFilter("userPrincipalName", bind.getBindDN())).getSearchEntries();
            if (users.isEmpty()) {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, bindError("525", bind.getBindDN()));
            }
            request.setRequest(new SimpleBindRequest(users.get(0).getDN(), bind.getPassword().getValue()));
        }

        @Override
        public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
            BindResult bindResult = result.getResult();
            if (bindResult.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
                result.setResult(new BindResult(bindResult.getMessageID(), ResultCode.INVALID_CREDENTIALS,
                        bindError("52e", result.getRequest().getBindDN()), null, null, null));
            }
        }
    }

    /**
     * Arguments: base DN, LDIF file, LDAP port, LDAPS port (0 for any free port). Runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        DomainControllerStandIn dc = new DomainControllerStandIn(args[0], args[1], Integer.parseInt(args[2]),
                Integer.parseInt(args[3]));
        System.out.println("LDAP port: " + dc.getLdapPort());
        System.out.println("LDAPS port: " + dc.getLdapsPort());
        System.out.println("Truststore: " + dc.getTruststore());
    }
}
