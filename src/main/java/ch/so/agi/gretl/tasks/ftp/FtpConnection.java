package ch.so.agi.gretl.tasks.ftp;

import ch.so.agi.gretl.runtime.api.SecretValue;

/** Connection settings for one FTP session; the password is kept as a SecretValue. */
public record FtpConnection(String server, String user, SecretValue password, String systemType,
                            String fileSeparator, boolean passiveMode, long controlKeepAliveTimeout) {}
