/*
 * Checked, package-private exception built from a message, with or without a cause.
 */
package com.jalvelio.prepaccount;

class RestResponseException extends Exception {
    RestResponseException(String message) {
        super(message);
    }

    RestResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
