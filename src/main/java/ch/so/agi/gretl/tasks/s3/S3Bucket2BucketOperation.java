/*
 * Declares a GRETL operation type that copies every object of one S3 bucket into another. type()
 * adds sourceBucket, targetBucket, acl and metadata to the common S3 inputs and binds them to
 * S3Bucket2BucketBuilder. That builder's build() checks both bucket names and produces an
 * immutable S3Bucket2BucketRequest. S3Bucket2BucketHandler opens one client, lists the source keys
 * once, copies them in listing order while reporting progress, and returns the copied keys and
 * their count. Failures are logged at WARN and rethrown as S3TaskException.
 */
package ch.so.agi.gretl.tasks.s3;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Copies every object from {@code sourceBucket} to {@code targetBucket}.
 */
public final class S3Bucket2BucketOperation {
    public static final String ID = "gretl.s3-bucket2bucket";
    public static final String SYMBOL = "S3Bucket2Bucket";

    private S3Bucket2BucketOperation() {}

    public static OperationType<S3Bucket2BucketRequest, S3Bucket2BucketResult> type() {
        // Works on a copy of the shared common inputs, so adding the bucket-specific fields leaves
        // the shared list unchanged.
        List<InputField<S3Bucket2BucketRequest, ?>> inputs = new ArrayList<>(S3Fields.commonInputs());
        inputs.add(new InputField<>("sourceBucket", "text", "Source S3 bucket", true, Optional.empty(), List.of(),
                "sourceBucket = 'source-bucket'", S3Fields::text,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setSourceBucket(value)));
        inputs.add(new InputField<>("targetBucket", "text", "Target S3 bucket", true, Optional.empty(), List.of(),
                "targetBucket = 'target-bucket'", S3Fields::text,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setTargetBucket(value)));
        inputs.add(new InputField<>("acl", "text", "S3 canned ACL", false, Optional.of(S3Fields.DEFAULT_ACL), List.of(),
                "acl = 'private'", S3Fields::acl,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setAcl(value)));
        // Defaults to an empty map, which is also the builder's starting value.
        inputs.add(new InputField<S3Bucket2BucketRequest, Map<String, String>>("metadata", "map",
                "Replacement metadata for copied objects", false, Optional.of(Map.of()), List.of(),
                "metadata = [copied: 'true']", S3Fields::metadata,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setMetadata(value)));
        OutputField<S3Bucket2BucketResult, List<String>> keys = Fields.output("keys", "list", "Copied object keys",
                false, S3Bucket2BucketResult::keys);
        OutputField<S3Bucket2BucketResult, Integer> count = Fields.output("count", "integer",
                "Number of copied objects", false, S3Bucket2BucketResult::count);
        return new OperationType<>(ID, SYMBOL, "Copy all objects from one S3 bucket to another",
                S3Bucket2BucketRequest.class, S3Bucket2BucketResult.class, S3Bucket2BucketBuilder::new,
                S3Bucket2BucketHandler::new, inputs, List.of(keys, count),
                """
                task('copy', S3Bucket2Bucket) {
                    accessKey = 'AKIA...'
                    secretKey = secret('s3SecretKey')
                    sourceBucket = 'source-bucket'
                    targetBucket = 'target-bucket'
                    acl = 'private'
                }
                """);
    }

    /** Typed configuration for a complete bucket-to-bucket copy. */
    public record S3Bucket2BucketRequest(
            S3Connection connection,
            String sourceBucket,
            String targetBucket,
            String acl,
            Map<String, String> metadata
    ) {
        /**
         * Map.copyOf makes the request immutable and throws NullPointerException on a null map or
         * on null keys or values. For that reason the builder passes Map.of() instead of null.
         */
        public S3Bucket2BucketRequest {
            metadata = Map.copyOf(metadata);
        }
    }
    /** Keys copied from the source and their count. */
    public record S3Bucket2BucketResult(List<String> keys, int count) {
        /**
         * List.copyOf freezes the key list, so later changes to the handler's working list cannot
         * reach the result. It also rejects null entries.
         */
        public S3Bucket2BucketResult {
            keys = List.copyOf(keys);
        }
    }

    /** Builder for a copy between two explicit buckets. */
    public static final class S3Bucket2BucketBuilder extends S3Fields.BaseS3Builder<S3Bucket2BucketRequest> {
        private String sourceBucket;
        private String targetBucket;
        private String acl = S3Fields.DEFAULT_ACL;
        private Map<String, String> metadata = Map.of();
        public S3Bucket2BucketBuilder setSourceBucket(String value) { sourceBucket = value; return this; }
        public S3Bucket2BucketBuilder setTargetBucket(String value) { targetBucket = value; return this; }
        public S3Bucket2BucketBuilder setAcl(String value) { acl = value; return this; }
        public S3Bucket2BucketBuilder setMetadata(Map<String, String> value) {
            // A null map becomes an empty one, so build() never hands null to the record
            // constructor, where Map.copyOf would throw.
            metadata = value == null ? Map.of() : value;
            return this;
        }

        @Override
        public S3Bucket2BucketRequest build() {
            // Both names are checked here, before any client is opened. Null names and
            // whitespace-only names such as " " are rejected alike.
            if (sourceBucket == null || sourceBucket.isBlank()) {
                throw new IllegalArgumentException("sourceBucket must not be blank");
            }
            if (targetBucket == null || targetBucket.isBlank()) {
                throw new IllegalArgumentException("targetBucket must not be blank");
            }
            // The acl is run through the same S3Fields.acl conversion that the acl input field
            // uses as its parser. A value set directly on the builder is therefore handled the
            // same way as one set through the field.
            return new S3Bucket2BucketRequest(connection(), sourceBucket, targetBucket, S3Fields.acl(acl), metadata);
        }
    }

    /** Copies each object of the source bucket with the configured ACL and metadata. */
    static final class S3Bucket2BucketHandler implements OperationHandler<S3Bucket2BucketRequest, S3Bucket2BucketResult> {
        @Override
        public S3Bucket2BucketResult execute(S3Bucket2BucketRequest request, OperationContext context) throws Exception {
            // One client serves the listing and every copy. It is closed when the block exits,
            // whether the block returns or throws.
            try (S3Client client = S3Support.open(request.connection(), context)) {
                // Keys are listed once up front, so objects added to the source afterwards are not
                // copied. The size of this list is the fixed total used for progress.
                List<String> sourceKeys = S3Support.keys(client, request.sourceBucket());
                List<String> copied = new ArrayList<>();
                // Copies run one at a time in listing order. If the second of three copies fails,
                // the first object stays in the target bucket and no result is returned.
                for (String key : sourceKeys) {
                    S3Support.copy(client, request.sourceBucket(), request.targetBucket(), key, request.acl(),
                            request.metadata(), context);
                    // A key is recorded only after its copy call returns, so copied holds exactly
                    // the completed copies.
                    copied.add(key);
                    // Progress reports completed against total, for example 1 of 3, then 2 of 3,
                    // then 3 of 3. An empty source bucket reports no progress and ends with count
                    // 0.
                    context.progress(new Progress("s3-bucket2bucket", copied.size(),
                            OptionalLong.of(sourceKeys.size()), "objects"));
                }
                context.log().log(LogLevel.INFO, "gretl.s3.copy.finished", msg(context, "task.s3.copy.finished"),
                        Map.of("s3.objects", Integer.toString(copied.size())), null);
                return new S3Bucket2BucketResult(copied, copied.size());
            } catch (S3TaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (SdkException exception) {
                var wrapped = new S3TaskException("S3_COPY", msg(context, "task.s3.copy.failed"), "copy", exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }
        private static void logFailure(OperationContext context, S3TaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.s3.copy.failed", msg(context, "task.s3.copy.failed"),
                    Map.of("s3.phase", exception.phase()), exception);
        }
        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
