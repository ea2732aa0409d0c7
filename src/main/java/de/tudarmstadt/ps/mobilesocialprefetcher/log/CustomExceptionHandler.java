/*
 * Catches an uncaught exception so that each crash leaves a stack trace file on disk before the
 * usual crash handling goes on. uncaughtException prints the throwable into a string, names a file
 * after the current second and passes both to writeToFile, which creates the folder when it is
 * missing. Afterwards the same thread and throwable go to the handler that was the default when
 * the constructor ran. Because that handler is captured at construction, installing this instance
 * as the default afterwards does not make it call itself.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception into a new file in the given directory, then
 * passes the exception on to the handler that was the default before this one was made.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final String localPath;

    public CustomExceptionHandler(String localPath) {
        this.localPath = localPath;
        // Captured once here. It is null when no default existed, and then handling ends after the
        // file is written.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        throwable.printStackTrace(printWriter);
        // The stack trace is fully rendered into the string before any file work starts, so a
        // failure while writing cannot cut the text short.
        printWriter.close();

        // One file per crash, e.g. "crash_2024-05-01_13-45-12.stacktrace".
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        writeToFile(stackTrace.toString(), "crash_" + timestamp + ".stacktrace");

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeToFile(String stackTrace, String fileName) {
        File dir = new File(localPath);
        if (!dir.exists()) {
            // The result of mkdirs is not checked. If the folder cannot be made, the FileWriter
            // below fails and the IOException is logged instead of thrown.
            dir.mkdirs();
        }
        try {
            FileWriter writer = new FileWriter(new File(dir, fileName));
            try {
                writer.write(stackTrace);
            } finally {
                // Closing in finally releases the file handle even when write throws.
                writer.close();
            }
        } catch (IOException e) {
            Logger.log(CustomExceptionHandler.class.getName(), LogLevel.ERROR, e.toString());
        }
    }
}
