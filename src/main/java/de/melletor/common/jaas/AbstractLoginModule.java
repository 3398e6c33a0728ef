package de.melletor.common.jaas;

import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract login module to make it easier to create new login modules. It is
 * designed for chained authentification. That means, the login module can use
 * the shared state for intermediate storage.
 */
public abstract class AbstractLoginModule implements LoginModule
{
    /**
     * Logger in the child class hierarchy.
     */
    private final Log _logger = LogFactory.getLog(getClass());
    /**
     * Key to shared id between the modules.
     */
    protected static final String USERNAME_KEY = "javax.security.auth.login.name";
    /**
     * Key to shared password between the modules.
     */
    protected static final String PASSWORD_KEY = "javax.security.auth.login.password";
    /**
     * Key to shared authenticated user between the modules.
     */
    protected static final String AUTHENTICATED_USER = "de.melletor.common.jaas.authenticated.user";
    /**
     * Key to 'tryFirstPass' option of this module.
     */
    private static final String TRY_FIRST_PASS = "tryFirstPass";
    /**
     * Key to 'useFirstPass' option of this module.
     */
    private static final String USE_FIRST_PASS = "useFirstPass";
    /**
     * Key to 'storePass' option of this module.
     */
    private static final String STORE_PASS = "storePass";
    /**
     * Key to 'clearPass' option of this module.
     */
    private static final String CLEAR_PASS = "clearPass";
    /**
     * First pass means the use of the shared state.
     */
    private boolean _tryFirstPass;
    /**
     * Use only the first pass in shared state.
     */
    private boolean _useFirstPass;
    /**
     * The module should store the success authentification in the shared store.
     */
    private boolean _storePass;
    /**
     * Clean the store data after authentification by the shared store.
     */
    private boolean _clearPass;
    /**
     * The subject that has to be authenticated.
     */
    private Subject _subject;
    /**
     * The callback handler to get some credential data from the user.
     */
    private CallbackHandler _callbackHandler;
    /**
     * The shared state between several login modules.
     */
    private Map<String, Object> _sharedState;
    /**
     * Principals to be added if the login succeeded.
     */
    private final Set<Principal> _principals = new LinkedHashSet<Principal>();
    /**
     * The principals were added to the subject by commit.
     */
    private boolean _committed;


    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
    {
        _subject = subject;
        _callbackHandler = handler;
        // The shared state has to be mutable to pass data between the modules
        _sharedState = (Map<String, Object>) sharedState;
        // Boolean.valueOf yields true only for "true" in any case, so any other option text counts
        // as false.
        _tryFirstPass = Boolean.valueOf(getOption(options, TRY_FIRST_PASS, "false"));
        _useFirstPass = Boolean.valueOf(getOption(options, USE_FIRST_PASS, "false"));
        _storePass = Boolean.valueOf(getOption(options, STORE_PASS, "false"));
        _clearPass = Boolean.valueOf(getOption(options, CLEAR_PASS, "false"));
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(new StringBuilder()
                    .append(TRY_FIRST_PASS).append("=").append(_tryFirstPass).append(" ")
                    .append(USE_FIRST_PASS).append("=").append(_useFirstPass).append(" ")
                    .append(STORE_PASS).append("=").append(_storePass).append(" ")
                    .append(CLEAR_PASS).append("=").append(_clearPass).toString());
        }
    }

    /**
     * Authenticates the subject
     * 
     * @exception LoginException
     *                Failded authentication
     */
    @Override
    public boolean login() throws LoginException
    {
        // With useFirstPass alone, a failed shared-state attempt is final. tryFirstPass falls back
        // to the callback handler instead, and wins when both are set.
        if (_tryFirstPass || _useFirstPass) {
            try {
                getLogger().debug("Try FirstPass");
                attemptAuthentication(_sharedState, _storePass);
                getLogger().debug("FirstPass succeeded");
                return true;
            } catch (LoginException le) {
                getLogger().debug("FirstPass failed: " + le);
                // Only useFirstPass reaches here. The callback handler is never consulted, and the
                // failure propagates after clearing the shared state.
                if (!_tryFirstPass) {
                    cleanState();
                    throw le;
                }
            }
        }
        try {
            getLogger().debug("Try authentication");
            // A null shared state tells the subclass to obtain the credentials from the callback
            // handler.
            attemptAuthentication(null, _storePass);
            getLogger().debug("Authentication succeeded");
            return true;
        } catch (LoginException le) {
            // Clearing before rethrowing keeps credentials from a failed attempt out of reach of
            // later modules when clearPass is set.
            cleanState();
            getLogger().debug("Authentication failed: " + le);
            throw le;
        }
    }

    /**
     * Completes the authentification to make the authentificated principals available.
     */
    @Override
    public boolean commit() throws LoginException
    {
        // Principals are added to the subject only here, never during login, so an aborted login
        // leaves the subject unchanged.
        _subject.getPrincipals().addAll(_principals);
        _committed = true;
        cleanState();
        // False tells the login context to ignore this module, because it registered no principal.
        return !_principals.isEmpty();
    }

    /**
     * Overall authentication attempt failed.
     */
    @Override
    public boolean abort() throws LoginException
    {
        // This must be read before the set is cleared. It reports whether this module's own login
        // had succeeded.
        boolean loginSucceeded = !_principals.isEmpty();
        cleanState();
        // Another module's commit may have failed after this one committed: logout takes the
        // principals added then off the subject again.
        if (_committed) {
            logout();
        }
        // Clearing means a later logout cannot remove principals that were never committed.
        _principals.clear();
        return loginSucceeded;
    }

    /**
     * Removes authorization settings at the subject.
     */
    @Override
    public boolean logout() throws LoginException
    {
        cleanState();
        // Remove the principals that were associated with the Subject by this LoginModule
        if (_subject.isReadOnly() == false) {
            // Only the principals this module added are removed. The set is therefore cleared
            // afterwards, not before.
            _subject.getPrincipals().removeAll(_principals);
        }
        _committed = false;
        _principals.clear();
        return true;
    }

    /**
     * Registers a principal. It will be introduced at the subject during commit.
     * 
     * @param principal
     *            Principal
     */
    protected final void registerPrincipal(Principal principal)
    {
        // Duplicates are ignored and registration order is kept for commit.
        _principals.add(principal);
    }

    /**
     * Cleans the shared state.
     */
    protected void cleanState()
    {
        // All three keys go, including the authenticated user. A later module can then neither
        // skip password verification nor reuse these credentials.
        if (_clearPass) {
            _logger.debug("Remove username and password from shared state");
            _sharedState.remove(USERNAME_KEY);
            _sharedState.remove(PASSWORD_KEY);
            _sharedState.remove(AUTHENTICATED_USER);
        }
    }

    /**
     * Executes the authentication.
     * 
     * @param sharedState
     *            The shared state of all authentification modules, or null if the callback handler has to be used
     * @param storePass
     *            TRUE if the user name and password should be stored in the shared state.
     * @throws LoginException
     *             Login failed
     */
    protected abstract void attemptAuthentication(final Map<String, Object> sharedState, boolean storePass) throws LoginException;

    /**
     * Checks wether a principal was generated.
     * 
     * @exception LoginException
     *                No principal was registered
     */
    protected final void checkPrinciplesNotEmpty() throws LoginException
    {
        // Authentication that registered no principal counts as a failed login.
        if (_principals.isEmpty()) {
            throw new FailedLoginException();
        }
    }

    /**
     * Stores object into the shared state if the value is not null.
     * 
     * @param key
     *            Key to store
     * @param value
     *            Value to store.
     */
    protected final void storeSharedState(String key, Object value)
    {
        // A null value leaves any existing entry under the key untouched rather than removing it.
        if (value != null) {
            _sharedState.put(key, value);
        }
    }

    /**
     * Gets a private reference to the logging service.
     * 
     * @return Org.apache.commons.logging.Log
     */
    protected final Log getLogger()
    {
        return _logger;
    };

    /**
     * Gets a privat reference to the subject.
     * 
     * @return javax.security.auth.Subject
     */
    protected final Subject getSubject()
    {
        return _subject;
    };

    /**
     * Gets the callback handler;
     * 
     * @return Callback handler
     */
    protected final CallbackHandler getCallbackHandler()
    {
        return _callbackHandler;
    };

    /**
     * Fetches the value of a option.
     * 
     * @param options
     *            Options
     * @param key
     *            Key to fetch
     * @param defaultValue
     *            Default value of the option
     * @return Value of the option or the default value if the option is not set
     */
    protected String getOption(Map<String, ?> options, String key, String defaultValue)
    {
        // A present key maps to its value even when null, and Boolean.valueOf then reads null as
        // false. A non-String value throws ClassCastException.
        if (options.containsKey(key)) {
            return (String) options.get(key);
        }
        return defaultValue;
    }
}
