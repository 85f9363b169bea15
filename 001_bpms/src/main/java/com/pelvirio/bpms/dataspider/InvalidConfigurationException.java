/*
 * Checked exception for bad configuration; each constructor passes its message, cause, both or
 * neither straight to Exception.
 */
package com.pelvirio.bpms.dataspider;

public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

	public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable t) {
        super(t);
    }

    public InvalidConfigurationException() {
        super();
    }
}
