/*
 * Pairs a task and its configuration with a set of phase names. Two contributions are equal when
 * both fields match, through their own equals or by both being null, and the phase sets match.
 * hashCode is built from the same three parts, so it agrees with equals.
 */
package net.sourceforge.landenix.impl;

import java.util.HashSet;
import java.util.Set;

import net.sourceforge.landenix.Task;
import net.sourceforge.landenix.TaskConfiguration;

/**
 * A task contributed to a run, with its configuration and the names of the phases it applies to.
 */
public class TaskContribution {
    private Task _task;
    private TaskConfiguration _taskConfiguration;
    private final Set<String> _applicablePhases = new HashSet<String>();

    public TaskContribution(Task task, TaskConfiguration taskConfiguration) {
        _task = task;
        _taskConfiguration = taskConfiguration;
    }

    /**
     * Leaves the configuration null; the no-argument constructor leaves both fields null, and
     * equals and hashCode handle that.
     */
    public TaskContribution(Task task) {
        _task = task;
    }

    public TaskContribution() {
    }

    public void addApplicablePhase(String phase) {
        _applicablePhases.add(phase);
    }

    public Set<String> getApplicablePhases() {
        // Returns the live set, so changes through it alter equality and hash code, including for
        // an instance already held in a hash-based collection.
        return _applicablePhases;
    }

    public void clearApplicablePhases() {
        _applicablePhases.clear();
    }

    @Override
    public String toString() {
        return "TaskContribution{" +
                "_task=" + _task +
                ", _taskConfiguration=" + _taskConfiguration +
                ", _applicablePhases=" + _applicablePhases +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskContribution)) return false;

        TaskContribution that = (TaskContribution) o;

        // A null field equals only a null field; otherwise that field's equals decides, which for
        // TaskConfiguration is identity.
        if (_task != null ? !_task.equals(that._task) : that._task != null) return false;
        if (_taskConfiguration != null ? !_taskConfiguration.equals(that._taskConfiguration) : that._taskConfiguration != null) return false;

        // Phases are compared as sets, so their order and duplicates do not matter.
        return _applicablePhases.equals(that._applicablePhases);
    }

    @Override
    public int hashCode() {
        int result = (_task != null ? _task.hashCode() : 0);
        result = 31 * result + (_taskConfiguration != null ? _taskConfiguration.hashCode() : 0);
        result = 31 * result + _applicablePhases.hashCode();
        return result;
    }
}
