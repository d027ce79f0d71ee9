/*
 * Unchecked, package-private exception carrying only a numeric exit code and no message.
 */
package com.jalvelio.prepaccount;

class ExitCodeException extends RuntimeException {
    private final int exitCode;

    ExitCodeException(int exitCode) {
        this.exitCode = exitCode;
    }

    int getExitCode() { return exitCode; }
}
