/*
 * Endpoint, region and credentials that the S3 operations pass to S3Support.open.
 */
package ch.so.agi.gretl.tasks.s3;

import ch.so.agi.gretl.runtime.api.SecretValue;

public record S3Connection(String endpoint, String region, String accessKey, SecretValue secretKey) {}
