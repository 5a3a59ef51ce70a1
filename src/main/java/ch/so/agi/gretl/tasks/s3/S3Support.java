package ch.so.agi.gretl.tasks.s3;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.MetadataDirective;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * The S3 calls shared by the S3 operations, on the AWS SDK v2 client.
 */
final class S3Support {
    /**
     * This limit applies to the UTF-8 length, not the number of characters: e.g. 512 two-byte
     * characters already reach 1024.
     */
    private static final int MAX_KEY_BYTES = 1024;

    private S3Support() {
    }

    /**
     * Opens a client for the endpoint with path-style access. Checksums are only computed and
     * validated where an operation requires them, so S3-compatible servers accept uploads. A set
     * time budget limits each call.
     */
    static S3Client open(S3Connection connection, OperationContext context) {
        // apiCallTimeout takes the budget left when the client is opened, so every later call gets
        // that same limit, not what remains at the time of the call.
        return S3Client.builder()
                .endpointOverride(URI.create(connection.endpoint()))
                .region(Region.of(connection.region()))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                        connection.accessKey(), connection.secretKey().reveal())))
                .forcePathStyle(true)
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED)
                .overrideConfiguration(override -> context.budget().remaining().ifPresent(override::apiCallTimeout))
                .build();
    }

    /** Every key of the bucket, across all pages of the listing. */
    static List<String> keys(S3Client client, String bucket) {
        // The paginator fetches further pages while the stream is read; toList() keeps every key
        // in memory.
        return client.listObjectsV2Paginator(request -> request.bucket(bucket)).contents().stream()
                .map(S3Object::key)
                .toList();
    }

    static void checkKey(String key) {
        // isBlank() also refuses keys made only of whitespace.
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("S3 object key must not be blank");
        }
        if (key.getBytes(StandardCharsets.UTF_8).length > MAX_KEY_BYTES) {
            throw new IllegalArgumentException("S3 object key is longer than " + MAX_KEY_BYTES + " bytes");
        }
        // isISOControl covers U+0000 to U+001F and U+007F to U+009F.
        if (key.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("S3 object key contains control characters");
        }
    }

    /**
     * Copies the object under the same key. Non-empty metadata replaces the object's metadata;
     * empty metadata keeps it.
     */
    static void copy(S3Client client, String sourceBucket, String targetBucket, String key, String acl,
            Map<String, String> metadata, OperationContext context) {
        // The check runs only before the call, so a copy that has started runs to its end.
        checkContinue(context);
        // The object keeps the same key in the target bucket.
        client.copyObject(request -> request.sourceBucket(sourceBucket).sourceKey(key)
                .destinationBucket(targetBucket).destinationKey(key)
                .acl(ObjectCannedACL.fromValue(acl))
                .metadataDirective(metadata.isEmpty() ? MetadataDirective.COPY : MetadataDirective.REPLACE)
                .metadata(metadata));
    }

    static void delete(S3Client client, String bucket, String key, OperationContext context) {
        checkContinue(context);
        client.deleteObject(request -> request.bucket(bucket).key(key));
    }

    /** Puts the file under the key; contentType may be null. Returns the bytes sent. */
    static long upload(S3Client client, String bucket, String key, Path source, String acl, String contentType,
            Map<String, String> metadata, OperationContext context) throws IOException {
        checkContinue(context);
        // The size is read before the put, so the result is the file's size at that moment.
        long size = Files.size(source);
        PutObjectRequest.Builder request = PutObjectRequest.builder().bucket(bucket).key(key)
                .acl(ObjectCannedACL.fromValue(acl)).metadata(metadata);
        if (contentType != null) {
            request.contentType(contentType);
        }
        client.putObject(request.build(), RequestBody.fromFile(source));
        return size;
    }

    /**
     * Writes the object beside the target first and then moves it into place, replacing an
     * existing file only with overwrite. Missing parent folders are created. Returns the bytes
     * written.
     */
    static long download(S3Client client, String bucket, String key, Path target, boolean overwrite,
            OperationContext context) throws IOException {
        Path folder = Files.createDirectories(target.getParent());
        // The temporary file sits in the target's folder so the move stays on one file system,
        // e.g. ".a.csv.123.part".
        Path temporary = Files.createTempFile(folder, "." + target.getFileName() + ".", ".part");
        try {
            long bytes;
            try (InputStream in = client.getObject(request -> request.bucket(bucket).key(key));
                 OutputStream out = Files.newOutputStream(temporary)) {
                bytes = copy(in, out, context);
            }
            if (overwrite) {
                // Without REPLACE_EXISTING the move throws FileAlreadyExistsException if the
                // target already exists.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(temporary, target);
            }
            return bytes;
        } finally {
            // After a successful move this does nothing; after a failure it removes the partial
            // file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Maps a key to a local file under root. An explicit key lands as its last segment directly in
     * root; a listed key keeps its folders.
     */
    static Path downloadTarget(Path root, String key, boolean explicit) {
        if (key.startsWith("/")) {
            throw new IllegalArgumentException("S3 object key must not be absolute: " + key);
        }
        // split() drops trailing empty strings: "in/a/" gives [in, a], and "" gives [""].
        String[] segments = key.split("/");
        for (String segment : segments) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("S3 object key must not hold . or .. segments: " + key);
            }
        }
        // The base is normalized so that startsWith() compares paths of the same form.
        Path base = root.toAbsolutePath().normalize();
        // With the key "in/sub/a.csv", an explicit key gives root/a.csv and a listed key gives
        // root/in/sub/a.csv.
        Path target = base.resolve(explicit ? segments[segments.length - 1] : key).normalize();
        // equals(base) refuses keys that resolve to root itself, e.g. the empty key.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("S3 object key leads outside the download directory: " + key);
        }
        return target;
    }

    private static long copy(InputStream input, OutputStream output, OperationContext context) throws IOException {
        // Cancellation and the budget are checked once per 8 KiB chunk.
        byte[] buffer = new byte[8192];
        long copied = 0;
        while (true) {
            checkContinue(context);
            int read = input.read(buffer);
            if (read < 0) {
                return copied;
            }
            output.write(buffer, 0, read);
            copied += read;
        }
    }

    private static void checkContinue(OperationContext context) {
        // Cancellation is checked before the budget, so a cancelled task throws the token's
        // exception rather than S3_TIMEOUT.
        context.cancellation().throwIfCancellationRequested();
        if (context.budget().expired()) {
            throw new S3TaskException("S3_TIMEOUT", Messages.format(context.locale(), "task.s3.timeout"),
                    "transfer", null);
        }
    }
}
