package ch.so.agi.gretl.tasks.ftp;

import ch.so.agi.gretl.runtime.api.OperationException;

/** Failure of an FTP task, with its code and phase. */
public class FtpTaskException extends OperationException {
  /**
   * The code and phase are kept for reports; the runner prints the code before the message.
   */
  public FtpTaskException(String code, String message, String phase, Throwable cause) {
    super(code, message, phase, cause);
  }
}
