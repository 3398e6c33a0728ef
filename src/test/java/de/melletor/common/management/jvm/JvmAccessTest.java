/*
 * Checks JvmAccess: once SingleInstanceExample.AttachJvmAccess is registered, getInstance returns
 * it, and its getLocalJvmAddresses must include the JMX address of a freshly started child JVM,
 * recognised by a unique marker among that JVM's input arguments. The child comes from
 * SingleInstanceSynchronizationTest.ExampleJvm. A second test checks version arrays part by part.
 */
package de.melletor.common.management.jvm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melletor.common.example.SingleInstanceExample;
import de.melletor.common.management.singleinstance.SingleInstanceSynchronizationTest.ExampleJvm;

import java.util.Arrays;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class JvmAccessTest {

    /** Whether the JVM at the address was started with the argument. */
    private static boolean startedWith(String address, String argument) throws Exception {
        // Connects to the JMX service URL and reads the standard Runtime MBean's InputArguments;
        // try-with-resources closes the connector even when the read fails.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(address))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            String[] arguments = (String[]) connection.getAttribute(new ObjectName("java.lang:type=Runtime"),
                    "InputArguments");
            return Arrays.asList(arguments).contains(argument);
        }
    }

    @Test
    public void registeredAccessFindsTheOtherJvm() throws Exception {
        // this JVM is neither Oracle's nor Sun's, and nothing is registered yet
        assertThrows(JmxJvmException.class, JvmAccess::getInstance);
        JvmAccess.register(SingleInstanceExample.AttachJvmAccess.class);
        JvmAccess access = JvmAccess.getInstance();
        assertTrue(access instanceof SingleInstanceExample.AttachJvmAccess);

        // System.nanoTime makes the marker differ from run to run, so it identifies this child
        // among any other local JVMs.
        String marker = "-Dmarker=" + System.nanoTime();
        ExampleJvm other = new ExampleJvm(marker);
        try {
            boolean found = false;
            for (String address : access.getLocalJvmAddresses()) {
                // |= keeps checking every address; the test passes if any one JVM was started with
                // the marker.
                found |= startedWith(address, marker);
            }
            assertTrue(found);
        } finally {
            // Stops the child even when the assertion fails.
            other.stop();
        }
    }

    @Test
    public void versionsCompareByTheFirstDifferingPart() {
        // The first differing parts decide: 1 against 11 makes version 11 at least 1.7 although it
        // has fewer parts.
        assertTrue(JvmAccess.isMinVersionArray(new int[] { 1, 7 }, new int[] { 11 }));
        assertTrue(JvmAccess.isMinVersionArray(new int[] { 1, 7 }, new int[] { 1, 8 }));
        // 1.6 differs from 1.7 in its second part, 6 below 7, so it is not at least 1.7.
        assertFalse(JvmAccess.isMinVersionArray(new int[] { 1, 7 }, new int[] { 1, 6 }));
    }
}
