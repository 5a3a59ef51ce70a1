/*
 * Shared input handling for the S3 operations. Converters turn raw script values into typed values
 * and throw IllegalArgumentException on a wrong type or blank text. commonInputs supplies the
 * connection fields that each operation puts before its own inputs. BaseS3Builder stores those
 * settings and turns them into an S3Connection. The endpoint, region and ACL defaults here serve
 * both as field defaults and as fallbacks in the builder.
 */
package ch.so.agi.gretl.tasks.s3;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.SecretValue;

import java.lang.reflect.Array;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class S3Fields {
    static final String DEFAULT_ENDPOINT = "https://s3.eu-central-1.amazonaws.com";
    static final String DEFAULT_REGION = "eu-central-1";
    static final String DEFAULT_ACL = "private";

    /**
     * Allowed canned ACL names; acl() compares its lowercased input against this set.
     */
    private static final Set<String> ACLS = Set.of("private", "public-read", "public-read-write",
            "authenticated-read", "aws-exec-read", "bucket-owner-read", "bucket-owner-full-control");

    private S3Fields() {
    }

    /**
     * Generic in C so each operation's input list can hold these entries. The setters cast the
     * builder to BaseS3Builder, so every operation builder must extend it. Access key and secret
     * key are marked required; endpoint and region have defaults.
     */
    static <C> List<InputField<C, ?>> commonInputs() {
        return List.of(
                new InputField<>("accessKey", "text", "S3 access key", true, Optional.empty(), List.of(),
                        "accessKey = 'AKIA...'", S3Fields::text, (builder, value) ->
                                ((BaseS3Builder<?>) builder).setAccessKey(value)),
                new InputField<>("secretKey", "secret", "S3 secret key from a secret alias", true, Optional.empty(), List.of(),
                        "secretKey = secret('s3SecretKey')", S3Fields::secret, (builder, value) ->
                                ((BaseS3Builder<?>) builder).setSecretKey(value)),
                new InputField<>("endpoint", "text", "S3 endpoint URL", false, Optional.of(DEFAULT_ENDPOINT), List.of(),
                        "endpoint = 'http://127.0.0.1:9000'", S3Fields::text, (builder, value) ->
                                ((BaseS3Builder<?>) builder).setEndpoint(value)),
                new InputField<>("region", "text", "S3 region", false, Optional.of(DEFAULT_REGION), List.of(),
                        "region = 'eu-central-1'", S3Fields::text, (builder, value) ->
                                ((BaseS3Builder<?>) builder).setRegion(value)));
    }

    /**
     * Accepts any CharSequence and converts it with toString. Whitespace-only text counts as blank
     * and is rejected.
     */
    static String text(Object value) {
        if (!(value instanceof CharSequence text)) {
            throw new IllegalArgumentException("Text value expected");
        }
        String resolved = text.toString();
        if (resolved.isBlank()) {
            throw new IllegalArgumentException("Text value must not be blank");
        }
        return resolved;
    }

    /**
     * The secret must already be a SecretValue; a plain string is rejected rather than wrapped.
     */
    static SecretValue secret(Object value) {
        if (!(value instanceof SecretValue secret)) {
            throw new IllegalArgumentException("secretKey requires a SecretValue from secret('alias')");
        }
        return secret;
    }

    /**
     * Accepts a Path or text and normalizes it, so "data/./a/../b.txt" becomes "data/b.txt". It is
     * not made absolute here; the builders do that.
     */
    static Path path(Object value) {
        Path path;
        if (value instanceof Path resolved) {
            path = resolved;
        } else if (value instanceof CharSequence text) {
            path = Path.of(text.toString());
        } else {
            throw new IllegalArgumentException("Path must be a Path or text");
        }
        if (path.toString().isBlank()) {
            throw new IllegalArgumentException("Path must not be blank");
        }
        return path.normalize();
    }

    /**
     * Accepts an Iterable or any array, primitive arrays included through reflection. Null fails
     * the array check and throws. Each element goes through path(), so a null or non-path element
     * also throws. The result is immutable.
     */
    static List<Path> paths(Object value) {
        List<Object> raw = new ArrayList<>();
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(raw::add);
        } else if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                raw.add(Array.get(value, index));
            }
        } else {
            throw new IllegalArgumentException("sourceFiles must be a list of paths");
        }
        List<Path> result = new ArrayList<>(raw.size());
        for (Object item : raw) {
            result.add(path(item));
        }
        return List.copyOf(result);
    }

    /**
     * Null means no metadata. Keys must be non-blank text; values only need to be text, so blank
     * values pass. Map.copyOf makes the result immutable, and its iteration order is unspecified.
     */
    static Map<String, String> metadata(Object value) {
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map<?, ?> raw)) {
            throw new IllegalArgumentException("metadata must be a map");
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (!(entry.getKey() instanceof CharSequence key) || !(entry.getValue() instanceof CharSequence meta)
                    || key.toString().isBlank()) {
                throw new IllegalArgumentException("metadata keys and values must be non-blank text");
            }
            result.put(key.toString(), meta.toString());
        }
        return Map.copyOf(result);
    }

    /**
     * Only real Boolean values are accepted; strings such as "true" are rejected.
     */
    static Boolean bool(Object value) {
        if (!(value instanceof Boolean result)) {
            throw new IllegalArgumentException("Boolean value expected");
        }
        return result;
    }

    /**
     * Lowercases with Locale.ROOT before the check, so "Public-Read" is stored as "public-read".
     */
    static String acl(Object value) {
        String result = text(value).toLowerCase(Locale.ROOT);
        if (!ACLS.contains(result)) {
            throw new IllegalArgumentException("Unsupported S3 canned ACL: " + result);
        }
        return result;
    }

    /**
     * Holds the connection settings shared by all S3 operation builders; endpoint and region start
     * at their defaults.
     */
    abstract static class BaseS3Builder<C> implements ConfigBuilder<C> {
        private String accessKey;
        private SecretValue secretKey;
        private String endpoint = DEFAULT_ENDPOINT;
        private String region = DEFAULT_REGION;

        public void setAccessKey(String value) {
            this.accessKey = value;
        }

        public void setSecretKey(SecretValue value) {
            this.secretKey = value;
        }

        public void setEndpoint(String value) {
            this.endpoint = value;
        }

        public void setRegion(String value) {
            this.region = value;
        }

        protected S3Connection connection() {
            if (accessKey == null || accessKey.isBlank()) {
                throw new IllegalArgumentException("accessKey is missing");
            }
            if (secretKey == null) {
                throw new IllegalArgumentException("secretKey is missing");
            }
            String normalizedEndpoint = endpoint == null || endpoint.isBlank() ? DEFAULT_ENDPOINT : endpoint;
            try {
                URI.create(normalizedEndpoint);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("endpoint is not a valid URI", exception);
            }
            return new S3Connection(normalizedEndpoint,
                    region == null || region.isBlank() ? DEFAULT_REGION : region,
                    accessKey, secretKey);
        }

        /**
         * Used by subclasses so that every operation rejects a missing bucket with the same
         * message.
         */
        protected static String requiredBucket(String value) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("bucketName must not be blank");
            }
            return value;
        }
    }
}
