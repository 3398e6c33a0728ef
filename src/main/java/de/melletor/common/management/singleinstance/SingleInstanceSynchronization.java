package de.melletor.common.management.singleinstance;

import de.melletor.common.management.jvm.JmxJvmException;
import de.melletor.common.management.jvm.JvmAccess;
import de.melletor.common.management.util.TypeSafeJMXProxy;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implement single instance behaviour by passing its start parameter to the already existing instance.
 * <p/>
 * Also provide bean itself via both: constructor with parameter or JMX.
 */
public class SingleInstanceSynchronization {
    private static final Log LOGGER = LogFactory.getLog(SingleInstanceSynchronization.class);

    /**
     * Every instance registers under this same name and looks up other JVMs by it, so one MBean
     * server can hold only one registered synchronizer.
     */
    private static final String SIS_NAME = "de.melletor.common.management:type=" + SingleInstanceSynchronizer.class.getSimpleName();

    private final JvmAccess jvm;
    private final String applicationName;
    private final String vmInstanceName;

    /**
     * Create and register given MBean using the local server.
     *
     * @param mbean MBean to start with
     * @throws JmxJvmException if registering the MBean fails
     */
    public SingleInstanceSynchronization(SingleInstanceSynchronizerMBean mbean) throws JmxJvmException {
        this(mbean, ManagementFactory.getPlatformMBeanServer());
    }

    /**
     * Create and register given MBean using the given server.
     *
     * @param mbean MBean to start with
     * @param mbeanServer server to register the MBean at
     * @throws JmxJvmException if registering the MBean fails
     */
    public SingleInstanceSynchronization(SingleInstanceSynchronizerMBean mbean, MBeanServer mbeanServer) throws JmxJvmException {
        assert (mbean != null);
        assert (mbeanServer != null);
        assert (mbean.getApplicationName() != null);
        try {
            applicationName = mbean.getApplicationName();
            // The Runtime name of this server is kept so the scan of local JVMs can recognise and
            // skip its own JVM.
            vmInstanceName = getServerId(mbeanServer);
            // A second registration under the same name on the same server fails and is rethrown
            // below as a JmxJvmException.
            jvm = JvmAccess.getInstance();
            // register
            mbeanServer.registerMBean(mbean, ObjectName.getInstance(SIS_NAME));
        } catch (JmxJvmException e) {
            // Rethrown as is, so the generic catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new JmxJvmException("Error starting SingleInstanceSynchronization.", e);
        }
    }

    /**
     * Try to pass given parameter to an already existing instance of the application.
     * <p/>
     * For this, check the local JVM first if there is another JVM with an MBean of type SingleInstanceSynchronization
     * listening. If there is one and its ApplicationName matches the local one, the parameter is passed and handled
     * by the MBean found.
     *
     * @param parameter parameters which should be given to MBean on running instance
     * @return true if a running instance has handled the parameter.
     * @throws JmxJvmException some error occured while checking for a running instance
     */
    public boolean tryHandleParameterByExistingInstance(Object parameter) throws JmxJvmException {
        // Only the last failure is kept. The loop goes on past failing JVMs so one broken JVM
        // cannot hide the instance that would handle the parameter.
        Exception catchedException = null;
        Set<String> vmAddresses = jvm.getLocalJvmAddresses();

        for (String vmAddress : vmAddresses) {
            JMXConnector connector = null;
            try {
                connector = JMXConnectorFactory.connect(new JMXServiceURL(vmAddress));
                MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();
                // Our own bean is registered here too, so without this check the parameter would
                // be handed back to ourselves.
                if (isLocalMBeanServer(mBeanServerConnection)) {
                    // same server, don't pass the parameter
                    continue;
                }
                SingleInstanceSynchronizerMBean sisBean = TypeSafeJMXProxy.newProxyInstance(mBeanServerConnection, ObjectName.getInstance(SIS_NAME), SingleInstanceSynchronizerMBean.class);
                // A synchronizer for a different application in another JVM is ignored.
                if (applicationName.equals(sisBean.getApplicationName())) {
                    // If the handler returns false, the search goes on with the remaining JVMs.
                    if (sisBean.handleStartupParameter(parameter)) {
                        return true;
                    }
                }
            } catch (InstanceNotFoundException init) {
                // ok, no further message because the only log messages should be if there is trouble
            } catch (JMException jme) {
                // InstanceNotFoundException is a JMException subclass and is caught first, so JVMs
                // without the bean add no error.
                LOGGER.warn("Could not pass parameter to JVM '" + vmAddress + "'.", jme);
                catchedException = jme;
            } catch (IOException io) {
                LOGGER.info("Could not pass parameter to JVM '" + vmAddress + "' because of some communication failure.", io);
                catchedException = io;
            } catch (NoSuchMethodException nsme) {
                LOGGER.error("Found '" + SingleInstanceSynchronizerMBean.class.getSimpleName() + "' on '" + vmAddress + "' but seems not to implement that interface!", nsme);
                catchedException = nsme;
            } catch (Exception e) {
                LOGGER.error("Error accessing bean at '" + vmAddress + "'!", e);
                catchedException = e;
            } finally {
                // Closed on every path, the skip of our own JVM included. A failing close changes
                // no result.
                try {
                    if (connector != null) {
                        connector.close();
                    }
                } catch (IOException ignore) {
                }
            }
        }

        // A successful hand-over returns true even after earlier failures. Errors surface only
        // when no instance took the parameter. An empty address set returns false.
        if (catchedException != null) {
            throw new JmxJvmException(catchedException);
        }

        return false;
    }

    private boolean isLocalMBeanServer(MBeanServerConnection mBeanServerConnection) throws IOException, JMException {
        // Two connections are the same JVM when the Name attribute of their RuntimeMXBean matches.
        return vmInstanceName.equals(getServerId(mBeanServerConnection));
    }

    private String getServerId(MBeanServerConnection mBeanServerConnection) throws IOException, JMException {
        return mBeanServerConnection.getAttribute(ObjectName.getInstance("java.lang:type=Runtime"), "Name").toString();
    }
}
