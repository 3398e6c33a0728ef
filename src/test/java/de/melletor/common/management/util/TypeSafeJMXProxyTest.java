/*
 * Checks TypeSafeJMXProxy.newProxyInstance against the platform MBean server: a proxy for
 * SingleInstanceSynchronizerMBean must pass attribute reads and operations on to a registered
 * synchronizer, and proxy creation must fail for a name with no MBean or for an MBean lacking the
 * interface's methods.
 */
package de.melletor.common.management.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.melletor.common.management.singleinstance.SingleInstanceSynchronizer;
import de.melletor.common.management.singleinstance.SingleInstanceSynchronizerMBean;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class TypeSafeJMXProxyTest {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test
    public void proxyCallsGoToTheMBean() throws Exception {
        final StringBuilder received = new StringBuilder();
        ObjectName name = new ObjectName("test:type=Synchronizer");
        // The anonymous subclass records the parameter it gets and accepts it.
        server.registerMBean(new SingleInstanceSynchronizer("A") {
            @Override
            public boolean handleStartupParameter(Object parameter) {
                received.append(parameter);
                return true;
            }
        }, name);
        SingleInstanceSynchronizerMBean proxy = TypeSafeJMXProxy.newProxyInstance(server, name,
                SingleInstanceSynchronizerMBean.class);
        // The getter reads the application name given to the constructor, "A".
        assertEquals("A", proxy.getApplicationName());
        // The operation reaches the registered object, whose override both returns true and
        // records "hello".
        assertTrue(proxy.handleStartupParameter("hello"));
        assertEquals("hello", received.toString());
    }

    @Test
    public void missingOrOtherMBeansFail() throws Exception {
        // Both failures come from newProxyInstance itself, before any call through a proxy.
        assertThrows(InstanceNotFoundException.class, () -> TypeSafeJMXProxy.newProxyInstance(server,
                new ObjectName("test:type=Missing"), SingleInstanceSynchronizerMBean.class));
        // The Runtime MBean exists but lacks the interface's methods.
        assertThrows(NoSuchMethodException.class, () -> TypeSafeJMXProxy.newProxyInstance(server,
                new ObjectName("java.lang:type=Runtime"), SingleInstanceSynchronizerMBean.class));
    }
}
