/*
 * Starts SingleInstanceExample as a first instance in a separate JVM and checks that a startup
 * parameter handed over from this JVM arrives there only when the application names match.
 * ExampleJvm launches the child and feeds its standard output line by line into a queue that tests
 * read with a timeout. handOver builds a SingleInstanceSynchronization in this JVM and unregisters
 * its MBean afterwards, so each call starts fresh. stopExample stops any child a test left
 * running.
 */
package de.melletor.common.management.singleinstance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.melletor.common.example.SingleInstanceExample;
import de.melletor.common.management.jvm.JvmAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class SingleInstanceSynchronizationTest {

    /**
     * The example, running as the first instance in a JVM of its own; its output lines are queued.
     */
    public static class ExampleJvm {
        public final Process process;
        public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        public ExampleJvm(String... jvmArguments) throws Exception {
            // The child runs with this JVM's java binary, an export of
            // jdk.jconsole/sun.tools.jconsole and this JVM's class path; jvmArguments go before
            // the main class and the fixed argument "first" after it.
            List<String> command = new ArrayList<>(Arrays.asList(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "--add-exports", "jdk.jconsole/sun.tools.jconsole=ALL-UNNAMED",
                    "-cp", System.getProperty("java.class.path")));
            command.addAll(Arrays.asList(jvmArguments));
            command.addAll(Arrays.asList(SingleInstanceExample.class.getName(), "first"));
            // Standard error goes straight to this JVM's console; standard output is read by the
            // thread below.
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Reads to end of stream, so the queue gets every line the child prints; an
            // IOException ends the loop quietly.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // the JVM has ended
                }
            });
            // As a daemon the reader can't keep the test JVM alive when a child hangs.
            reader.setDaemon(true);
            reader.start();
            // The constructor blocks until the child's first line or a 60-second timeout; a
            // timeout yields null and fails this assertion.
            assertEquals("First instance, started with: first", nextLine());
        }

        public String nextLine() throws InterruptedException {
            // Returns null if no line comes within 60 seconds.
            return lines.poll(60, TimeUnit.SECONDS);
        }

        public void stop() throws InterruptedException {
            // waitFor after destroy makes sure the child has exited before the next test starts
            // another.
            process.destroy();
            process.waitFor();
        }
    }

    private ExampleJvm example;

    @After
    public void stopExample() throws Exception {
        // Null when the test never started a child.
        if (example != null) {
            example.stop();
        }
    }

    private static boolean handOver(String applicationName, String parameter) throws Exception {
        // The synchronizer built here returns false for every parameter, so this JVM's own
        // instance takes none.
        JvmAccess.register(SingleInstanceExample.AttachJvmAccess.class);
        SingleInstanceSynchronization synchronization = new SingleInstanceSynchronization(
                new SingleInstanceSynchronizer(applicationName) {
                    @Override
                    public boolean handleStartupParameter(Object parameter) {
                        return false;
                    }
                });
        try {
            return synchronization.tryHandleParameterByExistingInstance(parameter);
        } finally {
            // The test expects the synchronization to have registered its MBean under this name in
            // this JVM; unregistering it in finally lets a later call register it again without
            // InstanceAlreadyExistsException.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(
                    new ObjectName("de.melletor.common.management:type=SingleInstanceSynchronizer"));
        }
    }

    @Test
    public void parameterGoesToTheRunningInstance() throws Exception {
        example = new ExampleJvm();
        assertTrue(handOver(SingleInstanceExample.APPLICATION_NAME, "hello"));
        // The child prints what it received, so that must be its next line.
        assertEquals("Received: hello", example.nextLine());
    }

    @Test
    public void onlyTheSameApplicationTakesTheParameter() throws Exception {
        // No child runs yet, so no instance takes the parameter.
        assertFalse(handOver(SingleInstanceExample.APPLICATION_NAME, "alone"));
        example = new ExampleJvm();
        // A child runs, but under another application name it must not take the parameter.
        assertFalse(handOver("another application", "hello"));
        // The child printed nothing after its first line, which the constructor already consumed.
        assertTrue(example.lines.isEmpty());
    }
}
