/*
 * Defines the S3Upload operation, which uploads local files into a bucket, each under its bare
 * file name as the object key. The builder merges three source inputs into one ordered,
 * de-duplicated list: a single file, the regular files directly inside a directory, and an
 * explicit list. It then checks that each file exists and that no two files share a name. The
 * handler opens a client, uploads each file with the ACL, content type and metadata, reports
 * progress and returns keys, count and byte total. SDK and I/O failures become an S3TaskException
 * with phase "upload" and are logged at WARN.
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;

public final class S3UploadOperation {
    public static final String ID = "gretl.s3-upload";
    public static final String SYMBOL = "S3Upload";

    private S3UploadOperation() {}

    public record S3UploadRequest(
            S3Connection connection,
            String bucketName,
            List<Path> sourceFiles,
            String acl,
            String contentType,
            Map<String, String> metadata) {
        /**
         * Both collections are copied, so the request stays fixed after build; null arguments
         * cause List.copyOf or Map.copyOf to throw.
         */
        public S3UploadRequest {
            sourceFiles = List.copyOf(sourceFiles);
            metadata = Map.copyOf(metadata);
        }
    }

    public record S3UploadResult(List<String> keys, int count, long bytes) {
        public S3UploadResult {
            keys = List.copyOf(keys);
        }
    }

    public static final class S3UploadBuilder extends S3Fields.BaseS3Builder<S3UploadRequest> {
        private String bucketName;
        private Path sourceFile;
        private Path sourceDir;
        /**
         * Empty defaults, together with the null-to-empty setters, let build() loop over the list
         * and pass on the map without null checks.
         */
        private List<Path> sourceFiles = List.of();
        /**
         * The default ACL is checked again in build() through S3Fields.acl, like any value set
         * explicitly.
         */
        private String acl = S3Fields.DEFAULT_ACL;
        private String contentType;
        private Map<String, String> metadata = Map.of();

        public S3UploadBuilder setBucketName(String value) {
            this.bucketName = value;
            return this;
        }

        public S3UploadBuilder setSourceFile(Path value) {
            this.sourceFile = value;
            return this;
        }

        public S3UploadBuilder setSourceDir(Path value) {
            this.sourceDir = value;
            return this;
        }

        public S3UploadBuilder setSourceFiles(List<Path> value) {
            this.sourceFiles = value == null ? List.of() : value;
            return this;
        }

        public S3UploadBuilder setAcl(String value) {
            this.acl = value;
            return this;
        }

        public S3UploadBuilder setContentType(String value) {
            this.contentType = value;
            return this;
        }

        public S3UploadBuilder setMetadata(Map<String, String> value) {
            this.metadata = value == null ? Map.of() : value;
            return this;
        }

        /**
         * Sources are gathered in a fixed order: sourceFile, then the sorted directory listing,
         * then sourceFiles. All paths are made absolute and normalized, so one file named two ways
         * collapses in the set. For example, "a.txt" and "./a.txt" both become "<working
         * dir>/a.txt" and are uploaded once.
         */
        @Override
        public S3UploadRequest build() {
            List<Path> files = new ArrayList<>();
            if (sourceFile != null) {
                files.add(sourceFile.toAbsolutePath().normalize());
            }
            if (sourceDir != null) {
                Path directory = sourceDir.toAbsolutePath().normalize();
                if (!Files.isDirectory(directory)) {
                    throw new IllegalArgumentException("sourceDir is not a directory");
                }
                // Files.list does not recurse; the stream is closed by the try. Only regular files
                // are kept, and sorting by Path gives a stable upload order.
                try (Stream<Path> entries = Files.list(directory)) {
                    entries.filter(Files::isRegularFile).sorted().forEach(files::add);
                } catch (IOException exception) {
                    throw new IllegalArgumentException("sourceDir could not be read", exception);
                }
            }
            for (Path source : sourceFiles) {
                files.add(source.toAbsolutePath().normalize());
            }
            // A LinkedHashSet drops repeated paths but keeps the first-seen order, which becomes
            // the upload order.
            LinkedHashSet<Path> distinct = new LinkedHashSet<>(files);
            if (distinct.isEmpty()) {
                throw new IllegalArgumentException("sourceFile, sourceDir or sourceFiles must not be empty");
            }
            // object keys are the bare file names, so two sources must not share a name
            Map<String, Path> keys = new LinkedHashMap<>();
            // Existence is checked when the request is built, not at upload time. The same name
            // under different directories collides; "x/data.csv" and "y/data.csv" both map to key
            // "data.csv" and are rejected.
            for (Path file : distinct) {
                if (!Files.isRegularFile(file)) {
                    throw new IllegalArgumentException("source file does not exist: " + file);
                }
                String key = file.getFileName().toString();
                Path previous = keys.putIfAbsent(key, file);
                if (previous != null) {
                    throw new IllegalArgumentException("duplicate S3 object key: " + key);
                }
            }
            // A blank content type is stored as null. The ACL is validated and lowercased a second
            // time here, which also covers the builder's own default.
            return new S3UploadRequest(connection(), requiredBucket(bucketName), List.copyOf(distinct),
                    S3Fields.acl(acl), contentType == null || contentType.isBlank() ? null : contentType, metadata);
        }
    }

    /**
     * The sourceFiles and metadata setters use unchecked casts that rely on S3Fields.paths and
     * S3Fields.metadata returning List<Path> and Map<String,String>. Every source field is
     * optional here; build() enforces that at least one yields a file.
     */
    public static OperationType<S3UploadRequest, S3UploadResult> type() {
        List<InputField<S3UploadRequest, ?>> input = new ArrayList<>(S3Fields.commonInputs());
        input.add(new InputField<>("bucketName", "text", "S3 bucket name", true, Optional.empty(), List.of(),
                "bucketName = 'my-bucket'", S3Fields::text, (builder, value) -> ((S3UploadBuilder) builder).setBucketName(value)));
        input.add(new InputField<>("sourceFile", "path", "Single file to upload", false, Optional.empty(), List.of(),
                "sourceFile = file('data/export.zip')", S3Fields::path, (builder, value) -> ((S3UploadBuilder) builder).setSourceFile(value)));
        input.add(new InputField<>("sourceDir", "path", "Directory whose direct files are uploaded", false, Optional.empty(), List.of(),
                "sourceDir = path('data')", S3Fields::path, (builder, value) -> ((S3UploadBuilder) builder).setSourceDir(value)));
        input.add(new InputField<>("sourceFiles", "list", "Files to upload", false, Optional.of(List.of()), List.of(),
                "sourceFiles = [file('a.txt')]", S3Fields::paths, (builder, value) -> ((S3UploadBuilder) builder).setSourceFiles((List<Path>) value)));
        input.add(new InputField<>("acl", "text", "S3 canned ACL", false, Optional.of(S3Fields.DEFAULT_ACL), List.of(),
                "acl = 'private'", S3Fields::acl, (builder, value) -> ((S3UploadBuilder) builder).setAcl(value)));
        input.add(new InputField<>("contentType", "text", "Content type of uploaded objects", false, Optional.empty(), List.of(),
                "contentType = 'application/zip'", S3Fields::text, (builder, value) -> ((S3UploadBuilder) builder).setContentType(value)));
        input.add(new InputField<>("metadata", "map", "S3 object metadata", false, Optional.of(Map.of()), List.of(),
                "metadata = [source: 'export']", S3Fields::metadata, (builder, value) -> ((S3UploadBuilder) builder).setMetadata((Map<String, String>) value)));

        return new OperationType<>(ID, SYMBOL, "Upload files to an S3 bucket",
                S3UploadRequest.class, S3UploadResult.class, S3UploadBuilder::new, S3UploadHandler::new,
                input,
                List.of(
                        Fields.output("keys", "list", "Uploaded object keys", false, S3UploadResult::keys),
                        Fields.output("count", "integer", "Number of uploaded objects", false, S3UploadResult::count),
                        Fields.output("bytes", "integer", "Uploaded bytes", false, S3UploadResult::bytes)),
                """
                        task('upload', S3Upload) {
                            accessKey = 'AKIA...'
                            secretKey = secret('s3SecretKey')
                            bucketName = 'my-bucket'
                            sourceFile = file('data/export.zip')
                            acl = 'private'
                        }
                        """);
    }

    static final class S3UploadHandler implements OperationHandler<S3UploadRequest, S3UploadResult> {
        @Override
        public S3UploadResult execute(S3UploadRequest request, OperationContext context) throws Exception {
            try (S3Client client = S3Support.open(request.connection(), context)) {
                List<String> keys = new ArrayList<>();
                long bytes = 0L;
                int objects = 0;
                // The key is derived again from the file name, the same rule build() used to check
                // uniqueness. checkKey runs before each transfer, so an invalid name stops the
                // loop before that upload.
                for (Path source : request.sourceFiles()) {
                    String key = source.getFileName().toString();
                    S3Support.checkKey(key);
                    // The byte total adds up the value S3Support.upload returns for each file.
                    bytes += S3Support.upload(client, request.bucketName(), key, source, request.acl(),
                            request.contentType(), request.metadata(), context);
                    keys.add(key);
                    objects++;
                    // The progress total is the number of source files, so the last report reads n
                    // of n.
                    context.progress(new Progress(
                            "s3-upload", objects, OptionalLong.of(request.sourceFiles().size()), "objects"));
                }
                context.log().log(LogLevel.INFO, "gretl.s3.upload.finished",
                        msg(context, "task.s3.upload.finished"),
                        Map.of("s3.objects", Integer.toString(objects), "s3.bytes", Long.toString(bytes)), null);
                return new S3UploadResult(keys, objects, bytes);
            } catch (S3TaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (SdkException | IOException exception) {
                S3TaskException transfer = new S3TaskException("S3_UPLOAD",
                        msg(context, "task.s3.upload.failed"), "upload", exception);
                logFailure(context, transfer);
                throw transfer;
            }
        }

        /**
         * Logs at WARN with the exception's phase as the "s3.phase" attribute.
         */
        private static void logFailure(OperationContext context, S3TaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.s3.upload.failed",
                    msg(context, "task.s3.upload.failed"), Map.of("s3.phase", exception.phase()), exception);
        }
    }

    /**
     * Formats a localized message for the context's locale.
     */
    private static String msg(OperationContext context, String key, Object... args) {
        return Messages.format(context.locale(), key, args);
    }
}
