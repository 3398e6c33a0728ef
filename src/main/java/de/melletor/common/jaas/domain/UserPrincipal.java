/*
 * A user principal identified by name only, carrying a mutable Properties map. Equality and hash
 * code use the name alone, so the attributes do not affect them.
 */
package de.melletor.common.jaas.domain;

import java.io.Serializable;
import java.security.Principal;
import java.util.Properties;

public class UserPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String _name;
    private final Properties _attributes;

    public UserPrincipal(String name) {
        _name = name;
        _attributes = new Properties();
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof UserPrincipal)) return false;
        return ((UserPrincipal)another)._name.equals(_name);
    }

    @Override
    public String toString() {
        return _name;
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    // implement Principal
    @Override
    public String getName() {
        return _name;
    }

    /**
     * Returns the live map itself; the login module writes attribute values into it after creating
     * the principal.
     */
    public Properties getAttributes() {
        return _attributes;
    }
}
