/*
 * Outcome of a task as a success part and an error part; both start null, and the class doesn't
 * force exactly one.
 */
package com.jalvelio.dto.tasks;

public class TaskResult {
    private TaskSuccessResult success;
    private TaskErrorResult error;

    public TaskSuccessResult getSuccess() { return success; }
    public TaskErrorResult getError() { return error; }

    public void setSuccess(TaskSuccessResult success) { this.success = success; }
    public void setError(TaskErrorResult error) { this.error = error; }
}
