package de.melletor.common.management.singleinstance;

/**
 * Implementation of {@link de.melletor.common.management.singleinstance.SingleInstanceSynchronizerMBean}. Simple provides
 * Application name and delegates handling of parameters to handleStartupParameter.
 */
public abstract class SingleInstanceSynchronizer implements SingleInstanceSynchronizerMBean {
    private final String applicationName;

    /**
     * The name must not be null: SingleInstanceSynchronization asserts this and matches instances
     * in other JVMs by equals on it.
     */
    public SingleInstanceSynchronizer(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public abstract boolean handleStartupParameter(Object parameter);
}
