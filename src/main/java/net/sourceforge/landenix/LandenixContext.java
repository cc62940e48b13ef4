/*
 * Holds the report directory path that collectors receive in initialize, stored exactly as given.
 */
package net.sourceforge.landenix;

/**
 * The settings of one run.
 */
public class LandenixContext {
    private final String _reportDirectory;

    public LandenixContext(String reportDirectory) {
        _reportDirectory = reportDirectory;
    }

    public String getReportDirectory() {
        return _reportDirectory;
    }
}
