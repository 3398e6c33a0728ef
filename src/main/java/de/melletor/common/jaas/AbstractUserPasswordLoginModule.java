package de.melletor.common.jaas;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Abstract login module to make it easier to create new login modules. It is
 * designed for login callbacks because it using the well known username and
 * password by shared state and callback.
 */
public abstract class AbstractUserPasswordLoginModule extends AbstractLoginModule
{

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
    @Override
    protected final void attemptAuthentication(final Map<String, Object> sharedState, boolean storePass) throws LoginException
    {
        String authenticatedUser = null;
        String userName;
        char[] password;
        if (sharedState != null) {
            // Entries of another type throw ClassCastException. A missing password reaches the
            // subclass as null.
            authenticatedUser = (String) sharedState.get(AUTHENTICATED_USER);
            userName = (String) sharedState.get(USERNAME_KEY);
            password = (char[])sharedState.get(PASSWORD_KEY);
            /* An already authenticated user needs no password verification. */
            if (authenticatedUser != null) {
                // The authenticated user takes precedence over the user name. The password is
                // passed along but is not to be checked.
                attemptAuthentication(authenticatedUser, password, false);
            } else if (userName != null) {
                attemptAuthentication(userName, password, true);
            } else {
                // In login this failure lets tryFirstPass fall back to the callback handler.
                throw new FailedLoginException("No user name in shared state");
            }
        } else {
            // The name is at index 0 and the password at index 1. The casts below depend on this
            // order.
            Callback callbacks[] = new Callback[2];
            callbacks[0] = new NameCallback("Name");
            // False keeps the password from being echoed while it is entered.
            callbacks[1] = new PasswordCallback("Password", false);
            try {
                getCallbackHandler().handle(callbacks);
            } catch (IOException ioe) {
                // The cause is kept because LoginException has no constructor taking one.
                throw (LoginException) new LoginException().initCause(ioe);
            } catch (UnsupportedCallbackException uce) {
                throw (LoginException) new LoginException().initCause(uce);
            }
            // A handler that set no value yields null, which is passed on unchanged.
            userName = ((NameCallback) callbacks[0]).getName();
            password = ((PasswordCallback) callbacks[1]).getPassword();
            attemptAuthentication(userName, password, true);
        }
        // The subclass must call registerPrincipal on success, or the attempt fails here even
        // without an exception.
        checkPrinciplesNotEmpty();
        // Storing the authenticated user lets later modules in the chain skip password
        // verification. It is the user this attempt authenticated, never a different user name
        // from the shared state. Null values are not stored.
        if (storePass) {
            storeSharedState(AUTHENTICATED_USER, authenticatedUser != null ? authenticatedUser : userName);
            storeSharedState(USERNAME_KEY, userName);
            storeSharedState(PASSWORD_KEY, password);
        }
    }

    /**
     * Executes the well known authentication.
     * 
     * @param userName
     *            User name
     * @param password
     *            Password
     * @param verifyPassword
     *            TRUE = password has to be verified, FALSE = no verification of the password needed.
     * @throws LoginException
     *             Login failed
     */
    protected abstract void attemptAuthentication(final String userName, final char[] password, boolean verifyPassword)
            throws LoginException;

}
