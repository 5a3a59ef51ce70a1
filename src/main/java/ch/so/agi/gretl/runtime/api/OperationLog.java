package ch.so.agi.gretl.runtime.api;

import java.util.Map;

/** Receives the log events of a running task; error may be null. */
@FunctionalInterface
public interface OperationLog {
    /**
     * attributes must not be null, because the runner calls isEmpty() on it.
     */
    void log(LogLevel level, String event, String message, Map<String, String> attributes, Throwable error);
}
