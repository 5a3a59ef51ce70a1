package ch.so.agi.gretl.runtime.api;

import java.util.Locale;

/** What the program hands to a handler while it runs one task. */
public interface OperationContext {
    Locale locale();

    OperationLog log();

    TimeBudget budget();

    CancellationToken cancellation();

    /**
     * Called by the handler as work advances; the runner prints each report to standard error.
     */
    void progress(Progress progress);
}
