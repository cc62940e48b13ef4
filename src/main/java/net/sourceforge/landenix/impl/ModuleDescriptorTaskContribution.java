/*
 * A task contribution that also carries a Class and an arbitrary instance object. Every
 * constructor clears the applicable phases after the superclass setup. Equality and hashing extend
 * the superclass's with both fields, treating null values as equal to each other.
 */
package net.sourceforge.landenix.impl;

import net.sourceforge.landenix.Task;
import net.sourceforge.landenix.TaskConfiguration;

public class ModuleDescriptorTaskContribution extends TaskContribution {
    private Class _clazz;
    private Object _instance;

    public ModuleDescriptorTaskContribution(Task task, TaskConfiguration taskConfiguration) {
        super(task, taskConfiguration);
        // Called after the superclass constructor, so any phases set there are cleared and the
        // instance starts with none.
        clearApplicablePhases();
    }

    public ModuleDescriptorTaskContribution(Task task) {
        super(task);
        clearApplicablePhases();
    }

    public ModuleDescriptorTaskContribution() {
        clearApplicablePhases();
    }

    public Class getClazz() {
        return _clazz;
    }

    public void setClazz(Class clazz) {
        _clazz = clazz;
    }

    public Object getInstance() {
        return _instance;
    }

    public void setInstance(Object instance) {
        _instance = instance;
    }

    @Override
    public String toString() {
        return "ModuleDescriptorTaskContribution{" +
                "_clazz=" + _clazz +
                ", _instance=" + _instance +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModuleDescriptorTaskContribution)) return false;
        // The superclass fields must match before the two added fields are compared.
        if (!super.equals(o)) return false;

        ModuleDescriptorTaskContribution that = (ModuleDescriptorTaskContribution) o;

        if (_clazz != null ? !_clazz.equals(that._clazz) : that._clazz != null) return false;
        if (_instance != null ? !_instance.equals(that._instance) : that._instance != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each field folds in with the usual 31 multiplier and null adds 0, matching equals so
        // that equal contributions hash alike.
        result = 31 * result + (_clazz != null ? _clazz.hashCode() : 0);
        result = 31 * result + (_instance != null ? _instance.hashCode() : 0);
        return result;
    }
}
