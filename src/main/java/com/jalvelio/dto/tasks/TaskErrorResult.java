/*
 * Describes a failed task with a readable message and a numeric exit code; an unset code reads as
 * 0.
 */
package com.jalvelio.dto.tasks;

public class TaskErrorResult {
    private String message;
    private int exitCode;

    public String getMessage() { return message; }
    public int getExitCode() { return exitCode; }

    public void setMessage(String message) { this.message = message; }
    public void setExitCode(int exitCode) { this.exitCode = exitCode; }
}
