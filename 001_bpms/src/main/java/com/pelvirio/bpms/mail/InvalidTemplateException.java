/*
 * Defines an unchecked exception with the standard RuntimeException constructors, so methods that
 * throw it need not declare it.
 */
package com.pelvirio.bpms.mail;

public class InvalidTemplateException extends RuntimeException{
    public InvalidTemplateException() {
        super();
    }

    public InvalidTemplateException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTemplateException(String message) {
        super(message);
    }

    /**
     * With only a cause, Throwable sets the message to the cause's toString(), or null if the
     * cause is null.
     */
    public InvalidTemplateException(Throwable cause) {
        super(cause);
    }
}
