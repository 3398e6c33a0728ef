package de.melletor.common.management.singleinstance;

/**
 * Interface to announce information about application and to handle its startup parameters.
 */
public interface SingleInstanceSynchronizerMBean {
    /**
     * Application is uniquely identified by single string.
     */
    String getApplicationName();

    /**
     * Handle given parameter. All parameters should be of simple types to avoid deserialization problems on JMX boundary.
     * <p/>
     * If this method returns true the SingleInstanceSynchronization should not try to pass the parameter to any other
     * MBean.
     *
     * @param parameter parameters which should be handled
     * @return true if the parameter was handled (*not* only if there were some suitable parameters)
     */
    boolean handleStartupParameter(Object parameter);
}
