/*
 * Records each task outcome as formatted text in a file per task and outcome, and each marked
 * average in one shared averages file, all under the context's report directory. Outcome calls
 * format their text on the caller's thread and put it on a bounded queue, and a pool of daemon
 * FileEntryProcessor threads takes entries off that queue and writes them. Averages skip the queue
 * and are written by the calling thread. Both paths go through getWriter, which opens each file
 * once, writes its header and caches the writer in _openFiles. initializeCollector must run first:
 * it sets up the directory, queue and threads and sets _ready, which gates all writing, while
 * closeOpenResources waits for the queue to empty, stops the workers, then writes footers and
 * closes every cached file.
 */
package net.sourceforge.landenix.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.sourceforge.landenix.Average;
import net.sourceforge.landenix.LandenixContext;
import net.sourceforge.landenix.TaskExecutionContext;

public abstract class AbstractFileCollector extends AbstractCollector {
    /**
     * Keyed by file name relative to _parent; lookups need no lock, while creating an entry is
     * serialized inside getWriter.
     */
    protected final Map<String,OpenFile> _openFiles = new ConcurrentHashMap<String,OpenFile>();

    protected File _parent;
    protected String _collectionDirectory;

    /**
     * Null headers and footers mean nothing is written; headers are also used as String.format
     * patterns, see addHeader.
     */
    private String _averageHeader = null;
    private String _averageFooter = null;
    private String _executionHeader = null;
    private String _executionFooter = null;
    /**
     * The averages file is named with this prefix plus _extension, so extension "csv" gives
     * "averages.csv".
     */
    private String _averageFilenamePrefix = "averages.";
    private String _extension;

    // Execution entries are queued and written to file by background threads
    private int _queueCapacity = 200;
    /**
     * Created in initializeCollector; put blocks the calling task thread while the queue is full,
     * so the capacity bounds memory at the cost of stalling callers.
     */
    private BlockingQueue<FileEntry> _fileEntries;
    /**
     * Read only in initializeCollector, so changing it takes effect at the next initialization;
     * the same holds for _queueCapacity.
     */
    private int _numThreads = 5;
    private List<FileEntryProcessor> _fileEntryProcessors;
    /**
     * Poll timeout in milliseconds, which is also the longest a worker waits before it sees
     * _keepRunning cleared.
     */
    private long _timeOut = 500;
    /**
     * Volatile because the workers read it in their loop while the closing thread clears it.
     */
    private volatile boolean _keepRunning = true;
    /**
     * Set false when initializeCollector fails; the base class still records outcomes, but nothing
     * is queued or written.
     */
    private boolean _ready = true;

    public void setNumThreads(int numThreads) {
        _numThreads = numThreads;
    }

    public void setTimeOut(long timeOut) {
        _timeOut = timeOut;
    }

    public void setQueueCapacity(int queueCapacity) {
        _queueCapacity = queueCapacity;
    }

    public void setAverageFooter(String averageFooter) {
        _averageFooter = averageFooter;
    }

    public void setExecutionFooter(String executionFooter) {
        _executionFooter = executionFooter;
    }

    public void setAverageHeader(String averageHeader) {
        _averageHeader = averageHeader;
    }

    public void setExecutionHeader(String executionHeader) {
        _executionHeader = executionHeader;
    }

    public void setExtension(String extension) {
        _extension = extension;
    }

    public void setAverageFilenamePrefix(String averageFilenamePrefix) {
        _averageFilenamePrefix = averageFilenamePrefix;
    }

    public void initializeService() throws Exception {
    }

    @Override
    public void success(TaskExecutionContext taskExecutionContext, long elapsedTime, long elapsedTimeNanos) {
        // The base class records the outcome before the file check, so counting happens even when
        // file output is off.
        super.success(taskExecutionContext, elapsedTime, elapsedTimeNanos);
        if (_ready && isCollecting()) {
            writeToFile(Type.SUCCESS, taskExecutionContext.getTaskConfiguration().getTaskName(), elapsedTime, elapsedTimeNanos);
        }
    }

    @Override
    public void fail(TaskExecutionContext taskExecutionContext, long elapsedTime, long elapsedTimeNanos, Throwable throwable) {
        super.fail(taskExecutionContext, elapsedTime, elapsedTimeNanos, throwable);
        if (_ready && isCollecting()) {
            writeToFile(Type.FAILURE, taskExecutionContext.getTaskConfiguration().getTaskName(), elapsedTime, elapsedTimeNanos);
        }
    }

    @Override
    protected void closeOpenResources() {
        _log.info("Closing open resources");
        // After a failed initialization there is no queue, no worker and no open file.
        if (!_ready) {
            return;
        }
        _log.info("Collection queue size: " + _fileEntries.size());
        if (_fileEntries.size() > 0) {
            _log.info("Draining collection queue");
            // The workers empty the queue; this loop only checks the size every 250 ms until it
            // reaches zero.
            while (_fileEntries.size() > 0) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // An interrupt cancels the wait; entries still queued may be left unwritten.
                    break;
                }
            }
        }

        // Workers see this only after their current poll returns, so wait up to _timeOut ms for
        // them to end: an entry just taken off the queue is written before the footers.
        _keepRunning = false;
        // Join has no timeout; each worker ends after its current poll returns, which takes at
        // most _timeOut ms plus any write in progress.
        for (FileEntryProcessor fileEntryProcessor : _fileEntryProcessors) {
            try {
                fileEntryProcessor.join();
            } catch (InterruptedException e) {
                // do nothing;
            }
        }

        _log.info("Closing open files");
        _log.info("Files open: " + _openFiles.size());
        // The footer goes in before flush and close; an IOException on one file is logged and the
        // loop moves on to the rest.
        Collection<OpenFile> entries = _openFiles.values();
        try {
            for (OpenFile entry : entries) {
              try {
                  Writer writer = entry._bufferedWriter;
                  addFooter(entry._bufferedWriter, entry._classifier);

                  writer.flush();
                  writer.close();
              } catch (IOException e) {
                  _log.error(e.getMessage(), e);
              }
            }
        } finally {
            // Clearing in finally means the next initialization starts with no cached writers,
            // even if addFooter throws an IllegalStateException.
            _openFiles.clear();
        }
        _log.info("Open files closed");
    }

    @Override
    protected void initializeCollector(LandenixContext landenixContext) throws Exception {
        try {
            _collectionDirectory = landenixContext.getReportDirectory();

            _log.info("Initializing collector");
            _log.info("Report directory: " + _collectionDirectory);

            // Reset so that workers started after an earlier close do not leave their loop at
            // once.
            _keepRunning = true;

            _parent = new File(_collectionDirectory);

            if (!_parent.exists()) {
                // mkdir creates only the last directory of the path, so a missing parent makes it
                // return false and initialization fails.
                boolean success = _parent.mkdir();

                if (!success) {
                    throw new Exception("Could not create root collection directory '" + _collectionDirectory + "'");
                }
            }

            if (!_parent.canWrite()) {
                throw new Exception("Root collection directory '" + _collectionDirectory + "' can not be written to");
            }


            _log.info("Initializing collection queue with capacity: " + _queueCapacity);
            _fileEntries = new ArrayBlockingQueue<FileEntry>(_queueCapacity);

            // start number _numThreads of thread
            _fileEntryProcessors = new ArrayList<FileEntryProcessor>(_numThreads);
            for (int i = 0; i < _numThreads; i++) {
                FileEntryProcessor fileEntryProcessor = new FileEntryProcessor();
                fileEntryProcessor.setName("FileEntryProcessor_" + i);
                // Daemon threads do not keep the JVM alive if closeOpenResources is never called.
                fileEntryProcessor.setDaemon(true);
                fileEntryProcessor.start();

                _fileEntryProcessors.add(fileEntryProcessor);
            }

            _log.debug("AbstractFileCollector initialized");

            _ready = true;
        } catch (Exception e) {
            _log.error("Error initializing: " + e.getMessage(), e);
            _log.error("Will not use filesystem");

            _ready = false;
        }
    }

    @Override
    public void notRun(TaskExecutionContext taskExecutionContext, long elapsedTime, long elapsedTimeNanos) {
        super.notRun(taskExecutionContext, elapsedTime, elapsedTimeNanos);
        if (_ready && isCollecting()) {
            writeToFile(Type.NOT_RUN, taskExecutionContext.getTaskConfiguration().getTaskName(), elapsedTime, elapsedTimeNanos);
        }
    }

    protected void dumpAverage(Average average) {
        try {
            String key = _averageFilenamePrefix + _extension;

            // All averages share one file with the AVERAGE classifier; no header parameters are
            // passed here.
            BufferedWriter bw = getWriter(key, Classifier.AVERAGE);

            bw.write(formatAverage(average));
            // Flushing after each average keeps the file current without waiting for close.
            bw.flush();
        } catch (IOException e) {
            _log.error(e.getMessage(), e);
        }
    }

    protected abstract String formatAverage(Average average);

    protected abstract String formatExecution(String name, long elapsedTime, long elapsedTimeNanos);

    protected void writeToFile(Type type, String name, long elapsedTime, long elapsedTimeNanos) {
        try {
            // For example, task "login" with SUCCESS and extension "log" maps to
            // "login-success.log".
            String key = getFileName(name, type);

            String formattedText = formatExecution(name, elapsedTime, elapsedTimeNanos);

            // write to queue
            _fileEntries.put(new FileEntry(name, formattedText, key, Classifier.EXECUTION));
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
        }
    }

    private String getFileName(String name, Type type) {
        switch (type) {
            case FAILURE: {
                return name + "-failed." + _extension;
            }
            case NOT_RUN: {
                return name + "-notrun." + _extension;
            }
            case SUCCESS: {
                return name + "-success." + _extension;
            }
            default: {
                throw new IllegalStateException("Unhandled type: " + type);
            }
        }
    }

    @Override
    public Average markAverage() {
        Average average = super.markAverage();
        if (_ready && isCollecting()) {
            dumpAverage(average);
        }

    	return average;
    }

    /**
     * The first lookup runs without a lock; on a miss it locks _openFiles and looks again, so two
     * threads asking for the same new file do not both open and truncate it. The writer is cached
     * only after its header is written and flushed. If the header fails, the writer is closed, the
     * exception propagates and nothing is cached, so the next call tries again.
     */
    protected BufferedWriter getWriter(String name, Classifier classifier, Object ... headerParams) throws IOException {
        OpenFile openFile = _openFiles.get(name);
        if (openFile == null) {
            synchronized (_openFiles) {
                openFile = _openFiles.get(name);
                if (openFile == null) {
                    // FileWriter without the append flag truncates any existing file of the same
                    // name.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(_parent, name)));
                    openFile = new OpenFile(bw, classifier);

                    try {
                        addHeader(bw, classifier, headerParams);
                        bw.flush();
                    } catch (IOException | RuntimeException e) {
                        bw.close();
                        throw e;
                    }
                    
                    _openFiles.put(name, openFile);
                }
            }
        }

        return openFile._bufferedWriter;
    }

    private void addFooter(BufferedWriter bufferedWriter, Classifier classifier) throws IOException {
        switch (classifier) {
            case AVERAGE: {
                if (_averageFooter != null) {
                    bufferedWriter.write(_averageFooter);
                }
                break;
            }
            case EXECUTION: {
                if (_executionFooter != null) {
                    bufferedWriter.write(_executionFooter);
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unhandled classifier: " + classifier);
            }
        }
    }

    /**
     * AVERAGE headers always go through String.format, even with no parameters, so a literal '%'
     * must be written as "%%". EXECUTION headers are formatted only when parameters are given.
     * Workers pass the task name, so "Task: %s" with "login" becomes "Task: login".
     */
    private void addHeader(BufferedWriter bufferedWriter, Classifier classifier, Object ... params) throws IOException {
        switch (classifier) {
            case AVERAGE: {
                if (_averageHeader != null) {
                    bufferedWriter.write(String.format(_averageHeader, params));
                }
                break;
            }
            case EXECUTION: {
                if (_executionHeader != null) {
                	if ((params == null) || (params.length == 0)) {
                		bufferedWriter.write(_executionHeader);
                	} else {
                		bufferedWriter.write(String.format(_executionHeader, params));
                	}
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unhandled classifier: " + classifier);
            }
        }
    }

    /**
     * Chooses the file-name suffix in getFileName.
     */
    public enum Type { SUCCESS, FAILURE, NOT_RUN };

    /**
     * Chooses which header and footer pair a file gets.
     */
    public static enum Classifier { AVERAGE, EXECUTION };

    /**
     * Keeps the classifier with the writer so closeOpenResources can pick the matching footer.
     */
    private class OpenFile {
        private final BufferedWriter _bufferedWriter;
        private final Classifier _classifier;

        public OpenFile(BufferedWriter bufferedWriter, Classifier classifier) {
            _bufferedWriter = bufferedWriter;
            _classifier = classifier;
        }
    }

    /**
     * One queued execution record: the text to write, the target file name, and the task name used
     * as the header parameter.
     */
    public class FileEntry {
        String _taskName;
        String _formattedText;
        String _fileKey;
        Classifier _classifier;

        public FileEntry(String taskName, String formattedText, String fileKey, Classifier classifier) {
            _taskName = taskName;
            _formattedText = formattedText;
            _fileKey = fileKey;
            _classifier = classifier;
        }
    }

    private class FileEntryProcessor extends Thread {
        public void run() {
            // Because poll times out, _keepRunning is checked again at least every _timeOut ms,
            // even when the queue stays empty.
            while (_keepRunning) {
                try {
                    FileEntry fileEntry = _fileEntries.poll(_timeOut, TimeUnit.MILLISECONDS);

                    if (fileEntry != null) {
                        // The first entry for a file key opens that file and writes its header.
                        BufferedWriter bw = getWriter(fileEntry._fileKey, fileEntry._classifier, fileEntry._taskName);
                        bw.write(fileEntry._formattedText);
                        bw.flush();
                    }

                } catch (Exception e) {
                    // A failed write is logged and that entry is lost; the worker keeps running.
                    _log.error(e.getMessage(), e);
                }
            }
        }
    }
}
