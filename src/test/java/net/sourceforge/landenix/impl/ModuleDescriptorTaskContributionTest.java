/*
 * Checks that every constructor starts with an empty phase set and that equality and hash code
 * cover the task, configuration, phases, class and instance. Each unequal case changes exactly one
 * field of an otherwise matching contribution.
 */
package net.sourceforge.landenix.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import net.sourceforge.landenix.Task;
import net.sourceforge.landenix.TaskConfiguration;

public class ModuleDescriptorTaskContributionTest {
    private final Task _task = new Task() {};
    private final TaskConfiguration _taskConfiguration = new TaskConfiguration("Login");

    /**
     * Builds a contribution with one phase and the given class and instance, so each case below
     * varies one value.
     */
    private ModuleDescriptorTaskContribution contribution(Task task, TaskConfiguration taskConfiguration, String phase, Class clazz, Object instance) {
        ModuleDescriptorTaskContribution contribution = new ModuleDescriptorTaskContribution(task, taskConfiguration);
        contribution.addApplicablePhase(phase);
        contribution.setClazz(clazz);
        contribution.setInstance(instance);
        return contribution;
    }

    @Test
    public void constructorsLeaveNoPhasesAndLaterPhasesCount() {
        // All three constructors must start with no phases and then keep both phases added.
        for (ModuleDescriptorTaskContribution contribution : Arrays.asList(
                new ModuleDescriptorTaskContribution(_task, _taskConfiguration),
                new ModuleDescriptorTaskContribution(_task),
                new ModuleDescriptorTaskContribution())) {
            assertEquals(0, contribution.getApplicablePhases().size());
            contribution.addApplicablePhase("warmup");
            contribution.addApplicablePhase("run");
            assertEquals(new HashSet<String>(Arrays.asList("warmup", "run")), contribution.getApplicablePhases());
        }
    }

    @Test
    public void equalOnlyWhenEveryFieldMatches() {
        ModuleDescriptorTaskContribution one = contribution(_task, _taskConfiguration, "run", String.class, "a");
        ModuleDescriptorTaskContribution same = contribution(_task, _taskConfiguration, "run", String.class, "a");
        // Two contributions with the same task and configuration objects and equal other fields
        // must be equal and share a hash code.
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());

        // The cases swap one field at a time for another value or null; a new TaskConfiguration
        // with the same name still differs because configurations compare by identity.
        for (ModuleDescriptorTaskContribution other : Arrays.asList(
                contribution(new Task() {}, _taskConfiguration, "run", String.class, "a"),
                contribution(null, _taskConfiguration, "run", String.class, "a"),
                contribution(_task, new TaskConfiguration("Login"), "run", String.class, "a"),
                contribution(_task, null, "run", String.class, "a"),
                contribution(_task, _taskConfiguration, "warmup", String.class, "a"),
                contribution(_task, _taskConfiguration, "run", Integer.class, "a"),
                contribution(_task, _taskConfiguration, "run", null, "a"),
                contribution(_task, _taskConfiguration, "run", String.class, "b"),
                contribution(_task, _taskConfiguration, "run", String.class, null))) {
            // Both directions are checked so that equality stays symmetric, and the message names
            // the failing case through its toString.
            assertNotEquals(other.toString(), one, other);
            assertNotEquals(other.toString(), other, one);
        }
    }
}
