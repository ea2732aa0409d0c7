/*
 * Writes tagged messages to logcat and appends them, with level and timestamp, to a trace log
 * file, but only while Configuration.DEMO_FLAG is set. The static log entry point fans out to both
 * sinks. The file sink goes through a lazily created singleton that opens one appending writer on
 * first use and keeps it for later calls.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.log;

import android.annotation.SuppressLint;
import android.util.Log;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static Logger logger;
    /**
     * Computed once when the class loads, so both paths stay fixed for the life of the process.
     */
    public static final String logPath = Storage.getTraceLogsDir();
    public static final String DEFAULT_LOG_FILE = logPath + "/tracelogs.log";

    /**
     * Null until the first file write, and still null after a failed open, so the next call tries
     * to open it again.
     */
    private BufferedWriter bos;

    private Logger() {
    }

    static synchronized Logger getInstance() {
        if (logger == null) {
            logger = new Logger();
        }
        return logger;
    }


    public static void log(String TAG, LogLevel logLevel, String logMessage) {
        if (Configuration.DEMO_FLAG) {
            logToLogcat(TAG, logLevel, logMessage);
            logToFileSdCard(TAG, logLevel, logMessage);
        }
    }

    /**
     * Synchronized on the class, so lines from different threads do not interleave and two threads
     * cannot both open the writer. An IOException is sent to logcat instead of being thrown, so a
     * file error does not reach the caller.
     */
    private static synchronized void logToFileSdCard(String TAG, LogLevel logLevel, String logMessage) {
        Logger logger = Logger.getInstance();
        try {

            if (!logger.isFileWriterInitialized()) {
                logger.initializeFileWriter(DEFAULT_LOG_FILE);
            }
            logger.logToFile(TAG, logLevel, logMessage);

        } catch (IOException e) {
            logToLogcat(Logger.class.getName(), LogLevel.ERROR, e.toString());
        }
    }

    private static void logToLogcat(String TAG, LogLevel logLevel, String logMessage) {
        switch (logLevel) {
            case INFO:
                Log.i(TAG, logMessage);
                break;
            case ERROR:
                Log.e(TAG, logMessage);
                break;
            case WARNING:
                Log.w(TAG, logMessage);
                break;
        }
    }

    private void initializeFileWriter(String logFile) throws IOException {
        bos = new BufferedWriter(new FileWriter(logFile, true));
    }


    private boolean isFileWriterInitialized() {
        return bos != null;
    }


    @SuppressLint("SimpleDateFormat")
    private void logToFile(final String TAG, LogLevel logLevel, String logMessage) throws IOException {
        // A fresh formatter on each call, since SimpleDateFormat is not thread-safe. Each line
        // reads [LEVEL] - day.month hour:minute:second - TAG: message, with no year.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        getInstance().write("[" + logLevel.toString() + "] - " + sdf.format(new Date()) + " - " + TAG + ": " + logMessage + "\n");
    }

    private void write(String string) throws IOException {
        bos.write(string);
        // Flushed after every line so it reaches the file without waiting for the buffer to fill.
        bos.flush();
    }
}
