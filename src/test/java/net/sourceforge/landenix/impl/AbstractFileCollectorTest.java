/*
 * Checks the file collector through a CSV subclass whose writer opens slowly. The tests cover one
 * file per task and outcome, one averages file with a line per marked period, a report directory
 * whose parent is missing, and re-initializing on the same directory. Each file is read back after
 * close and checked for its header line, body lines and footer.
 */
package net.sourceforge.landenix.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sourceforge.landenix.Average;
import net.sourceforge.landenix.LandenixContext;
import net.sourceforge.landenix.TaskConfiguration;
import net.sourceforge.landenix.TaskExecutionContext;

public class AbstractFileCollectorTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Sets every header, footer, the extension and a timeout in the constructor, before any
     * initialize call.
     */
    private static class CsvCollector extends AbstractFileCollector {
        CsvCollector() {
            setExtension("csv");
            setExecutionHeader("# %s\n");
            setExecutionFooter("# end\n");
            // The percent sign is doubled because the header is used as a format string; the file
            // then reads "# 100% averages".
            setAverageHeader("# 100%% averages\n");
            setAverageFooter("# end\n");
            setTimeOut(50);
        }

        // A slow file makes close meet a worker still writing the entry it has taken
        @Override
        protected BufferedWriter getWriter(String name, Classifier classifier, Object... headerParams) throws IOException {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return super.getWriter(name, classifier, headerParams);
        }

        @Override
        protected String formatAverage(Average average) {
            return average.getNumSuccesses() + "," + average.getNumFailures() + "," + average.getNumNotRun() + ","
                    + average.getAverageElapsedTime() + "," + average.getAverageElapsedTimeNanos() + "\n";
        }

        @Override
        protected String formatExecution(String name, long elapsedTime, long elapsedTimeNanos) {
            return name + "," + elapsedTime + "," + elapsedTimeNanos + "\n";
        }
    }

    private static TaskExecutionContext context(String taskName) {
        return new TaskExecutionContext(new TaskConfiguration(taskName));
    }

    private List<String> lines(File directory, String name) throws Exception {
        return Files.readAllLines(new File(directory, name).toPath());
    }

    /**
     * Checks the header against the part of the name before '-', then the body lines as a set, so
     * their order is not checked, then the footer; the size check catches duplicates the set would
     * hide.
     */
    private void assertFile(File directory, String name, String... body) throws Exception {
        List<String> lines = lines(directory, name);
        assertEquals(name, body.length + 2, lines.size());
        assertEquals("# " + name.substring(0, name.indexOf('-')), lines.get(0));
        assertEquals(new HashSet<String>(Arrays.asList(body)), new HashSet<String>(lines.subList(1, lines.size() - 1)));
        assertEquals("# end", lines.get(lines.size() - 1));
    }

    @Test
    public void outcomesGoToOneFilePerTaskAndOutcome() throws Exception {
        // The report subdirectory does not exist yet, but the test expects the files to appear
        // inside it.
        File directory = new File(_folder.getRoot(), "report");
        CsvCollector collector = new CsvCollector();
        collector.initialize(new LandenixContext(directory.getPath()));
        for (String task : new String[] {"Login", "Search"}) {
            collector.success(context(task), 1, 10);
            collector.success(context(task), 2, 20);
            collector.success(context(task), 3, 30);
            collector.fail(context(task), 4, 40, new RuntimeException());
            collector.notRun(context(task), 5, 50);
        }
        collector.close();

        for (String task : new String[] {"Login", "Search"}) {
            assertFile(directory, task + "-success.csv", task + ",1,10", task + ",2,20", task + ",3,30");
            assertFile(directory, task + "-failed.csv", task + ",4,40");
            assertFile(directory, task + "-notrun.csv", task + ",5,50");
        }
        // Six files are expected, two tasks times three outcomes, and no averages file because
        // markAverage was never called.
        assertEquals(6, directory.list().length);
    }

    @Test
    public void eachMarkWritesTheAverageOfItsOwnPeriod() throws Exception {
        CsvCollector collector = new CsvCollector();
        // Recorded before initialize, so it counts in neither period.
        collector.success(context("Login"), 100, 1000);
        collector.initialize(new LandenixContext(_folder.getRoot().getPath()));
        collector.success(context("Login"), 2, 20);
        collector.success(context("Search"), 4, 40);
        collector.fail(context("Login"), 9, 90, new RuntimeException());
        // First period: successes of 2 and 4 give 2,1,0 with means (2 + 4) / 2 = 3.0 and (20 + 40)
        // / 2 = 30.0; the failure's 9 and 90 are left out.
        collector.markAverage();
        collector.notRun(context("Login"), 1, 10);
        // The second period holds only the not-run, so both means are written as 0.0.
        collector.markAverage();
        collector.close();

        assertEquals(Arrays.asList("# 100% averages", "2,1,0,3.0,30.0", "0,0,1,0.0,0.0", "# end"),
                lines(_folder.getRoot(), "averages.csv"));
    }

    @Test
    public void failedInitializationWritesNothingAndClosesQuietly() throws Exception {
        // Its parent "missing" does not exist; the test expects initialize not to throw, nothing
        // to be created and the later calls to pass quietly.
        File directory = new File(_folder.getRoot(), "missing/report");
        CsvCollector collector = new CsvCollector();
        collector.initialize(new LandenixContext(directory.getPath()));
        collector.success(context("Login"), 1, 10);
        collector.markAverage();
        collector.close();

        assertFalse(directory.getParentFile().exists());
    }

    @Test
    public void initializingAgainTruncatesWithAFreshHeader() throws Exception {
        CsvCollector collector = new CsvCollector();
        LandenixContext landenixContext = new LandenixContext(_folder.getRoot().getPath());
        collector.initialize(landenixContext);
        collector.success(context("Login"), 1, 10);
        collector.close();
        // A second initialize on the same directory must truncate, leaving one header and only the
        // second run's line.
        collector.initialize(landenixContext);
        collector.success(context("Login"), 2, 20);
        collector.close();

        assertFile(_folder.getRoot(), "Login-success.csv", "Login,2,20");
    }
}
