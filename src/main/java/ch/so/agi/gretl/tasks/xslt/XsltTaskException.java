package ch.so.agi.gretl.tasks.xslt;

import ch.so.agi.gretl.runtime.api.OperationException;

/** Failure of an XSLT task, with its code and phase. */
public class XsltTaskException extends OperationException {
    /**
     * Same contract as OperationException; the runner prints the code before the message.
     */
    public XsltTaskException(String code, String message, String phase, Throwable cause) {
        super(code, message, phase, cause);
    }
}
