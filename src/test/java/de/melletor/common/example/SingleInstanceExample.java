package de.melletor.common.example;

import de.melletor.common.management.jvm.AbstractJvmAccess;
import de.melletor.common.management.jvm.JvmAccess;
import de.melletor.common.management.singleinstance.SingleInstanceSynchronization;
import de.melletor.common.management.singleinstance.SingleInstanceSynchronizer;

import java.lang.management.RuntimeMXBean;

/**
 * Single-instance start-up: the first run prints each parameter that later runs hand over and
 * keeps running until stopped; a later run hands its parameter to the first one and ends.
 */
public class SingleInstanceExample {

    public static final String APPLICATION_NAME = "SingleInstanceExample";

    /**
     * JvmAccess accepts Oracle and Sun JVMs by itself; on any other JVM with the attach API the
     * caller registers an access class.
     */
    public static class AttachJvmAccess extends AbstractJvmAccess {
        public static boolean accept(RuntimeMXBean runtimeMXBean) {
            return true;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        JvmAccess.register(AttachJvmAccess.class);
        SingleInstanceSynchronization synchronization = new SingleInstanceSynchronization(
                new SingleInstanceSynchronizer(APPLICATION_NAME) {
                    @Override
                    public boolean handleStartupParameter(Object parameter) {
                        System.out.println("Received: " + parameter);
                        return true;
                    }
                });
        if (synchronization.tryHandleParameterByExistingInstance(args[0])) {
            System.out.println("Handed over to the running instance: " + args[0]);
            System.exit(0);
        }
        System.out.println("First instance, started with: " + args[0]);
        // runs until stopped
        Thread.currentThread().join();
    }
}
