/*
 * Declares a GRETL operation type that deletes objects from one S3 bucket, either a single named
 * key or every key the bucket holds. type() adds bucketName and an optional key to the common S3
 * inputs and binds them to S3DeleteBuilder. build() turns a blank key into null, and that null is
 * what selects the delete-all path in S3DeleteHandler. The handler uses one client for all calls,
 * deletes one object at a time, and returns the deleted keys and their count.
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
 * Deletes an explicitly named key, or every object in the bucket one object at a time.
 */
public final class S3DeleteOperation {
    public static final String ID = "gretl.s3-delete";
    public static final String SYMBOL = "S3Delete";

    private S3DeleteOperation() {}

    public static OperationType<S3DeleteRequest, S3DeleteResult> type() {
        // Works on a fresh copy of the common inputs, so the delete-specific fields stay local to
        // this operation.
        List<InputField<S3DeleteRequest, ?>> inputs = new ArrayList<>(S3Fields.commonInputs());
        inputs.add(new InputField<>("bucketName", "text", "S3 bucket name", true, Optional.empty(), List.of(),
                "bucketName = 'my-bucket'", S3Fields::text,
                (builder, value) -> ((S3DeleteBuilder) builder).setBucketName(value)));
        // Leaving key unset, or setting it to a blank string, selects deletion of every object in
        // the bucket.
        inputs.add(new InputField<>("key", "text", "Object key; empty means all objects", false, Optional.empty(),
                List.of(), "key = 'data/export.zip'", S3Fields::text,
                (builder, value) -> ((S3DeleteBuilder) builder).setKey(value)));
        OutputField<S3DeleteResult, List<String>> keys = Fields.output("keys", "list", "Deleted object keys", false,
                S3DeleteResult::keys);
        OutputField<S3DeleteResult, Integer> count = Fields.output("count", "integer", "Number of deleted objects",
                false, S3DeleteResult::count);
        return new OperationType<>(ID, SYMBOL, "Delete objects from an S3 bucket", S3DeleteRequest.class,
                S3DeleteResult.class, S3DeleteBuilder::new, S3DeleteHandler::new, inputs, List.of(keys, count),
                """
                task('delete', S3Delete) {
                    accessKey = 'AKIA...'
                    secretKey = secret('s3SecretKey')
                    bucketName = 'my-bucket'
                    key = 'data/old.zip'
                }
                """);
    }

    /** Typed configuration for deleting one targeted object or every object. */
    public record S3DeleteRequest(
            S3Connection connection,
            String bucketName,
            String key
    ) {}
    /** Deleted keys and their count. */
    public record S3DeleteResult(List<String> keys, int count) {
        /**
         * List.copyOf gives an immutable result and rejects null entries.
         */
        public S3DeleteResult {
            keys = List.copyOf(keys);
        }
    }

    /** Builder for deleting either one explicit key or a whole bucket. */
    public static final class S3DeleteBuilder extends S3Fields.BaseS3Builder<S3DeleteRequest> {
        private String bucketName;
        private String key;
        public S3DeleteBuilder setBucketName(String value) { bucketName = value; return this; }
        public S3DeleteBuilder setKey(String value) { key = value; return this; }

        @Override
        public S3DeleteRequest build() {
            // A null or whitespace-only key becomes null, so key = ' ' deletes the whole bucket
            // just like an unset key. bucketName goes through requiredBucket from the base
            // builder.
            return new S3DeleteRequest(connection(), requiredBucket(bucketName), key == null || key.isBlank() ? null : key);
        }
    }

    /** Deletes one key or each key discovered at task execution time. */
    static final class S3DeleteHandler implements OperationHandler<S3DeleteRequest, S3DeleteResult> {
        @Override
        public S3DeleteResult execute(S3DeleteRequest request, OperationContext context) throws Exception {
            try (S3Client client = S3Support.open(request.connection(), context)) {
                List<String> keys = new ArrayList<>();
                // In single-key mode the key is checked with S3Support.checkKey before the delete.
                // The key is recorded once the delete call returns, and no progress is reported in
                // this mode.
                if (request.key() != null) {
                    S3Support.checkKey(request.key());
                    S3Support.delete(client, request.bucketName(), request.key(), context);
                    keys.add(request.key());
                } else {
                    // Delete-all mode lists the keys once at the start, so objects written after
                    // the listing are not deleted. The listing size is the progress total.
                    List<String> remoteKeys = S3Support.keys(client, request.bucketName());
                    // Deletes run one key at a time in listing order. If one fails, the keys
                    // deleted before it stay deleted and no result is returned. With 4 keys,
                    // progress goes from 1 of 4 through 4 of 4.
                    for (String key : remoteKeys) {
                        S3Support.delete(client, request.bucketName(), key, context);
                        keys.add(key);
                        context.progress(new Progress("s3-delete", keys.size(), OptionalLong.of(remoteKeys.size()), "objects"));
                    }
                }
                // The count in the log and in the result is the number of completed delete calls.
                // That is 1 in single-key mode and the listing size otherwise, including 0 for an
                // empty bucket.
                context.log().log(LogLevel.INFO, "gretl.s3.delete.finished", msg(context, "task.s3.delete.finished"),
                        Map.of("s3.objects", Integer.toString(keys.size())), null);
                return new S3DeleteResult(keys, keys.size());
            } catch (S3TaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (SdkException exception) {
                var wrapped = new S3TaskException("S3_DELETE", msg(context, "task.s3.delete.failed"), "delete", exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }
        private static void logFailure(OperationContext context, S3TaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.s3.delete.failed", msg(context, "task.s3.delete.failed"),
                    Map.of("s3.phase", exception.phase()), exception);
        }
        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
