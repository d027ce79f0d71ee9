/*
 * Carries a task's state in a single field, which is null until set.
 */
package com.jalvelio.dto.tasks;

public class TaskStatus {
    private TaskStatusType type;

    public TaskStatusType getType() { return type; }

    public void setType(TaskStatusType type) { this.type = type; }
}
