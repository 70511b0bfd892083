/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of their own.
 */
package com.rensanix.carpool;

public class AuthTokenException extends Exception {
    public AuthTokenException() {}

    public AuthTokenException(String message) {
        super(message);
    }

    public AuthTokenException(Throwable cause) {
        super(cause);
    }

    public AuthTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
