/*
 * A named group principal whose members are kept in a set. Equality and hash code depend on the
 * name alone, so two groups with the same name are equal whatever their members. Membership checks
 * also look inside member groups.
 */
package de.melletor.common.jaas.domain;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GroupPrincipal implements Group, Serializable {
    private static final long serialVersionUID = 1L;

    private final String _name;
    private final Set<Principal> _members;

    public GroupPrincipal(String name) {
        _name = name;
        _members = new HashSet<Principal>();
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof GroupPrincipal)) return false;
        return ((GroupPrincipal)another)._name.equals(_name);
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

    // implement Group
    @Override
    public boolean addMember(Principal user) {
        // Returns true only when the principal was not yet present, so adding a duplicate leaves
        // the set unchanged.
        boolean isMember = _members.contains(user);
        if (!isMember) {
            _members.add(user);
        }
        return !isMember;
    }

    @Override
    public boolean removeMember(Principal user) {
        return _members.remove(user);
    }

    /**
     * Checks direct membership first, then asks each member that is a Group, stopping at the first
     * that reports a match.
     */
    @Override
    public boolean isMember(Principal member) {
        boolean isMember = _members.contains(member);
        if(!isMember) {
            Iterator<Principal> iterator = _members.iterator();
            while(!isMember && iterator.hasNext()) {
                Principal next = iterator.next();
                if(next instanceof Group) {
                    Group group = (Group)next;
                    isMember = group.isMember(member);
                }
            }
        }
        return isMember;
    }

    @Override
    public Enumeration<? extends Principal> members() {
        return Collections.enumeration(_members);
    }
}
