package de.melletor.common.management.jvm;

import java.lang.management.RuntimeMXBean;

/** JvmAccess implementation for a Oracle JRE. */
class OracleJvmAccess extends AbstractJvmAccess {
    /** Accepts an Oracle JVM with specification version 1.7 or higher. */
    public static boolean accept(RuntimeMXBean runtimeMXBean) throws Exception {
        // Needs the exact vendor string and a version of at least 1.7, such as 1.8 or 11.
        return "Oracle Corporation".equals(runtimeMXBean.getVmVendor()) && isMinJvmVersion(runtimeMXBean, new int[] { 1, 7 });
    }
}
