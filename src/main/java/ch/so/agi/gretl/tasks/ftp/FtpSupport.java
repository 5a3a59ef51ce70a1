/*
 * Shared FTP plumbing on Apache Commons Net: opening a logged-in session, listing and wildcard
 * expansion, downloads, uploads, deletes, and building remote paths. An operation calls open() to
 * get an FtpSession, passes session.client() to the other helpers, and closes the session when
 * done. Transfers go through copy(), which checks cancellation and the time budget before each
 * read and reports progress. A protocol-level failure, such as a refused reply or a false return
 * from the client, becomes an FtpTaskException with a code, a localized message and a phase, while
 * I/O errors propagate unchanged.
 */
package ch.so.agi.gretl.tasks.ftp;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

final class FtpSupport {
  static final String DEFAULT_SYSTEM_TYPE = "UNIX";
  static final long DEFAULT_KEEPALIVE_SECONDS = 300;
  static final String DEFAULT_FILE_TYPE = "ASCII";

  private FtpSupport() {}

  /**
   * Opens and logs in a client. On a bad reply, a failed login or an IO error while connecting or
   * logging in the socket is closed before throwing.
   */
  static FtpSession open(FtpConnection connection, OperationContext context) throws IOException {
    Objects.requireNonNull(connection, "connection");
    String server = requireText(connection.server(), "server");
    String user = requireText(connection.user(), "user");
    Objects.requireNonNull(connection.password(), "password");
    String systemType = blankToDefault(connection.systemType(), DEFAULT_SYSTEM_TYPE);
    FTPClient client = new FTPClient();
    client.configure(new FTPClientConfig(systemType));
    HostAndPort hostAndPort = parseServer(server);
    // When the context has a time budget, both timeouts are set to the remaining time clamped to
    // between 1 ms and 30 s: 45 s left gives 30000 ms, and 0.4 ms left (toMillis 0) gives 1 ms.
    // Without a budget, the client keeps its own defaults.
    Duration remaining = context.budget().remaining().orElse(null);
    if (remaining != null) {
      long millis = Math.max(1L, Math.min(remaining.toMillis(), 30_000L));
      client.setConnectTimeout((int) millis);
      client.setDefaultTimeout((int) millis);
    }
    try {
      client.connect(hostAndPort.host(), hostAndPort.port());
      if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
        disconnectQuietly(client);
        throw new FtpTaskException("FTP_CONNECT", msg(context, "task.ftp.connect"), "connect", null);
      }
      if (!client.login(user, connection.password().reveal())) {
        disconnectQuietly(client);
        throw new FtpTaskException("FTP_LOGIN", msg(context, "task.ftp.login"), "connect", null);
      }
    } catch (IOException exception) {
      disconnectQuietly(client);
      throw exception;
    }
    // Passive or active mode is chosen only after login succeeds, since it applies to the data
    // connections that later commands open.
    if (connection.passiveMode()) client.enterLocalPassiveMode();
    else client.enterLocalActiveMode();
    // A timeout of 0 means keep-alive is off, so the client setting is left untouched.
    if (connection.controlKeepAliveTimeout() > 0) client.setControlKeepAliveTimeout(connection.controlKeepAliveTimeout());
    return new FtpSession(client, separator(connection, systemType));
  }

  static void setFileType(FTPClient client, String fileType) throws IOException {
    // A null or blank value means ASCII; other input is trimmed and uppercased, so " binary "
    // selects BINARY.
    String normalized = fileType == null || fileType.isBlank() ? DEFAULT_FILE_TYPE : fileType.trim().toUpperCase(Locale.ROOT);
    if (!normalized.equals("ASCII") && !normalized.equals("BINARY")) {
      throw new IllegalArgumentException("fileType must be ASCII or BINARY");
    }
    client.setFileType(normalized.equals("BINARY") ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
  }

  static List<String> list(FTPClient client, String remoteDir, OperationContext context) throws IOException {
    String directory = requireText(remoteDir, "remoteDir");
    FTPFile[] files = client.listFiles(directory);
    // A null array from listFiles is reported as FTP_LIST; an empty directory yields an empty list
    // instead.
    if (files == null) throw new FtpTaskException("FTP_LIST", msg(context, "task.ftp.list"), "list", null);
    List<String> names = new ArrayList<>();
    // Only entries that are regular files are kept, so subdirectories and links are left out.
    for (FTPFile file : files) if (file.isFile()) names.add(file.getName());
    return List.copyOf(names);
  }

  static List<String> expand(FTPClient client, String remoteDir, List<String> candidates,
                             OperationContext context) throws IOException {
    // With no candidates, the whole listing is returned, so an empty remoteFiles means every file
    // in the directory.
    if (candidates == null || candidates.isEmpty()) return list(client, remoteDir, context);
    List<String> remoteNames = null;
    List<String> result = new ArrayList<>();
    for (String candidate : candidates) {
      validateRemoteName(candidate, true);
      // A plain name is passed through without checking that it exists on the server; a missing
      // file surfaces later when it is transferred.
      if (!containsWildcard(candidate)) {
        validateRemoteName(candidate, false);
        result.add(candidate);
        continue;
      }
      // The directory is listed lazily, at most once, and only when the first wildcard candidate
      // appears.
      if (remoteNames == null) remoteNames = list(client, remoteDir, context);
      Pattern pattern = wildcardPattern(candidate);
      // Matches are added in listing order after the names already collected. Results are not
      // de-duplicated, so "*.csv" and "a*" both add "a.csv".
      for (String remoteName : remoteNames) if (pattern.matcher(remoteName).matches()) result.add(remoteName);
    }
    return List.copyOf(result);
  }

  static long retrieve(FTPClient client, String remotePath, Path target, OperationContext context) throws IOException {
    InputStream input = client.retrieveFileStream(remotePath);
    if (input == null) {
      throw new FtpTaskException("FTP_DOWNLOAD", msg(context, "task.ftp.download", remotePath), "download", null);
    }
    long bytes;
    // Both streams are closed before completePendingCommand.
    try (InputStream in = input;
         OutputStream out = Files.newOutputStream(target)) {
      bytes = copy(in, out, OptionalLong.empty(), context);
    }
    // The transfer stream must be closed before the pending command can complete.
    if (!client.completePendingCommand()) {
      throw new FtpTaskException("FTP_DOWNLOAD", msg(context, "task.ftp.download", remotePath), "download", null);
    }
    return bytes;
  }

  static long store(FTPClient client, String remotePath, Path source, OperationContext context) throws IOException {
    // The size is read up front so progress can report a known total during the upload.
    long totalSize = Files.size(source);
    try (InputStream in = Files.newInputStream(source)) {
      OutputStream output = client.storeFileStream(remotePath);
      if (output == null) {
        throw new FtpTaskException("FTP_UPLOAD", msg(context, "task.ftp.upload", remotePath), "upload", null);
      }
      long bytes;
      try (OutputStream out = output) {
        bytes = copy(in, out, OptionalLong.of(totalSize), context);
      }
      // This runs after the upload stream is closed, since the server's final reply only arrives
      // once the data connection ends.
      if (!client.completePendingCommand()) {
        throw new FtpTaskException("FTP_UPLOAD", msg(context, "task.ftp.upload", remotePath), "upload", null);
      }
      return bytes;
    }
  }

  static void delete(FTPClient client, String remotePath, OperationContext context) throws IOException {
    // A false return, for example when the file is missing or permission is denied, becomes
    // FTP_DELETE with the remote path in the message.
    if (!client.deleteFile(remotePath)) {
      throw new FtpTaskException("FTP_DELETE", msg(context, "task.ftp.delete", remotePath), "delete", null);
    }
  }

  /**
   * Adds a separator only when the directory lacks one: "/in" and "/in/" both give "/in/a.csv" for
   * "a.csv" with "/".
   */
  static String join(String directory, String fileName, String separator) {
    String dir = requireText(directory, "remoteDir");
    if (dir.endsWith(separator)) return dir + fileName;
    return dir + separator + fileName;
  }

  static String separator(FtpConnection connection, String systemType) {
    // A non-empty configured separator wins; otherwise WINDOWS (in any case) gives a backslash and
    // every other system type a slash.
    if (connection.fileSeparator() != null && !connection.fileSeparator().isEmpty()) {
      return connection.fileSeparator();
    }
    return "WINDOWS".equalsIgnoreCase(systemType) ? "\\" : "/";
  }

  /**
   * The pattern flag says whether "*" and "?" are allowed. Any slash or backslash is rejected, so
   * names always stay inside remoteDir.
   */
  static void validateRemoteName(String name, boolean pattern) {
    requireText(name, "remoteFile");
    if (name.startsWith("/") || name.startsWith("\\") || name.contains("/") || name.contains("\\")
            || name.equals(".") || name.equals("..")) {
      throw new IllegalArgumentException("remoteFile must be a name or pattern without path separators");
    }
    // Rejects characters below 0x20 and DEL, which would break the FTP command line.
    if (name.chars().anyMatch(character -> character < 0x20 || character == 0x7F)) {
      throw new IllegalArgumentException("remoteFile contains control characters");
    }
    if (!pattern && (name.contains("*") || name.contains("?"))) {
      throw new IllegalArgumentException("remoteFile contains a wildcard");
    }
  }

  static boolean containsWildcard(String value) {
    return value.contains("*") || value.contains("?");
  }

  /**
   * Each literal character is quoted on its own, so "data?.csv" becomes a pattern where only "?"
   * matches any single character. matches() in expand needs the whole name to match, and matching
   * is case-sensitive.
   */
  private static Pattern wildcardPattern(String wildcard) {
    StringBuilder regex = new StringBuilder();
    for (char character : wildcard.toCharArray()) {
      if (character == '*') regex.append(".*");
      else if (character == '?') regex.append('.');
      else regex.append(Pattern.quote(String.valueOf(character)));
    }
    return Pattern.compile(regex.toString());
  }

  private static long copy(InputStream input, OutputStream output, OptionalLong total,
                           OperationContext context) throws IOException {
    CancellationToken cancellation = context.cancellation();
    byte[] buffer = new byte[8192];
    long copied = 0;
    while (true) {
      // Cancellation and the budget are checked before each read, so a read that blocks is not
      // interrupted by these checks.
      cancellation.throwIfCancellationRequested();
      if (context.budget().expired()) {
        throw new FtpTaskException("FTP_TIMEOUT", msg(context, "task.ftp.timeout"), "transfer", null);
      }
      int read = input.read(buffer);
      if (read < 0) return copied;
      output.write(buffer, 0, read);
      copied += read;
      // Progress reports the running total after each chunk; the total is known for uploads and
      // empty for downloads.
      context.progress(new Progress("ftp", copied, total, "bytes"));
    }
  }

  private static HostAndPort parseServer(String server) {
    try {
      int colon = server.lastIndexOf(':');
      // Splits off a trailing all-digit port where the text holds a single colon or starts with a
      // bracketed host. "host:21" gives port 21 and "[::1]:21" gives host "[::1]". A bare "::1" or
      // "[::1]" keeps the default port because its last colon belongs to the address. A port number
      // too large for an int becomes an IllegalArgumentException.
      if (colon > 0 && colon < server.length() - 1 && server.indexOf(']') < colon && (server.indexOf(':') == colon || server.startsWith("["))) {
        String port = server.substring(colon + 1);
        if (port.chars().allMatch(Character::isDigit)) {
          return new HostAndPort(server.substring(0, colon), Integer.parseInt(port));
        }
      }
      // Text with no usable port suffix stays whole as the host, e.g. "host:ftp" keeps host
      // "host:ftp" with the default port 21.
      return new HostAndPort(server, FTP.DEFAULT_PORT);
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException("server is not a valid host[:port]", exception);
    }
  }

  private static String requireText(String value, String field) {
    if (value == null || value.isBlank()) throw new IllegalArgumentException(field + " must not be blank");
    return value;
  }

  private static String blankToDefault(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  /**
   * Errors on disconnect are swallowed so the failure that triggered the cleanup is the one that
   * reaches the caller.
   */
  private static void disconnectQuietly(FTPClient client) {
    try {
      if (client.isConnected()) client.disconnect();
    } catch (IOException ignored) {
    }
  }

  private static String msg(OperationContext context, String key, Object... args) {
    return Messages.format(context.locale(), key, args);
  }

  /**
   * Holds the logged-in client together with the resolved separator that callers pass to join.
   */
  record FtpSession(FTPClient client, String separator) implements AutoCloseable {
    @Override public void close() throws IOException {
      if (!client.isConnected()) return;
      // A failed logout is ignored so disconnect still runs; an IOException from disconnect itself
      // propagates from close.
      try { client.logout(); } catch (IOException ignored) { }
      client.disconnect();
    }
  }

  private record HostAndPort(String host, int port) {}
}
