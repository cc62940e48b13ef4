/*
 * Wraps a running task's configuration; collectors receive it with each outcome, and file
 * collectors name their files after its task name.
 */
package net.sourceforge.landenix;

/**
 * What a running task is handed.
 */
public class TaskExecutionContext {
    private final TaskConfiguration _taskConfiguration;

    public TaskExecutionContext(TaskConfiguration taskConfiguration) {
        _taskConfiguration = taskConfiguration;
    }

    public TaskConfiguration getTaskConfiguration() {
        return _taskConfiguration;
    }
}
