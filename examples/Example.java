/*
 * Runs a CSV collector end to end and then tries two helpers. The collector records four outcomes
 * for two tasks, marks one average period and is closed, and then each file in the report
 * directory is printed in name order. Next, three IDs are registered in a registry capped at two
 * per class. Last, two contributions built from the same task, configuration and phase are
 * compared.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.sourceforge.landenix.Average;
import net.sourceforge.landenix.LandenixContext;
import net.sourceforge.landenix.Task;
import net.sourceforge.landenix.TaskConfiguration;
import net.sourceforge.landenix.TaskExecutionContext;
import net.sourceforge.landenix.impl.AbstractFileCollector;
import net.sourceforge.landenix.impl.LimitedInMemoryEntityRegistry;
import net.sourceforge.landenix.impl.ModuleDescriptorTaskContribution;

/**
 * Writes a few task outcomes and an average to CSV files in the report directory given as the
 * argument, then uses the entity registry and the task contributions.
 */
public class Example {
    static class CsvCollector extends AbstractFileCollector {
        @Override
        protected String formatAverage(Average average) {
            // Writes successes, failures, not-run count and mean elapsed time in the column order
            // named by the average header set in main.
            return average.getNumSuccesses() + "," + average.getNumFailures() + "," + average.getNumNotRun() + ","
                    + average.getAverageElapsedTime() + "\n";
        }

        @Override
        protected String formatExecution(String name, long elapsedTime, long elapsedTimeNanos) {
            return name + "," + elapsedTime + "," + elapsedTimeNanos + "\n";
        }
    }

    public static void main(String[] args) throws Exception {
        // The report directory comes from the first argument, so running with no argument throws
        // ArrayIndexOutOfBoundsException.
        File reportDirectory = new File(args[0]);

        CsvCollector collector = new CsvCollector();
        collector.setExtension("csv");
        // The %s is filled with the task name, which gives a first line such as "# Login", as the
        // file collector test checks.
        collector.setExecutionHeader("# %s\n");
        collector.setExecutionFooter("# end\n");
        collector.setAverageHeader("# successes,failures,not run,average ms\n");
        collector.setAverageFooter("# end\n");
        collector.initialize(new LandenixContext(reportDirectory.getPath()));

        TaskExecutionContext login = new TaskExecutionContext(new TaskConfiguration("Login"));
        TaskExecutionContext search = new TaskExecutionContext(new TaskConfiguration("Search"));
        // This period gets 2 successes, 1 failure and 1 not-run; the test expects failed and
        // not-run times to be left out of the mean, so the mean is (12 + 30) / 2 = 21.0.
        collector.success(login, 12, 12000000);
        collector.success(search, 30, 30000000);
        collector.fail(login, 5, 5000000, new IllegalStateException("wrong password"));
        collector.notRun(search, 0, 0);
        collector.markAverage();
        collector.close();

        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is printed.
        File[] files = reportDirectory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                System.out.println("== " + file.getName());
                System.out.print(new String(Files.readAllBytes(file.toPath())));
            }
        }

        LimitedInMemoryEntityRegistry registry = new LimitedInMemoryEntityRegistry();
        registry.setLimit(2);
        registry.register("User", "alice");
        registry.register("User", "bob");
        // The registry test expects a registration past the limit to be ignored, so this third one
        // is not counted.
        registry.register("User", "carol");
        System.out.println("Users registered: " + registry.getNumRegistered("User"));

        Task task = new Task() {};
        TaskConfiguration taskConfiguration = new TaskConfiguration("Login");
        ModuleDescriptorTaskContribution one = new ModuleDescriptorTaskContribution(task, taskConfiguration);
        ModuleDescriptorTaskContribution other = new ModuleDescriptorTaskContribution(task, taskConfiguration);
        one.addApplicablePhase("run");
        other.addApplicablePhase("run");
        System.out.println("Contributions equal: " + one.equals(other));
    }
}
