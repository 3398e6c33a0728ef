package de.melletor.common.management.jvm;

/**
 * JVM connect exception.
 */
public class JmxJvmException extends RuntimeException {
	
    /** Serial version UID. */
    private static final long serialVersionUID = 20150116L;

    /**
     * Default constructor.
     */
    public JmxJvmException() {
        super();
    }

    /**
     * Constructor with message and cause.
     * 
     * @param message
     * @param cause
     */
    public JmxJvmException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with message.
     * 
     * @param message
     */
    public JmxJvmException(String message) {
        super(message);
    }

    /**
     * Constructor with cause.
     * 
     * @param cause
     */
    public JmxJvmException(Throwable cause) {
        // The message is taken from the cause's toString, as in RuntimeException.
        super(cause);
    }
}
