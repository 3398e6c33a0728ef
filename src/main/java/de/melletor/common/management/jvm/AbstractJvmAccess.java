/*
 * Collects the local JMX connector addresses of all JVMs on this host, calling JDK attach and
 * jconsole classes through reflection. getLocalJvmAddresses first asks every local JVM to start
 * its management agent. It then attaches to each JVM listed by the attach API, reads the local
 * connector address from its agent properties, and detaches. A failure thrown by the invoked
 * method for one JVM is logged at trace level and that JVM is skipped. Any other reflection error
 * aborts the scan as a JmxJvmException.
 */
package de.melletor.common.management.jvm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides tools to access local JVMs and process management agents
 * (JMX). It makes heavy use of internal undocumented functions / classes of the
 * JDK implementations.
 */
public abstract class AbstractJvmAccess extends JvmAccess {
	
	private static final Log LOGGER = LogFactory.getLog(AbstractJvmAccess.class);
	
	/** {@inheritDoc} */
	@Override
	public Set<String> getLocalJvmAddresses() throws JmxJvmException {
		 Set<String> result = new HashSet<String>();
		 // Agents are started first so that the agent properties read below can hold a connector
		 // address.
		 this.startupAllLocalManagementAgents();
		 try {
			 // Loading by name means a missing class only shows up at run time, as a
			 // JmxJvmException from the last catch.
			 Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
			 Class<?> vmDescClass = Class.forName("com.sun.tools.attach.VirtualMachineDescriptor");
			 Method vmListMethod = vmClass.getMethod("list");
			 Method vmAttachMethod = vmClass.getMethod("attach", vmDescClass);
			 Method vmDetachMethod = vmClass.getMethod("detach");
			 Method vmGetAgentPropertiesMethod = vmClass.getMethod("getAgentProperties");
			 // list is static, so it is invoked with a null target.
			 for (Object vmd : (Iterable<?>) vmListMethod.invoke(null)) {
			        String address = null;
				try {
				        Object vm = vmAttachMethod.invoke(null, vmd);
					try {
						Properties agentProps = (Properties ) vmGetAgentPropertiesMethod.invoke(vm);
						address = (String) agentProps.get("com.sun.management.jmxremote.localConnectorAddress");
						if (address != null) {
							result.add(address);
							LOGGER.trace("Address of JVM '" + vmd + "' is '" + address + "'.");
						} else {
							LOGGER.trace("Got no address to connect to JVM '" + vmd + "'.");
						}
					} finally {
						// An attached JVM is detached even when reading its agent properties failed.
						vmDetachMethod.invoke(vm);
					}
				} catch (InvocationTargetException x) {
					// attach or detach threw for this JVM only, so it is left out and the loop
					// goes on with the next one.
					LOGGER.trace("Error attaching to / detaching from JVM '" + vmd + "'!", x.getTargetException());
				} catch (Exception e) {
					throw new JmxJvmException(e);
				}
			 }
		} catch (InvocationTargetException e) {
			throw new JmxJvmException(e.getTargetException());
		} catch (JmxJvmException e) {
			// Rethrown as is so the generic catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new JmxJvmException(e);
		}
		return result;
	}

	/**
	 * Startup local instances of management agents for all local JVMs.
	 * 
	 * @throws JmxJvmException
	 */
	private void startupAllLocalManagementAgents() throws JmxJvmException {
		try {
			Class<?> localVMClass = Class.forName("sun.tools.jconsole.LocalVirtualMachine");
			Method startMgmtAgentMethod = localVMClass.getMethod("startManagementAgent");
			Method getAllVirtualMachinesMethod = localVMClass.getMethod("getAllVirtualMachines");
			// getAllVirtualMachines is static; only the map's values, the VM objects, are used.
			Map<Integer, Object> allLocalVMs = (Map<Integer, Object>) getAllVirtualMachinesMethod.invoke(null);
			for (Object vm : allLocalVMs.values()) {
				try {
					startMgmtAgentMethod.invoke(vm);
				} catch (InvocationTargetException e) {
					// A JVM whose agent fails to start is skipped here.
					LOGGER.trace("Could not start ManagementAgent on VM '" + vm + "'.", e.getTargetException());
				} catch (Exception e) {
					throw new JmxJvmException(e);
				}
			}
		} catch (InvocationTargetException e) {
			throw new JmxJvmException(e.getTargetException());
		} catch (JmxJvmException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			// A missing class gets a message naming the jars it needs.
			throw new JmxJvmException("Required class was not found. Please check that tools.jar and jconsole.jar are part of the classpath.", e);
		} catch (Exception e) {
			throw new JmxJvmException(e);
		}
	}
}
