/*
 * Holds a task name; equals is the Object default, so two configurations with the same name are
 * not equal.
 */
package net.sourceforge.landenix;

public class TaskConfiguration {
    private final String _taskName;

    public TaskConfiguration(String taskName) {
        _taskName = taskName;
    }

    public String getTaskName() {
        return _taskName;
    }
}
