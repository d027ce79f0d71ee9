/*
 * Prints messages to standard output, each prefixed with the local time as HH:mm:ss.
 */
package com.jalvelio.prepaccount;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class Logger {
    private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss - ");

    public void logProgress() {
        System.out.print(".");
        System.out.flush();
    }

    /**
     * Omits the newline so later logProgress dots continue the same line until logEndProgress ends
     * it.
     */
    public void logProgressStart(String message) {
        System.out.print(dateFormat.format(new Date()) + message);
        System.out.flush();
    }

    public void logEndProgress() {
        System.out.println();
    }

    public void log(String message) {
        System.out.println(dateFormat.format(new Date()) + message);
    }
}
