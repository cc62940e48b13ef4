/*
 * Keeps counts and elapsed-time totals of task outcomes between initialize and close, and on each
 * markAverage turns the current period into an Average and starts a new period. Subclasses supply
 * initializeCollector and closeOpenResources. The outcome methods and markAverage synchronize on
 * this; the collecting flag is volatile, so it is read without the lock.
 */
package net.sourceforge.landenix.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import net.sourceforge.landenix.Average;
import net.sourceforge.landenix.LandenixContext;
import net.sourceforge.landenix.TaskExecutionContext;

/**
 * Counts task outcomes from initialize until close, and turns them into an Average per period.
 */
public abstract class AbstractCollector {
    protected final Log _log = LogFactory.getLog(getClass());

    private volatile boolean _collecting = false;

    // The current period, guarded by this
    private long _numSuccesses;
    private long _numFailures;
    private long _numNotRun;
    private long _totalElapsedTime;
    private long _totalElapsedTimeNanos;

    public void initialize(LandenixContext landenixContext) throws Exception {
        initializeCollector(landenixContext);
        // Set only after initializeCollector returns, so if that throws, later outcomes are
        // ignored.
        _collecting = true;
    }

    public void close() {
        // Cleared before resources close, so outcomes arriving during cleanup are not counted.
        _collecting = false;
        closeOpenResources();
    }

    public boolean isCollecting() {
        return _collecting;
    }

    /**
     * Only successes add to the time totals; calls before initialize or after close are dropped.
     */
    public synchronized void success(TaskExecutionContext taskExecutionContext, long elapsedTime, long elapsedTimeNanos) {
        if (_collecting) {
            _numSuccesses++;
            _totalElapsedTime += elapsedTime;
            _totalElapsedTimeNanos += elapsedTimeNanos;
        }
    }

    /**
     * Failures are counted without their times, so they never change the means.
     */
    public synchronized void fail(TaskExecutionContext taskExecutionContext, long elapsedTime, long elapsedTimeNanos, Throwable throwable) {
        if (_collecting) {
            _numFailures++;
        }
    }

    public synchronized void notRun(TaskExecutionContext taskExecutionContext, long elapsedTime, long elapsedTimeNanos) {
        if (_collecting) {
            _numNotRun++;
        }
    }

    public synchronized Average markAverage() {
        // Example: successes of 2 and 4 plus one failure give 2,1,0 with mean 3.0; markAverage
        // does not check the collecting flag.
        Average average = new Average(_numSuccesses, _numFailures, _numNotRun,
                _numSuccesses == 0 ? 0 : (double) _totalElapsedTime / _numSuccesses,
                _numSuccesses == 0 ? 0 : (double) _totalElapsedTimeNanos / _numSuccesses);

        // Resetting under the same lock puts each outcome in exactly one period.
        _numSuccesses = 0;
        _numFailures = 0;
        _numNotRun = 0;
        _totalElapsedTime = 0;
        _totalElapsedTimeNanos = 0;

        return average;
    }

    protected abstract void initializeCollector(LandenixContext landenixContext) throws Exception;

    protected abstract void closeOpenResources();
}
