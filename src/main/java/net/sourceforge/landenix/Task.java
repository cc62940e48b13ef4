package net.sourceforge.landenix;

/**
 * The unit of work a caller supplies.
 */
public interface Task {
}
