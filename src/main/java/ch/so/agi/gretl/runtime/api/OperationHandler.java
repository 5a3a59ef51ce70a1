package ch.so.agi.gretl.runtime.api;

/** Runs one built request of an operation type and returns its result. */
public interface OperationHandler<C, R> {
    /**
     * Any exception thrown here ends the run, and no later task is started.
     */
    R execute(C request, OperationContext context) throws Exception;
}
