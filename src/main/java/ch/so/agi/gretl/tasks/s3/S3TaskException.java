package ch.so.agi.gretl.tasks.s3;

import ch.so.agi.gretl.runtime.api.OperationException;

/** Failure of an S3 task, with its code and phase. */
public class S3TaskException extends OperationException {
    /**
     * Same contract as OperationException; the runner prints the code before the message.
     */
    public S3TaskException(String code, String message, String phase, Throwable cause) {
        super(code, message, phase, cause);
    }
}
