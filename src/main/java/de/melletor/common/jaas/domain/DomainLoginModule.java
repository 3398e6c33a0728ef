/*
 * Authenticates a user name and password by an LDAP simple bind, as user@domain, against the
 * domain controllers of a directory domain. It then registers the user and, if configured, the
 * user's groups and selected attributes as principals. initialize turns the module options into
 * fields and must run before attemptAuthentication, which reads them. attemptAuthentication takes
 * the domain from the options or from the local host name and reverse DNS. It takes the
 * controllers from the options or from DNS SRV records, binds against each in turn until one
 * accepts, then searches the user by sAMAccountName over the bound context. When a truststore is
 * configured, its SSLContext is handed to DynamicSSLContextSocketFactory for the bind and removed
 * again in the finally block.
 */
package de.melletor.common.jaas.domain;

import de.melletor.common.jaas.AbstractUserPasswordLoginModule;
import de.melletor.common.ssl.DynamicSSLContextSocketFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.NamingManager;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class DomainLoginModule extends AbstractUserPasswordLoginModule {

    /**
     * Turns the "data" sub-code of an LDAP error 49 into readable text; loginFailedException is
     * the only reader.
     */
    private static final Map<String, String> ERROR_CODES = new HashMap<String, String>() {
        {
            put("525", "user not found");
            put("52e", "invalid credentials");
            put("530", "not permitted to logon at this time");
            put("531", "not permitted to logon at this workstation");
            put("532", "password expired");
            put("533", "account disabled");
            put("701", "account expired");
            put("773", "user must reset password");
            put("775", "user account locked");
        }
    };

    private static final String INITIAL_CONTEXT_FACTORY = "initialContextFactory";
    private static final String DOMAIN = "domain";
    private static final String DOMAIN_CONTROLLERS = "domainControllers";
    private static final String SSL = "ssl";
    private static final String TRUSTSTORE = "truststore";
    private static final String PORT = "port";
    private static final String FOLLOW_REFERRALS = "followReferrals";
    private static final String NORMALIZE_USER_NAME = "normalizeUserName";
    private static final String USER_SEARCH_BASE = "userSearchBase";
    private static final String USER_SEARCH_SUBTREE = "userSearchSubtree";
    private static final String ADD_GROUPS = "addGroups";
    private static final String GROUPS_PARENT_GROUP = "groupsParentGroup";
    private static final String ADD_USER_ATTRIBUTES = "addUserAttributes";

    private String _initialContextFactory;
    private String _domain;
    private String[] _domainControllers;
    private boolean _ssl;
    private SSLContext _sslContext;
    private int _port;
    private boolean _followReferrals;
    private String _normalizeUserName;
    private String _userSearchBase;
    private boolean _userSearchSubtree;
    private boolean _addGroups;
    private String _groupsParentGroup;
    private String[] _addUserAttributes;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {

        super.initialize(subject, callbackHandler, sharedState, options);
        _initialContextFactory = getOption(options, INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        _domain = getOption(options, DOMAIN, null);

        // Reset before parsing, so an absent or blank option leaves null, and
        // attemptAuthentication then falls back to a DNS SRV lookup.
        _domainControllers = null;
        String domainControllers = getOption(options, DOMAIN_CONTROLLERS, null);
        if (domainControllers != null) {
            // Splits on single spaces, so runs of spaces yield empty tokens, which are skipped;
            // "dc1  dc2" gives two entries.
            String[] tokens = domainControllers.split(" ");
            List<String> domainControllerList = new ArrayList<>();
            for (String token : tokens) {
                if (!token.isEmpty()) {
                    domainControllerList.add(token);
                }
            }
            if (!domainControllerList.isEmpty()) {
                _domainControllers = domainControllerList.toArray(new String[domainControllerList.size()]);
            }
        }

        // The SSL option defaults to true; any value other than a case-insensitive "true" turns it
        // off.
        _ssl = Boolean.parseBoolean(getOption(options, SSL, "true"));

        _sslContext = null;
        String truststore = getOption(options, TRUSTSTORE, null);
        // A truststore that fails to load is only logged and leaves _sslContext null, so the bind
        // then uses the default socket factory.
        if (truststore != null && !truststore.isEmpty()) {
            try {
                _sslContext = DynamicSSLContextSocketFactory.createSSLContext(truststore);
            } catch (Exception e) {
                getLogger().error("Could not create SSLContext for truststore " + truststore, e);
            }
        }

        // The default 0 means no port is added to the provider URL, so the scheme's default port
        // applies; a non-numeric value makes parseInt throw.
        _port = Integer.parseInt(getOption(options, PORT, "0"));

        _followReferrals = Boolean.parseBoolean(getOption(options, FOLLOW_REFERRALS, "true"));

        // Only "upper" or "lower", in any case, change the user name; every other value leaves it
        // as typed.
        _normalizeUserName = getOption(options, NORMALIZE_USER_NAME, null);

        _userSearchBase = getOption(options, USER_SEARCH_BASE, "");

        _userSearchSubtree = Boolean.parseBoolean(getOption(options, USER_SEARCH_SUBTREE, "true"));

        _addGroups = Boolean.parseBoolean(getOption(options, ADD_GROUPS, "true"));

        _groupsParentGroup = getOption(options, GROUPS_PARENT_GROUP, null);

        String addUserAttributes = getOption(options, ADD_USER_ATTRIBUTES, null);
        if (addUserAttributes != null) {
            // A blank value gives an empty array, which the login treats like no attributes.
            // Otherwise the names are split on any run of whitespace.
            if (addUserAttributes.trim().isEmpty()) {
                _addUserAttributes = new String[0];
            } else {
                _addUserAttributes = addUserAttributes.split("\\s+");
            }
        }

        if (getLogger().isDebugEnabled()) {
            StringBuilder message = new StringBuilder();
            message.append(INITIAL_CONTEXT_FACTORY).append("=").append(_initialContextFactory).append(" ");
            message.append(DOMAIN).append("=").append(_domain).append(" ");
            message.append(SSL).append("=").append(_ssl).append(" ");
            message.append(TRUSTSTORE).append("=").append(truststore).append(" ");
            message.append(PORT).append("=").append(_port).append(" ");
            message.append(FOLLOW_REFERRALS).append("=").append(getOption(options, FOLLOW_REFERRALS, "true")).append(" ");
            message.append(NORMALIZE_USER_NAME).append("=").append(_normalizeUserName).append(" ");
            message.append(USER_SEARCH_BASE).append("=").append(_userSearchBase).append(" ");
            message.append(USER_SEARCH_SUBTREE).append("=").append(_userSearchSubtree).append(" ");
            message.append(ADD_GROUPS).append("=").append(_addGroups).append(" ");
            message.append(GROUPS_PARENT_GROUP).append("=").append(_groupsParentGroup).append(" ");
            message.append(ADD_USER_ATTRIBUTES).append("=").append(_addUserAttributes).append(" ");
            getLogger().debug(message);
        }
    }

    @Override
    protected void attemptAuthentication(String userName, char[] password, boolean mustCheckPassword)
            throws LoginException {

        getLogger().info("Try to authenticate user " + userName);

        // An empty user name always fails; an empty password fails only when mustCheckPassword is
        // set.
        if (userName == null || "".equals(userName) || (mustCheckPassword && (password == null || password.length == 0))) {
            throw new FailedLoginException();
        }

        if (_normalizeUserName != null) {
            if (_normalizeUserName.equalsIgnoreCase("upper")) {
                userName = userName.toUpperCase();
            } else if (_normalizeUserName.equalsIgnoreCase("lower")) {
                userName = userName.toLowerCase();
            }
        }

        Collection<InetAddress> domainControllers = null;
        DirContext dnsContext = null;

        String domain;
        try {
            // One DNS context serves both the domain discovery and the SRV lookup, and the finally
            // block below closes it.
            dnsContext = (DirContext)NamingManager.getURLContext("dns", new Hashtable<>());

            // An explicit domain option skips the host-name and PTR discovery in getDomain
            // entirely.
            if (_domain != null && !_domain.isEmpty()) {
                domain = _domain;
            } else {
                getLogger().debug("Search for domain");
                domain = getDomain(dnsContext);
            }
            getLogger().debug("Use domain " + domain);

            if (_domainControllers != null) {
                getLogger().debug("Determine valid Domain Controllers");
                domainControllers = new ArrayList<>();
                // Configured controllers are resolved one by one, and a name that does not resolve
                // is dropped rather than failing the login.
                for (String hostName : _domainControllers) {
                    try {
                        InetAddress serverAddress = InetAddress.getByName(hostName);
                        domainControllers.add(serverAddress);
                    } catch (UnknownHostException e) {
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug("Do not use invalid Domain Controller: " + hostName, e);
                        }
                    }
                }
                getLogger().debug("Found " + domainControllers.size() + " valid Domain Controllers");
            }

            // An empty list covers the case where every configured name failed to resolve, so DNS
            // SRV discovery is the fallback in both cases.
            if (domainControllers == null || domainControllers.isEmpty()) {
                getLogger().debug("Search for Domain Controllers");
                domainControllers = getDomainControllers(domain, dnsContext);
                getLogger().debug("Found " + domainControllers.size() + " Domain Controllers");
            }
        } catch (NamingException | UnknownHostException | SocketException | RuntimeException e) {
            // RuntimeException is caught as well, so an IllegalStateException from getDnsPtr also
            // reaches the caller as a LoginException.
            LoginException loginFailedException = loginFailedException(e);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Searching Domain Controllers failed", loginFailedException);
            } else {
                getLogger().info("Searching Domain Controllers failed: " + loginFailedException);
            }
            throw loginFailedException;
        } finally {
            closeContext(dnsContext);
        }

        String domainUser = userName + "@" + domain;

        LdapContext userContext = null;
        NamingException lastNamingException = null;
        String socketFactory = null;

        try {
            // The context is installed only for the duration of this method; the finally block
            // removes it even when the bind fails.
            if (_sslContext != null) {
                DynamicSSLContextSocketFactory.setSSLContext(_sslContext);
                socketFactory = DynamicSSLContextSocketFactory.class.getName();
            }

            // Order matters: getDomainControllers puts controllers in the local subnet first, so
            // those are tried before the rest.
            for (InetAddress domainControllerAddress : domainControllers) {

                String domainController = domainControllerAddress.getHostName();
                getLogger().debug("Try to authenticate against " + domainController);

                try {
                    userContext = getLdapContext(_initialContextFactory, socketFactory, domainController, _ssl,
                            _port, _followReferrals, domainUser, password);
                    getLogger().info("Authenticated user " + userName + " against " + domainController);
                    break;
                } catch (AuthenticationException e) {
                    LoginException loginFailedException = loginFailedException(e);
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Authentication of user " + userName +
                                " failed against " + domainController, loginFailedException);
                    } else {
                        getLogger().info("Authentication of user " + userName +
                                " failed against " + domainController + ": " + loginFailedException);
                    }
                    throw loginFailedException;
                } catch (NamingException e) {
                    lastNamingException = e;
                    getLogger().debug("Authentication failed against " + domainController, e);
                }
            }

            if (userContext == null) {
                // No exception and no context can only mean the controller list was empty.
                if (lastNamingException == null) {
                    throw new FailedLoginException("No Domain Controller available");
                }
                throw loginFailedException(lastNamingException);
            }

            UserPrincipal userPrincipal = new UserPrincipal(userName);
            // The user principal is registered before the group search, so a failure in that
            // search still throws after registration.
            registerPrincipal(userPrincipal);

            // With no groups and no attributes requested, the LDAP search is skipped; the finally
            // block still closes the bound context.
            if (!_addGroups && (_addUserAttributes == null || _addUserAttributes.length <= 0)) {
                return;
            }

            GroupPrincipal parentGroup = null;
            // The parent group only collects the member groups and is itself registered after
            // them, only when groups are added.
            if (_addGroups && (_groupsParentGroup != null && !_groupsParentGroup.isEmpty()) ) {
                parentGroup = new GroupPrincipal(_groupsParentGroup);
            }

            try {
                getLogger().debug("Search for user " + userName + " in LDAP");

                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(_userSearchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);

                String[] attrIDs;
                // memberOf comes first in the requested attributes whenever groups are wanted. The
                // else branch is reached only with _addGroups true, since the early return covers
                // the case where neither is requested.
                if (_addUserAttributes != null && _addUserAttributes.length > 0) {
                    if (_addGroups) {
                        attrIDs = new String[_addUserAttributes.length + 1];
                        attrIDs[0] = "memberOf";
                        System.arraycopy(_addUserAttributes, 0, attrIDs, 1, _addUserAttributes.length);
                    } else {
                        attrIDs = _addUserAttributes;
                    }
                } else {
                    attrIDs = new String[]{"memberOf"};
                }
                constraints.setReturningAttributes(attrIDs);

                StringBuilder userSearchBase;

                if (_userSearchBase != null && !_userSearchBase.isEmpty()) {
                    userSearchBase = new StringBuilder(_userSearchBase);
                } else {
                    userSearchBase = new StringBuilder();
                    // Builds the base from the domain labels, e.g. "corp.example" becomes
                    // "DC=corp,DC=example".
                    StringTokenizer domainTokenizer = new StringTokenizer(domain, ".");
                    while (domainTokenizer.hasMoreTokens()) {
                        if (userSearchBase.length() > 0) {
                            userSearchBase.append(",");
                        }
                        userSearchBase.append("DC=");
                        userSearchBase.append(domainTokenizer.nextToken());
                    }
                }

                // the user name is passed as a filter argument so that JNDI escapes it
                NamingEnumeration<SearchResult> results =
                        userContext.search(userSearchBase.toString(),
                        "(&(objectClass=user)(sAMAccountName={0}))", new Object[] {userName}, constraints);

                // Only the first match is used; a search with no results fails the login as an
                // unknown user.
                if (results != null && results.hasMore()) {
                    SearchResult result = results.next();
                    try {
                        // only the first match is used
                        // Closing releases the connection of an enumeration not read to its end.
                        results.close();
                    } catch (NamingException e) {
                        // ignore
                    }

                    Attributes attrs = result.getAttributes();
                    if (attrs == null) {
                        throw new FailedLoginException();
                    }

                    if (_addGroups) {
                        Attribute memberOfAttribute = attrs.get("memberOf");
                        if (memberOfAttribute != null) {
                            NamingEnumeration<?> memberOf = memberOfAttribute.getAll();
                            while (memberOf.hasMore()) {
                                String group = (String)memberOf.next();
                                // Reduces a distinguished name to its CN value, e.g.
                                // "CN=Admins,OU=Groups,DC=corp,DC=example" becomes "Admins".
                                // Values without a leading "cn=", or with a comma at index 3 or
                                // before, are kept whole.
                                if (group.toLowerCase().startsWith("cn=")) {
                                    int indexOfComma = group.indexOf(',');
                                    if (indexOfComma > 3) {
                                        group = group.substring(3, indexOfComma);
                                    }
                                }

                                getLogger().debug("User " + userName + " is member of group " + group);
                                GroupPrincipal groupPrincipal = new GroupPrincipal(group);
                                registerPrincipal(groupPrincipal);
                                if (parentGroup != null) {
                                    parentGroup.addMember(groupPrincipal);
                                }
                            }
                        }

                        if (parentGroup != null) {
                            getLogger().debug("Register parent group " + parentGroup);
                            registerPrincipal(parentGroup);
                        }
                    }

                    if (_addUserAttributes != null && _addUserAttributes.length > 0) {
                        for (String attrID : _addUserAttributes) {
                            Attribute attribute = attrs.get(attrID);
                            // Only the first value of a multi-valued attribute is kept, and
                            // missing attributes are left out of the map.
                            Object value = attribute != null ? attribute.get() : null;
                            getLogger().debug("User " + userName + " has " + attrID + "=" + value);
                            if (value != null) {
                                userPrincipal.getAttributes().put(attrID, value);
                            }
                        }
                    }
                } else {
                    getLogger().debug("Unknown user " + userName);
                    throw new FailedLoginException("Unknown user");
                }
            } catch (NamingException e) {
                // Naming failures during the search become a FailedLoginException; a
                // FailedLoginException thrown inside is not a NamingException and passes through
                // unchanged.
                throw (LoginException)new FailedLoginException(e.getMessage()).initCause(e);
            }
        } finally {
            closeContext(userContext);
            // Runs even when no SSLContext was set in this call.
            DynamicSSLContextSocketFactory.removeSSLContext();
        }
    }

    /**
     * Wraps any cause in a FailedLoginException and keeps the cause as its chained exception.
     */
    private static LoginException loginFailedException(Throwable cause) {
        String message = cause.getMessage();
        // For an AuthenticationException whose message starts with "[LDAP: error code 49", takes
        // the text between the last ", data " and the next comma. For example "..., data 52e, ..."
        // yields "52e", and so "Unable to authenticate: invalid credentials".
        if (cause instanceof AuthenticationException && message.startsWith("[LDAP: error code 49")) {
            String separator = ", data ";
            int start = message.lastIndexOf(separator) + separator.length();
            int end = message.indexOf(",", start);
            String code = message.substring(start, end);
            message = "Unable to authenticate: " + ERROR_CODES.get(code);
        }
        return (LoginException)new FailedLoginException(message).initCause(cause);
    }

    /**
     * Builds a JNDI environment for one controller and binds at once; the InitialLdapContext
     * constructor throws when the server rejects the credentials.
     */
    private static LdapContext getLdapContext(String initialContextFactory, String socketFactory,
                String ldapServer, boolean useSSL, int port,
                boolean followReferrals, String principal, char[] credentials) throws NamingException {

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        if (socketFactory != null) {
            // The custom socket factory is named only when a truststore context was installed;
            // otherwise the JNDI default is used.
            env.put("java.naming.ldap.factory.socket", socketFactory);
        }

        StringBuilder providerURL = new StringBuilder("ldap");
        if (useSSL) {
            providerURL.append("s");
        }
        providerURL.append("://").append(ldapServer);

        if (port > 0) {
            providerURL.append(":").append(port);
        }
        env.put(Context.PROVIDER_URL, providerURL.toString());

        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        // The password is passed on as a String built from the char array.
        env.put(Context.SECURITY_CREDENTIALS, new String(credentials));

        // Only "follow" or "ignore" is ever set here.
        env.put(Context.REFERRAL, followReferrals ? "follow" : "ignore");

        return new InitialLdapContext(env, null);
    }

    /**
     * Looks up the domain controllers of the domain via the DNS SRV records
     * and puts those in the same subnetwork as the local machine first.
     *
     * @param domain The domain to look up
     * @param dns  The DnsContext
     * @return a collection of IP for domain controllers, those on the same network first
     *
     * @throws NamingException
     * @throws UnknownHostException
     * @throws SocketException
     */
    private Collection<InetAddress> getDomainControllers(String domain, DirContext dns)
            throws NamingException, UnknownHostException, SocketException {

        InetAddress localHost = InetAddress.getLocalHost();
        // With no interface for the local address, the prefix length stays 0 and no controller
        // counts as local.
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);
        List<InterfaceAddress> interfaceAddresses = networkInterface != null
                ? networkInterface.getInterfaceAddresses() : Collections.<InterfaceAddress>emptyList();

        // Stays 0 when no interface address equals the local host, or no interface holds it,
        // which makes every subnet check false.
        int networkPrefixLength = 0;
        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
            if (interfaceAddress.getAddress().equals(localHost)) {
                networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
                break;
            }
        }

        List<InetAddress> domainControllers = new ArrayList<>();
        // Queries the SRV records of "_ldap._tcp." plus the domain.
        Attributes attributes = dns.getAttributes("dns:///_ldap._tcp." + domain, new String[] {"SRV"});
        Attribute srvRecords = attributes.get("SRV");
        for (int i = 0; i < srvRecords.size(); i++) {
            String srvRecord = srvRecords.get(i).toString();
            // An SRV value ends with the target host and a trailing dot, e.g. "0 100 389
            // dc1.corp.example." gives "dc1.corp.example".
            String hostName = srvRecord.substring(srvRecord.lastIndexOf(' ') + 1, srvRecord.length() - 1);

            try {
                InetAddress serverAddress = InetAddress.getByName(hostName);
                if (areInSameSubnet(localHost, serverAddress, networkPrefixLength)) {
                    // Same-subnet controllers are inserted at the front, so among themselves they
                    // end up in reverse DNS order.
                    domainControllers.add(0, serverAddress);
                } else {
                    domainControllers.add(serverAddress);
                }
            } catch (UnknownHostException e) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("DNS server returned an invalid Domain Controller: " + hostName, e);
                }
            }
        }

        return domainControllers;
    }

    /**
     * Determine if two given IPs are on the same subnet.
     *
     * @param address1 First IP address
     * @param address2 Second IP address
     * @param networkPrefixLength Network prefix length
     * @return true if address1 and address2 share the full bytes of the
     * network prefix
     */
    private static boolean areInSameSubnet(InetAddress address1, InetAddress address2, int networkPrefixLength) {
        // Compares only whole bytes of the prefix: /24 compares three bytes and /20 only two,
        // ignoring the remaining bits.
        byte[] bytes1 = address1.getAddress();
        byte[] bytes2 = address2.getAddress();

        int networkPrefixLengthInBytes = networkPrefixLength / 8;
                for (int i = 0; i < networkPrefixLengthInBytes && i < bytes1.length && i < bytes2.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
            if (i == networkPrefixLengthInBytes - 1) {
                return true;
            }
        }

        // Reached with a prefix shorter than 8 bits, or when an address has fewer bytes than the
        // prefix needs, as when an IPv4 address is compared with an IPv6 one.
        return false;
    }

    /**
     * Returns the host name minus its first label, e.g. "host.corp.example" gives "corp.example".
     */
    private static String getDomain(DirContext dns) throws UnknownHostException, SocketException, NamingException,
            LoginException {

        InetAddress localHost = InetAddress.getLocalHost();
        String domain = localHost.getCanonicalHostName();
        // A canonical name equal to the IP text means the lookup gave no name, so a PTR lookup is
        // tried instead.
        if (domain.equals(localHost.getHostAddress())) {
            domain = getDnsPtr(dns);
        }
        // A name without a dot has no domain part, so PTR is tried once more before giving up.
        int idx = domain.indexOf('.');
        if (idx < 0) {
            domain = getDnsPtr(dns);
            idx = domain.indexOf('.');
            if (idx < 0) {
                throw new FailedLoginException("Host is not in a domain");
            }
        }
        domain = domain.substring(idx + 1);
        return domain;
    }

    /**
     * Returns a full host name for the first usable non-loopback IPv4 address, from the resolver
     * or a reverse PTR query. getDomain strips its first label afterwards.
     */
    private static String getDnsPtr(DirContext dns) throws NamingException, SocketException {
        NamingException namingException = null;

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            if (nif.isLoopback()) continue;

            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address.isLoopbackAddress()) {
                    continue;
                }

                // IPv6 addresses are skipped, since the reverse name below is built only from four
                // dotted IPv4 parts.
                if (address instanceof Inet6Address) {
                    continue;
                }

                // A resolver name with a dot past the first character is taken directly, without
                // querying PTR.
                String domain = address.getCanonicalHostName();
                if (!domain.equals(address.getHostAddress()) && domain.indexOf('.') > 0) {
                    return domain;
                }

                String ip = address.getHostAddress();
                String[] digits = ip.split("\\.");
                StringBuilder builder = new StringBuilder("dns:///");
                builder.append(digits[3]).append('.');
                builder.append(digits[2]).append('.');
                builder.append(digits[1]).append('.');
                builder.append(digits[0]).append(".in-addr.arpa.");
                try {
                    Attributes attrs = dns.getAttributes(builder.toString(), new String[] {"PTR"});
                    String ptr = attrs.get("PTR").get().toString();
                    // Drops the trailing dot of the PTR answer.
                    return ptr.substring(0, ptr.length() - 1);
                } catch (NamingException ex) {
                    namingException = ex;
                }
            }
        }

        // Only the last PTR failure is rethrown when no address gave a name.
        if (namingException != null) {
            throw namingException;
        }

        // Reached when no interface offered any non-loopback IPv4 address.
        throw new IllegalStateException("No network");
    }

    /**
     * Close failures are only logged, so closing in a finally block never hides the exception
     * already being thrown.
     */
    private void closeContext(Context context) {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                getLogger().warn("Could not close context " + context, e);
            }
        }
    }
}
