package ch.so.agi.gretl.runtime.api;

/** Lets a running task stop at its next check once the program asks it to. */
@FunctionalInterface
public interface CancellationToken {
    /**
     * Returns normally while work may go on; otherwise it throws, which in the runner is a
     * CancellationException.
     */
    void throwIfCancellationRequested();
}
