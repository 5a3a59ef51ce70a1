package ch.so.agi.gretl.runtime.api;

/** A task failure with a stable code and the phase in which it happened. */
public class OperationException extends RuntimeException {
    /**
     * The runner prints code in front of the message. phase names the step, e.g. "transfer".
     */
    private final String code;
    private final String phase;

    public OperationException(String code, String message, String phase, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.phase = phase;
    }

    public String code() {
        return code;
    }

    public String phase() {
        return phase;
    }
}
