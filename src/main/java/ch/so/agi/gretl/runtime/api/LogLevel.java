/*
 * The severities a task's log event carries; the runner prints this name at the start of the line.
 */
package ch.so.agi.gretl.runtime.api;

public enum LogLevel {
    INFO,
    WARN
}
