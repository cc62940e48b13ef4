/*
 * Immutable snapshot of one period's counts of successes, failures and not-run outcomes, plus two
 * mean elapsed times. AbstractCollector.markAverage builds one per period, and collector
 * subclasses turn it into text in formatAverage.
 */
package net.sourceforge.landenix;

/**
 * The outcomes recorded during one period. The elapsed times are the mean over the successes, 0
 * when there were none.
 */
public class Average {
    private final long _numSuccesses;
    private final long _numFailures;
    private final long _numNotRun;
    /**
     * markAverage passes 0 here, rather than dividing by zero, when a period had no successes.
     */
    private final double _averageElapsedTime;
    private final double _averageElapsedTimeNanos;

    public Average(long numSuccesses, long numFailures, long numNotRun, double averageElapsedTime, double averageElapsedTimeNanos) {
        _numSuccesses = numSuccesses;
        _numFailures = numFailures;
        _numNotRun = numNotRun;
        _averageElapsedTime = averageElapsedTime;
        _averageElapsedTimeNanos = averageElapsedTimeNanos;
    }

    public long getNumSuccesses() {
        return _numSuccesses;
    }

    public long getNumFailures() {
        return _numFailures;
    }

    public long getNumNotRun() {
        return _numNotRun;
    }

    public double getAverageElapsedTime() {
        return _averageElapsedTime;
    }

    public double getAverageElapsedTimeNanos() {
        return _averageElapsedTimeNanos;
    }
}
