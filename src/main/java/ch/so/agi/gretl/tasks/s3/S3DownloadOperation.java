/*
 * Defines the S3Download operation, which copies either one named object or every object of a
 * bucket into a local directory. The field descriptors from type() feed converted script values
 * into the builder, whose build() validates them and produces an immutable request. The handler
 * then creates the directory, opens a client through S3Support, resolves and checks each local
 * target, downloads it, reports progress and returns the files with object and byte totals.
 * Transfer failures become an S3TaskException carrying a phase, are logged at WARN and are
 * rethrown.
 */
package ch.so.agi.gretl.tasks.s3;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;

public final class S3DownloadOperation {
    public static final String ID = "gretl.s3-download";
    public static final String SYMBOL = "S3Download";

    private S3DownloadOperation() {}

    public record S3DownloadRequest(
            S3Connection connection,
            String bucketName,
            String key,
            Path downloadDir,
            boolean overwrite) {
    }

    /**
     * The compact constructor copies the list, so later changes to the handler's working list
     * cannot reach the result; List.copyOf rejects a null list or null elements.
     */
    public record S3DownloadResult(List<Path> files, int count, long bytes) {
        public S3DownloadResult {
            files = List.copyOf(files);
        }
    }

    public static final class S3DownloadBuilder extends S3Fields.BaseS3Builder<S3DownloadRequest> {
        private String bucketName;
        private String key;
        private Path downloadDir;
        /**
         * Starts as true to match the field default Optional.of(true), so a script that never sets
         * overwrite replaces existing files.
         */
        private boolean overwrite = true;

        public S3DownloadBuilder setBucketName(String value) {
            this.bucketName = value;
            return this;
        }

        public S3DownloadBuilder setKey(String value) {
            this.key = value;
            return this;
        }

        public S3DownloadBuilder setDownloadDir(Path value) {
            this.downloadDir = value;
            return this;
        }

        public S3DownloadBuilder setOverwrite(Boolean value) {
            // Boolean.TRUE.equals maps null to false, so an explicit null turns overwrite off,
            // while never calling the setter keeps it on.
            this.overwrite = Boolean.TRUE.equals(value);
            return this;
        }

        @Override
        public S3DownloadRequest build() {
            if (downloadDir == null) {
                throw new IllegalArgumentException("downloadDir is missing");
            }
            return new S3DownloadRequest(
                    connection(),
                    requiredBucket(bucketName),
                    key == null || key.isBlank() ? null : key,
                    downloadDir.toAbsolutePath().normalize(),
                    overwrite);
        }
    }

    /**
     * Common connection fields come first, then the download fields. Each setter lambda casts to
     * S3DownloadBuilder, which holds because this type's builder factory is
     * S3DownloadBuilder::new.
     */
    public static OperationType<S3DownloadRequest, S3DownloadResult> type() {
        List<InputField<S3DownloadRequest, ?>> input = new ArrayList<>(S3Fields.commonInputs());
        input.add(new InputField<>("bucketName", "text", "S3 bucket name", true, Optional.empty(), List.of(),
                "bucketName = 'my-bucket'", S3Fields::text, (builder, value) -> ((S3DownloadBuilder) builder).setBucketName(value)));
        input.add(new InputField<>("key", "text", "Object key; empty means all objects", false, Optional.empty(), List.of(),
                "key = 'data/export.zip'", S3Fields::text, (builder, value) -> ((S3DownloadBuilder) builder).setKey(value)));
        input.add(new InputField<>("downloadDir", "path", "Local download directory", true, Optional.empty(), List.of(),
                "downloadDir = workPath('download')", S3Fields::path, (builder, value) -> ((S3DownloadBuilder) builder).setDownloadDir(value)));
        input.add(new InputField<>("overwrite", "boolean", "Replace existing local files", false, Optional.of(true), List.of(),
                "overwrite = false", S3Fields::bool, (builder, value) -> ((S3DownloadBuilder) builder).setOverwrite(value)));

        return new OperationType<>(ID, SYMBOL, "Download objects from an S3 bucket",
                S3DownloadRequest.class, S3DownloadResult.class, S3DownloadBuilder::new, S3DownloadHandler::new,
                input,
                List.of(
                        Fields.output("files", "list", "Downloaded files", false, S3DownloadResult::files),
                        Fields.output("count", "integer", "Number of downloaded objects", false, S3DownloadResult::count),
                        Fields.output("bytes", "integer", "Downloaded bytes", false, S3DownloadResult::bytes)),
                """
                        task('download', S3Download) {
                            accessKey = 'AKIA...'
                            secretKey = secret('s3SecretKey')
                            bucketName = 'my-bucket'
                            downloadDir = workPath('download')
                            key = 'data/export.zip'
                        }
                        """);
    }

    static final class S3DownloadHandler implements OperationHandler<S3DownloadRequest, S3DownloadResult> {
        @Override
        public S3DownloadResult execute(S3DownloadRequest request, OperationContext context) throws Exception {
            // Existence is checked without following links, but isDirectory follows them, so a
            // symlink to a directory passes. A plain file at this path is rejected with its own
            // code; createDirectories leaves an existing directory untouched. Both steps sit
            // outside the try below, so their failures are not passed to logFailure.
            if (Files.exists(request.downloadDir(), LinkOption.NOFOLLOW_LINKS)
                    && !Files.isDirectory(request.downloadDir())) {
                throw new S3TaskException("S3_LOCAL_DIR", S3DownloadOperation.msg(context, "task.s3.localDir"),
                        "prepare", null);
            }
            Files.createDirectories(request.downloadDir());

            // try-with-resources closes the client on every path, including when an exception is
            // wrapped and rethrown.
            try (S3Client client = S3Support.open(request.connection(), context)) {
                List<Path> files = new ArrayList<>();
                long bytes = 0L;
                int objects = 0;
                // Single-object mode passes explicit=true to downloadTarget and counts exactly one
                // object.
                if (request.key() != null) {
                    S3Support.checkKey(request.key());
                    Path target = resolveTarget(request.downloadDir(), request.key(), true, context);
                    prepareTarget(target, request.overwrite(), context);
                    bytes += S3Support.download(client, request.bucketName(), request.key(), target,
                            request.overwrite(), context);
                    files.add(target);
                    objects = 1;
                } else {
                    // The progress total is the full key count, placeholders included. With 5 keys
                    // where one is "dir/", progress ends at 4 of 5.
                    List<String> keys = S3Support.keys(client, request.bucketName());
                    for (String object : keys) {
                        // directory placeholder objects have no content to download
                        if (object.endsWith("/")) {
                            continue;
                        }
                        Path target = resolveTarget(request.downloadDir(), object, false, context);
                        // The local target is checked before each transfer; the overwrite flag is
                        // also passed on to S3Support.download.
                        prepareTarget(target, request.overwrite(), context);
                        bytes += S3Support.download(client, request.bucketName(), object, target,
                                request.overwrite(), context);
                        files.add(target);
                        objects++;
                        context.progress(new Progress(
                                "s3-download", objects, OptionalLong.of(keys.size()), "objects"));
                    }
                }
                context.log().log(LogLevel.INFO, "gretl.s3.download.finished",
                        S3DownloadOperation.msg(context, "task.s3.download.finished"),
                        Map.of("s3.objects", Integer.toString(objects), "s3.bytes", Long.toString(bytes)), null);
                return new S3DownloadResult(files, objects, bytes);
            } catch (S3TaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (SdkException | IOException exception) {
                S3TaskException transfer = new S3TaskException("S3_DOWNLOAD",
                        S3DownloadOperation.msg(context, "task.s3.download.failed"), "download", exception);
                logFailure(context, transfer);
                throw transfer;
            }
        }

        /**
         * Turns an IllegalArgumentException from downloadTarget into an S3TaskException with phase
         * "prepare", so execute logs it like any other task failure.
         */
        private static Path resolveTarget(Path root, String key, boolean explicit, OperationContext context) {
            try {
                return S3Support.downloadTarget(root, key, explicit);
            } catch (IllegalArgumentException exception) {
                throw new S3TaskException("S3_LOCAL_PATH", S3DownloadOperation.msg(context, "task.s3.localPath"),
                        "prepare", exception);
            }
        }

        /**
         * A missing target is always accepted. An existing target needs overwrite, and even then
         * only a regular file may be replaced. Because links are not followed, a symlink counts as
         * not regular and is refused, even if it points to a file.
         */
        private static void prepareTarget(Path target, boolean overwrite, OperationContext context) {
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            if (!overwrite) {
                throw new S3TaskException("S3_TARGET_EXISTS",
                        S3DownloadOperation.msg(context, "task.s3.targetExists"), "prepare", null);
            }
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new S3TaskException("S3_TARGET_UNSAFE",
                        S3DownloadOperation.msg(context, "task.s3.targetUnsafe"), "prepare", null);
            }
        }

        /**
         * Logs at WARN with the exception's phase as the "s3.phase" attribute, which tells a
         * prepare failure from a download failure.
         */
        private static void logFailure(OperationContext context, S3TaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.s3.download.failed",
                    S3DownloadOperation.msg(context, "task.s3.download.failed"),
                    Map.of("s3.phase", exception.phase()), exception);
        }
    }

    /**
     * Formats a localized message for the context's locale.
     */
    private static String msg(OperationContext context, String key, Object... args) {
        return Messages.format(context.locale(), key, args);
    }
}
