package de.melletor.common.management.jvm;

import java.lang.management.RuntimeMXBean;

/** JvmAccess implementation for a Sun JRE. */
class SunJvmAccess extends AbstractJvmAccess {
    /** Accepts a Sun JVM with specification version 1.0 or higher. */
    public static boolean accept(RuntimeMXBean runtimeMXBean) throws Exception {
        // Needs the exact vendor string. A single-part version such as "9" passes the minimum too.
        return "Sun Microsystems Inc.".equals(runtimeMXBean.getVmVendor()) && isMinJvmVersion(runtimeMXBean, new int[] { 1, 0 });
    }
}
