package de.melletor.common.management.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides tools to access local JVMs and process management agents (JMX).
 * It makes heavy use of internal undocumented functions / classes of the JDK
 * implementations.
 */
public abstract class JvmAccess {
	
	private static final Log LOGGER = LogFactory.getLog(JvmAccess.class);
	
	/**
	 * Order matters because getInstance uses the first class that accepts, so OracleJvmAccess is
	 * tried before SunJvmAccess.
	 */
	private static final ArrayList<Class<? extends JvmAccess>> DEFAULT_ACCESS_CLASSES = new ArrayList<Class<? extends JvmAccess>>();
	
	static {
		// add all default access classes. Class order is important for checking!
		DEFAULT_ACCESS_CLASSES.add(OracleJvmAccess.class);
		DEFAULT_ACCESS_CLASSES.add(SunJvmAccess.class);
	}
	
	/** {@link JvmAccess} accept classes list. */
	private static ArrayList<Class<? extends JvmAccess>> accessClasses = 
			new ArrayList<Class<? extends JvmAccess>>(DEFAULT_ACCESS_CLASSES);
	
	/**
	 * Register the access class. The access class must have defined a static
	 * method 'public static boolean accept(RuntimeMXBean runtimeMXBean)' which
	 * determines if the access class could be used. The first accepted class will be
	 * used for JVM communication.
	 * 
	 * @param accessClass Access class to register.
	 */
	public static void register(Class<? extends JvmAccess> accessClass) {
		// Inserted at the front, so the latest registration is checked before earlier ones and
		// before the defaults.
		accessClasses.add(0, accessClass);
	}
	
	/**
	 * Returns a JVM access object for the current JVM.
	 * 
	 * @return The JVM access object used for the current JVM.
	 * @throws JmxJvmException in case no usable JVM access was found.
	 */
	public static JvmAccess getInstance() throws JmxJvmException {
		Class<? extends JvmAccess> acceptedClass = null;
		final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		for (Class<? extends JvmAccess> clazz : accessClasses) {
			try {
				// accept is called as a static method with a null target. A missing method, a
				// thrown exception or a null result is logged, and the next class is tried.
				if ((Boolean) clazz.getMethod("accept", RuntimeMXBean.class).invoke(null, runtimeMXBean)) {
					acceptedClass = clazz;
					break;
				}
			} catch (Exception e) {
				LOGGER.warn("Error checking JVM access implementation '" + clazz.getName() + "'!", e);
			}
		}
		if (acceptedClass != null) {
			try {
				// Needs an accessible no-argument constructor. Each call returns a new instance.
				return acceptedClass.newInstance();
			} catch (Exception e) {
				throw new JmxJvmException("Error instantiating JVM access class '" + acceptedClass.getName() + "'!", e);
			}
		} else {
			throw new JmxJvmException("No JVM access class accepted!");
		}
	}
	
	/** Checks whether the running JVM has at least the given specification version. */
	protected static boolean isMinJvmVersion(RuntimeMXBean runtimeMXBean, int[] minJvmVersion) {
		return isMinVersionArray(minJvmVersion, getJvmVersion(runtimeMXBean));
	}
	
	/** Returns the parts of the JVM specification version, split at the dots. */
	protected static int[] getJvmVersion(RuntimeMXBean runtimeMXBean) {
		final String specVersion = runtimeMXBean.getSpecVersion();
		// LITERAL makes the dot split on a period instead of matching any character. For example,
		// "1.7" gives {1, 7}.
		final String[] specVersionParts = Pattern.compile(".", Pattern.LITERAL).split(specVersion);
		int result[] = new int[specVersionParts.length];
		for (int i = 0; i < specVersionParts.length; i++) {
			// A non-numeric part throws NumberFormatException.
			result[i] = Integer.valueOf(specVersionParts[i]);
		}
		return result;
	}
	
	/** Compares the parts of the current version with those of the minimum version, in order. */
	protected static boolean isMinVersionArray(int[] minVersion, int[] currentVersion) {
		for (int i = 0; i < minVersion.length; i++) {
			// The first part that differs decides, so "11" and "1.8" both pass "1.7". A missing
			// part counts as 0, and extra parts are ignored.
			int currentPart = (i < currentVersion.length) ? currentVersion[i] : 0;
			if (currentPart > minVersion[i]) {
				return true;
			} else if (currentPart < minVersion[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Get the local JMX service addresses of all running JVM on this host.
	 *  
	 * @return Set of JMX service addresses (null is an invalid address). 
	 * 
	 * @throws JmxJvmException
	 */
	public abstract Set<String> getLocalJvmAddresses() throws JmxJvmException;
	
}
