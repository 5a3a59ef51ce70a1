/*
 * Shared configuration for the FTP operations: BaseFtpBuilder holds the connection settings the
 * operations have in common and turns them into a checked FtpConnection. commonInputs describes
 * those settings as InputField entries, each pairing a converter from this class with a setter on
 * the builder. A script value first goes through its converter (text, secret, bool,
 * nonNegativeLong, and so on), then through the setter. The checks in connection() run only when a
 * subclass builds its request, so a missing required field is reported at build time, not while
 * fields are being set.
 */
package ch.so.agi.gretl.tasks.ftp;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

final class FtpFields {
  private FtpFields() {}

  /**
   * Base for the operation builders; a subclass adds its own fields and calls connection() from
   * build(). The defaults set here apply to any field that no setter changes.
   */
  abstract static class BaseFtpBuilder<C> implements ConfigBuilder<C> {
    private String server;
    private String user;
    private SecretValue password;
    private String systemType = FtpSupport.DEFAULT_SYSTEM_TYPE;
    private String fileSeparator;
    private boolean passiveMode = true;
    private long controlKeepAliveTimeout = FtpSupport.DEFAULT_KEEPALIVE_SECONDS;

    public void setServer(String server) { this.server = server; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(SecretValue password) { this.password = password; }
    public void setSystemType(String systemType) { this.systemType = systemType; }
    public void setFileSeparator(String fileSeparator) { this.fileSeparator = fileSeparator; }
    /**
     * A null argument gives false here, because only Boolean.TRUE counts as true.
     */
    public void setPassiveMode(Boolean passiveMode) { this.passiveMode = Boolean.TRUE.equals(passiveMode); }
    /**
     * A null value resets the timeout to the default of 300 seconds rather than leaving it at 0.
     */
    public void setControlKeepAliveTimeout(Long value) { controlKeepAliveTimeout = value == null ? FtpSupport.DEFAULT_KEEPALIVE_SECONDS : value; }

    /**
     * Checks run in a fixed order: server, then user, then password, then timeout, so the first
     * missing field is the one reported. A timeout of 0 passes and later means keep-alive is off.
     */
    protected FtpConnection connection() {
      if (server == null || server.isBlank()) throw new IllegalArgumentException("server is missing");
      if (user == null || user.isBlank()) throw new IllegalArgumentException("user is missing");
      if (password == null) throw new IllegalArgumentException("password is missing");
      if (controlKeepAliveTimeout < 0) throw new IllegalArgumentException("controlKeepAliveTimeout must not be negative");
      // A blank or null system type falls back to UNIX here; fileSeparator may stay null, and
      // FtpSupport.separator derives it from the system type when a session opens.
      return new FtpConnection(server, user, password,
              systemType == null || systemType.isBlank() ? FtpSupport.DEFAULT_SYSTEM_TYPE : systemType,
              fileSeparator, passiveMode, controlKeepAliveTimeout);
    }

    /**
     * A null value fails with a NullPointerException whose message is "remoteDir"; a blank one
     * such as "  " fails with an IllegalArgumentException.
     */
    protected static String requiredRemoteDir(String remoteDir) {
      Objects.requireNonNull(remoteDir, "remoteDir");
      if (remoteDir.isBlank()) throw new IllegalArgumentException("remoteDir must not be blank");
      return remoteDir;
    }
  }

  /**
   * Generic in C so each operation can add these fields to its own input list. Every setter casts
   * the builder to BaseFtpBuilder, so these fields work only with builders derived from it.
   */
  static <C> List<InputField<C, ?>> commonInputs() {
    InputField<C, String> server = new InputField<>("server", "text",
            "FTP server host, optionally as host:port", true, Optional.empty(), List.of(),
            "server = 'ftp.example.ch'", FtpFields::text,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setServer(value));
    InputField<C, String> user = new InputField<>("user", "text", "FTP username",
            true, Optional.empty(), List.of(), "user = 'ftp-user'", FtpFields::text,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setUser(value));
    InputField<C, SecretValue> password = new InputField<>("password", "secret",
            "FTP password from a secret alias", true, Optional.empty(), List.of(),
            "password = secret('ftpPassword')", FtpFields::secret,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setPassword(value));
    InputField<C, String> systemType = new InputField<>("systemType", "text",
            "FTP server system type", false, Optional.of(FtpSupport.DEFAULT_SYSTEM_TYPE), List.of(),
            "systemType = 'UNIX'", FtpFields::text,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setSystemType(value));
    InputField<C, String> fileSeparator = new InputField<>("fileSeparator", "text",
            "Remote path separator", false, Optional.empty(), List.of(),
            "fileSeparator = '/'", FtpFields::text,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setFileSeparator(value));
    InputField<C, Boolean> passiveMode = new InputField<>("passiveMode", "boolean",
            "Use passive FTP mode", false, Optional.of(true), List.of(),
            "passiveMode = true", FtpFields::bool,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setPassiveMode(value));
    InputField<C, Long> keepalive = new InputField<>("controlKeepAliveTimeout", "integer",
            "Control keep-alive timeout in seconds; 0 disables it", false,
            Optional.of(FtpSupport.DEFAULT_KEEPALIVE_SECONDS), List.of(),
            "controlKeepAliveTimeout = 300", FtpFields::nonNegativeLong,
            (builder, value) -> ((BaseFtpBuilder<?>) builder).setControlKeepAliveTimeout(value));
    return List.of(server, user, password, systemType, fileSeparator, passiveMode, keepalive);
  }

  /**
   * Accepts only an actual Boolean; text such as "true" is rejected.
   */
  static Boolean bool(Object value) {
    if (value instanceof Boolean b) return b;
    throw new IllegalArgumentException("Boolean value expected");
  }

  /**
   * Accepts any CharSequence, such as a String or a script string type, and turns it into a
   * String; null, non-text values and whitespace-only text are rejected.
   */
  static String text(Object value) {
    if (value instanceof CharSequence text) {
      String result = text.toString();
      if (result.isBlank()) throw new IllegalArgumentException("Text value must not be blank");
      return result;
    }
    throw new IllegalArgumentException("Text value expected");
  }

  static SecretValue secret(Object value) {
    if (value instanceof SecretValue secret) return secret;
    throw new IllegalArgumentException("password requires a SecretValue from secret('alias')");
  }

  /**
   * Converts a count such as the keep-alive seconds. Numbers and digit-only text are both
   * accepted.
   */
  static Long nonNegativeLong(Object value) {
    long result;
    if (value instanceof Number number) {
      // Any Number is narrowed with longValue, so 2.9 gives 2 and a negative Number reaches the
      // sign check below.
      result = number.longValue();
    } else if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
      try {
        result = Long.parseLong(text.toString());
      } catch (NumberFormatException exception) {
        throw new IllegalArgumentException("Value is out of range", exception);
      }
    } else {
      throw new IllegalArgumentException("Non-negative integer expected");
    }
    if (result < 0) throw new IllegalArgumentException("Value must not be negative");
    return result;
  }

  /**
   * Matching ignores case: "binary" is returned as "BINARY", and anything other than ASCII or
   * BINARY is rejected.
   */
  static String fileType(Object value) {
    String fileType = text(value).toUpperCase(Locale.ROOT);
    if (!fileType.equals("ASCII") && !fileType.equals("BINARY")) {
      throw new IllegalArgumentException("fileType must be ASCII or BINARY");
    }
    return fileType;
  }

  /**
   * Accepts a Path or text. Path.of("") yields an empty path, which the blank check rejects.
   */
  static Path path(Object value) {
    Path path;
    if (value instanceof Path p) path = p;
    else if (value instanceof CharSequence text) path = Path.of(text.toString());
    else throw new IllegalArgumentException("Path must be a Path or text");
    if (path.toString().isBlank()) throw new IllegalArgumentException("Path must not be blank");
    // The path is normalized, so "in/./a/../b" becomes "in/b".
    return path.normalize();
  }

  /**
   * Accepts any Iterable or any array, including primitive arrays via reflection, and copies the
   * elements into a list before checking them.
   */
  static List<String> remoteNames(Object value) {
    List<?> values;
    if (value instanceof Iterable<?> iterable) {
      List<Object> list = new ArrayList<>();
      iterable.forEach(list::add);
      values = list;
    } else if (value != null && value.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) list.add(Array.get(value, i));
      values = list;
    } else {
      throw new IllegalArgumentException("remoteFiles must be a list of names");
    }
    List<String> result = new ArrayList<>(values.size());
    for (Object item : values) {
      // Each element must be non-blank text; a null element fails here before it could reach
      // List.copyOf.
      String name = text(item);
      // The first check allows wildcards but rejects path separators, "." and "..", and control
      // characters; the second, run only for plain names, also rejects "*" and "?".
      FtpSupport.validateRemoteName(name, true);
      if (!FtpSupport.containsWildcard(name)) FtpSupport.validateRemoteName(name, false);
      result.add(name);
    }
    // The result is an unmodifiable list that keeps the input order, duplicates included.
    return List.copyOf(result);
  }
}
