/*
 * Exercises the S3 upload, download, delete and bucket-to-bucket copy tasks end to end against a
 * local S3 proxy backed by an in-memory jclouds blob store. The proxy and store are static and
 * shared by every test, so each test seeds and inspects its own bucket name through the store
 * directly, bypassing S3. Each task runs through a generated script built by run(), which points
 * the task at the proxy's actual port and picks a secret name from SECRETS. The last test checks
 * that local-path, key, ACL and credential errors fail the run with status 1 and leave files and
 * objects untouched.
 */
package ch.so.agi.gretl.tasks.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.ScriptRun;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3Test {
    /**
     * Only "s3SecretKey" maps to the secret the proxy accepts; "wrongKey" gives a different value
     * so the request signature is rejected.
     */
    private static final Map<String, String> SECRETS = Map.of("s3SecretKey", "test-secret", "wrongKey", "nope");

    /**
     * A fresh directory per test; the script's path() and file() calls resolve against it.
     */
    @TempDir
    Path dir;
    private static BlobStore store;
    private static S3Proxy proxy;

    @BeforeAll
    static void startServer() throws Exception {
        // The "transient" provider keeps blobs in memory, so nothing survives the JVM and the
        // credentials here are not checked against anything.
        store = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class).getBlobStore();
        // Port 0 lets the proxy bind a free port; run() reads the real one back through getPort().
        proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-access", "test-secret").build();
        proxy.start();
        // Polls until the proxy reports STARTED so the first test does not connect before it is
        // listening.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        proxy.stop();
    }

    /**
     * The inputs text is inserted verbatim before the closing brace, so each input line must end
     * with a newline.
     */
    private ScriptRun run(String type, String secret, String inputs) throws Exception {
        return ScriptRun.run(dir, "task('t', " + type + ") {\n"
                + "    accessKey = 'test-access'\n"
                + "    secretKey = secret('" + secret + "')\n"
                + "    endpoint = 'http://127.0.0.1:" + proxy.getPort() + "'\n"
                + inputs + "}\n", SECRETS);
    }

    /**
     * Seeds every object with content "content of <key>" and user metadata origin=seed, so later
     * checks can tell seeded data from what a task wrote.
     */
    private static void bucket(String name, String... keys) {
        store.createContainerInLocation(null, name);
        for (String key : keys) {
            store.putBlob(name, store.blobBuilder(key).payload("content of " + key).userMetadata(Map.of("origin", "seed"))
                    .build());
        }
    }

    /**
     * Recursive listing returns nested keys such as d/b.txt by their full name.
     */
    private static Set<String> keys(String bucket) {
        return store.list(bucket, ListContainerOptions.Builder.recursive()).stream().map(StorageMetadata::getName).collect(Collectors.toSet());
    }

    @Test
    void uploadsDirectoryAndFileWithMetadata() throws Exception {
        bucket("upload");
        Files.createDirectories(dir.resolve("x"));
        Files.writeString(dir.resolve("x/one.txt"), "1");
        Files.writeString(dir.resolve("x/two.txt"), "22");
        Files.writeString(dir.resolve("three.txt"), "333");
        ScriptRun upload = run("S3Upload", "s3SecretKey", """
                    bucketName = 'upload'
                    sourceDir = path('x')
                    sourceFile = file('three.txt')
                    contentType = 'text/plain'
                    metadata = [source: 'export']
                """);
        assertEquals(0, upload.status(), upload.err());
        // The byte count is the sum of the three file sizes: "1" + "22" + "333" gives 1 + 2 + 3 =
        // 6.
        assertEquals("t.keys = [three.txt, one.txt, two.txt]\nt.count = 3\nt.bytes = 6\n", upload.out());
        assertEquals(Set.of("one.txt", "two.txt", "three.txt"), keys("upload"));
        for (String key : keys("upload")) {
            Blob blob = store.getBlob("upload", key);
            // Every uploaded object, whether from sourceDir or sourceFile, must carry the task's
            // metadata and content type.
            assertEquals(Map.of("source", "export"), blob.getMetadata().getUserMetadata());
            assertEquals("text/plain", blob.getMetadata().getContentMetadata().getContentType());
        }
    }

    @Test
    void downloadsBucketAndSingleKey() throws Exception {
        // Seeds one top-level and one nested key to check that the key prefix becomes a local
        // subdirectory.
        bucket("download", "a.txt", "d/b.txt");
        ScriptRun all = run("S3Download", "s3SecretKey", "    bucketName = 'download'\n    downloadDir = path('all')\n");
        assertEquals(0, all.status(), all.err());
        assertEquals("content of a.txt", Files.readString(dir.resolve("all/a.txt")));
        assertEquals("content of d/b.txt", Files.readString(dir.resolve("all/d/b.txt")));
        assertTrue(all.out().contains("t.count = 2\n"), all.out());

        ScriptRun one = run("S3Download", "s3SecretKey",
                "    bucketName = 'download'\n    downloadDir = path('one')\n    key = 'd/b.txt'\n");
        assertEquals(0, one.status(), one.err());
        // A single-key download keeps only the last segment, so d/b.txt lands as one/b.txt; its 18
        // bytes are "content of " (11) plus "d/b.txt" (7).
        assertEquals("t.files = [" + dir.resolve("one/b.txt") + "]\nt.count = 1\nt.bytes = 18\n", one.out());
        try (var files = Files.list(dir.resolve("one"))) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void deletesOneKeyThenWholeBucket() throws Exception {
        bucket("delete", "a.txt", "b.txt", "d/c.txt");
        ScriptRun one = run("S3Delete", "s3SecretKey", "    bucketName = 'delete'\n    key = 'a.txt'\n");
        assertEquals(0, one.status(), one.err());
        assertEquals(Set.of("b.txt", "d/c.txt"), keys("delete"));

        ScriptRun all = run("S3Delete", "s3SecretKey", "    bucketName = 'delete'\n");
        assertEquals(0, all.status(), all.err());
        // Only two objects remain after the first delete removed a.txt, so the whole-bucket delete
        // reports 2.
        assertTrue(all.out().contains("t.count = 2\n"), all.out());
        assertEquals(Set.of(), keys("delete"));
    }

    @Test
    void copiesBucketWithNewMetadata() throws Exception {
        bucket("source", "a.txt", "d/b.txt");
        bucket("target");
        ScriptRun copy = run("S3Bucket2Bucket", "s3SecretKey", """
                    sourceBucket = 'source'
                    targetBucket = 'target'
                    metadata = [copied: 'yes']
                """);
        assertEquals(0, copy.status(), copy.err());
        assertEquals(Set.of("a.txt", "d/b.txt"), keys("target"));
        assertEquals(Set.of("a.txt", "d/b.txt"), keys("source"));
        for (String key : keys("source")) {
            // Copies get the task's metadata instead of the seeded origin=seed, while the source
            // objects keep theirs.
            assertEquals(Map.of("copied", "yes"), store.getBlob("target", key).getMetadata().getUserMetadata());
            assertEquals(Map.of("origin", "seed"), store.getBlob("source", key).getMetadata().getUserMetadata());
        }
    }

    @Test
    void refusesUnsafeTargetsBadInputsAndWrongKey() throws Exception {
        bucket("errors", "a.txt", "d/b.txt");
        Files.writeString(dir.resolve("a.txt"), "local");
        // a.txt already exists in the download directory, and overwrite = false must make the task
        // fail instead of replacing it.
        ScriptRun exists = run("S3Download", "s3SecretKey",
                "    bucketName = 'errors'\n    downloadDir = path('.')\n    key = 'a.txt'\n    overwrite = false\n");
        assertTrue(exists.err().contains("task 't' failed: S3_TARGET_EXISTS"), exists.err());
        assertEquals("local", Files.readString(dir.resolve("a.txt")));

        // A key containing ".." would resolve outside downloadDir and is refused as a local path
        // error.
        ScriptRun dots = run("S3Download", "s3SecretKey",
                "    bucketName = 'errors'\n    downloadDir = path('out')\n    key = 'd/../a.txt'\n");
        assertTrue(dots.err().contains("task 't' failed: S3_LOCAL_PATH"), dots.err());

        Files.createDirectories(dir.resolve("x"));
        Files.writeString(dir.resolve("x/a.txt"), "other");
        // Both files have the base name a.txt, so they would map to the same object key.
        ScriptRun duplicate = run("S3Upload", "s3SecretKey",
                "    bucketName = 'errors'\n    sourceFiles = [file('a.txt'), file('x/a.txt')]\n");
        assertTrue(duplicate.err().contains("duplicate S3 object key: a.txt"), duplicate.err());

        ScriptRun acl = run("S3Upload", "s3SecretKey",
                "    bucketName = 'errors'\n    sourceFile = file('a.txt')\n    acl = 'everyone'\n");
        assertEquals("task 't' failed: input 'acl': Unsupported S3 canned ACL: everyone", acl.err().strip());
        // The seeded content is still there, showing the refused ACL stopped the upload before
        // anything was written.
        assertEquals("content of a.txt",
                new String(store.getBlob("errors", "a.txt").getPayload().openStream().readAllBytes()));

        // Signed with the wrong secret, the delete fails in its delete phase and both objects
        // remain.
        ScriptRun wrongKey = run("S3Delete", "wrongKey", "    bucketName = 'errors'\n    key = 'a.txt'\n");
        assertTrue(wrongKey.err().contains("task 't' failed: S3_DELETE"), wrongKey.err());
        assertTrue(wrongKey.err().contains("s3.phase=delete"), wrongKey.err());
        assertEquals(Set.of("a.txt", "d/b.txt"), keys("errors"));
        for (ScriptRun failed : new ScriptRun[] {exists, dots, duplicate, acl, wrongKey}) {
            assertEquals(1, failed.status());
        }
    }
}
