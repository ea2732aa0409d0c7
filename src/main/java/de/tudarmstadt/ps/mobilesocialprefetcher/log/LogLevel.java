/*
 * Three severities; Logger maps each to its own logcat call.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.log;

public enum LogLevel {
    INFO, WARNING, ERROR
}
