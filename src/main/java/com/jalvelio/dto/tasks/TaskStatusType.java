/*
 * The two states a task reports: still running or completed.
 */
package com.jalvelio.dto.tasks;

public enum TaskStatusType {
    RUNNING,
    COMPLETED
}
