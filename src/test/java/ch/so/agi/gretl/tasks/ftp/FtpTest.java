/*
 * Runs the FTP tasks against an embedded Apache FtpServer on a loopback port. The server is
 * started once for the class, with one user whose home is a shared temporary folder, and each test
 * drives a task through a generated script. The tests check the uploaded bytes, the list output,
 * login and local-file failures, and the input converters directly.
 */
package ch.so.agi.gretl.tasks.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.ScriptRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpTest {
  /**
   * Acts as the scripts' environment: ftpPassword matches the server user's password, while
   * wrongPassword holds a value the server refuses.
   */
  private static final Map<String, String> SECRETS = Map.of("ftpPassword", "s3cret", "wrongPassword", "nope");

  /**
   * Being static, this folder is created once and serves as the server user's home for every test.
   */
  @TempDir
  static Path home;
  /**
   * A fresh folder for each test holds the generated script and its local files.
   */
  @TempDir
  Path dir;
  private static FtpServer server;
  private static int port;

  @BeforeAll
  static void startServer() throws Exception {
    BaseUser user = new BaseUser();
    user.setName("tester");
    user.setPassword("s3cret");
    user.setHomeDirectory(home.toString());
    user.setAuthorities(List.of(new WritePermission()));
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    users.save(user);
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(0);
    FtpServerFactory factory = new FtpServerFactory();
    factory.setUserManager(users);
    factory.addListener("default", listener.createListener());
    server = factory.createServer();
    server.start();
    port = ((DefaultFtpServer) server).getListener("default").getPort();
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  /**
   * Every generated script connects to the embedded server as tester, and the inputs text is
   * inserted before the closing brace.
   */
  private ScriptRun run(String type, String password, String inputs) throws Exception {
    return ScriptRun.run(dir, "task('t', " + type + ") {\n"
            + "  server = '127.0.0.1:" + port + "'\n"
            + "  user = 'tester'\n"
            + "  password = secret('" + password + "')\n"
            + inputs + "}\n", SECRETS);
  }

  /**
   * The total number of connections the server has accepted since it started; tests compare it
   * before and after a run.
   */
  private static long connections() {
    return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalConnectionNumber();
  }

  @Test
  void uploadsBinaryFileUnchanged() throws Exception {
    Files.createDirectories(home.resolve("incoming"));
    // The CR, LF, NUL and 0xFF bytes would be altered by any line-ending conversion, so only a
    // binary transfer returns all 9 bytes unchanged.
    byte[] bytes = {'a', '\r', '\n', 'b', '\n', 0, (byte) 0xFF, '\r', 'c'};
    Files.write(dir.resolve("data.bin"), bytes);
    ScriptRun upload = run("FtpUpload", "ftpPassword",
            "  localFile = file('data.bin')\n  remoteDir = '/incoming'\n  fileType = 'BINARY'\n");
    assertEquals(0, upload.status(), upload.err());
    assertArrayEquals(bytes, Files.readAllBytes(home.resolve("incoming/data.bin")));
    assertEquals("t.remoteFile = /incoming/data.bin\nt.bytes = 9\n", upload.out());
  }

  @Test
  void listsOnlyTheFilesOfAFolder() throws Exception {
    Files.createDirectories(home.resolve("listed/sub"));
    Files.writeString(home.resolve("listed/a.txt"), "a");
    Files.writeString(home.resolve("listed/b.txt"), "b");
    Files.writeString(home.resolve("listed/sub/c.txt"), "c");
    ScriptRun list = run("FtpList", "ftpPassword", "  remoteDir = '/listed'\n");
    assertEquals(0, list.status(), list.err());
    // The expected output excludes the folder sub and the file c.txt inside it.
    assertEquals("t.files = [a.txt, b.txt]\n", list.out());
  }

  @Test
  void failsOnWrongPasswordAndMissingLocalFile() throws Exception {
    ScriptRun login = run("FtpList", "wrongPassword", "  remoteDir = '/'\n");
    assertEquals(1, login.status());
    assertTrue(login.err().contains("task 't' failed: FTP_LOGIN"), login.err());
    // The phase shows up on the error stream as ftp.phase=connect.
    assertTrue(login.err().contains("ftp.phase=connect"), login.err());

    long before = connections();
    ScriptRun missing = run("FtpUpload", "ftpPassword", "  localFile = file('none.bin')\n  remoteDir = '/'\n");
    assertEquals(1, missing.status());
    assertTrue(missing.err().contains("task 't' failed: FTP_FILE"), missing.err());
    // An unchanged connection count means the missing local file was detected before any
    // connection was opened.
    assertEquals(before, connections());
  }

  @Test
  void convertersRefuseWhatTheyDeclare() {
    assertEquals(300L, FtpFields.nonNegativeLong("300"));
    assertThrows(IllegalArgumentException.class, () -> FtpFields.nonNegativeLong(-1));
    assertThrows(IllegalArgumentException.class, () -> FtpFields.nonNegativeLong("-1"));
    // A leading plus sign is refused here, even though Long.parseLong would accept it.
    assertThrows(IllegalArgumentException.class, () -> FtpFields.nonNegativeLong("+5"));
    assertEquals("BINARY", FtpFields.fileType("binary"));
    assertThrows(IllegalArgumentException.class, () -> FtpFields.fileType("EBCDIC"));
    // Lowercase "binary" is accepted and returned as BINARY, but surrounding spaces are refused,
    // and a blank text is refused as well.
    assertThrows(IllegalArgumentException.class, () -> FtpFields.fileType(" binary"));
    assertThrows(IllegalArgumentException.class, () -> FtpFields.text("  "));
  }
}
