/*
 * Stand-in for java.security.acl.Group, which the JDK dropped in Java 14 and which
 * de.melletor.common.jaas.domain.GroupPrincipal implements. It holds only the members that
 * GroupPrincipal overrides. The build compiles it into its own folder; a JVM of Java 14 or later
 * loads it from there through -Xbootclasspath/a:, as no other class loader may define a java.*
 * class.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
