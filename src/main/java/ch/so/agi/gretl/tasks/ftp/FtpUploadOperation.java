/*
 * Declares a GRETL operation type that uploads one local file to a directory on an FTP server
 * under the file's own name. type() adds localFile, remoteDir and fileType to the common FTP
 * inputs and wires each one to a setter on FtpUploadBuilder. The runtime then calls build() to get
 * an FtpUploadRequest, and FtpUploadHandler.execute serves that request over a single FTP session.
 * The handler checks the local file first, sets the transfer type before storing, and returns the
 * remote path and byte count as the remoteFile and bytes outputs.
 */
package ch.so.agi.gretl.tasks.ftp;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Uploads one local file into the FTP directory {@code remoteDir}, keeping the local file name.
 */
public final class FtpUploadOperation {
    public static final String ID = "gretl.ftp-upload";
    public static final String SYMBOL = "FtpUpload";

    private FtpUploadOperation() {}

    public static OperationType<FtpUploadRequest, FtpUploadResult> type() {
        // Copies the shared common inputs into a fresh list, so the fields added below extend only
        // this operation's input set.
        List<InputField<FtpUploadRequest, ?>> inputs = new ArrayList<>(FtpFields.commonInputs());
        // Each setter lambda casts the generic builder to FtpUploadBuilder. The cast holds because
        // the builder factory passed to OperationType below is FtpUploadBuilder::new.
        inputs.add(new InputField<>("localFile", "path", "Local file to upload", true, Optional.empty(), List.of(),
                "localFile = file('data/upload.zip')", FtpFields::path, (builder, value) -> ((FtpUploadBuilder) builder)
                        .setLocalFile(value)));
        inputs.add(new InputField<>("remoteDir", "text", "Target FTP directory", true, Optional.empty(), List.of(),
                "remoteDir = '/incoming'", FtpFields::text, (builder, value) -> ((FtpUploadBuilder) builder)
                        .setRemoteDir(value)));
        // An optional field with a default, restricted to the listed choices ASCII and BINARY. The
        // builder starts from the same default, so an unset field and a builder used directly
        // agree.
        inputs.add(new InputField<>("fileType", "text", "ASCII or BINARY transfer mode", false,
                Optional.of(FtpSupport.DEFAULT_FILE_TYPE), List.of("ASCII", "BINARY"), "fileType = 'BINARY'", FtpFields::fileType,
                (builder, value) -> ((FtpUploadBuilder) builder).setFileType(value)));
        OutputField<FtpUploadResult, String> remoteFile = Fields.output("remoteFile", "text", "Remote path written",
                false, FtpUploadResult::remoteFile);
        OutputField<FtpUploadResult, Long> bytes = Fields.output("bytes", "integer", "Uploaded bytes", false,
                FtpUploadResult::bytes);
        return new OperationType<>(ID, SYMBOL, "Upload a file to an FTP directory", FtpUploadRequest.class,
                FtpUploadResult.class, FtpUploadBuilder::new, FtpUploadHandler::new, inputs, List.of(remoteFile, bytes),
                """
                task('upload', FtpUpload) {
                    server = 'ftp.example.ch'
                    user = 'ftp-user'
                    password = secret('ftpPassword')
                    localFile = file('data/upload.zip')
                    remoteDir = '/incoming'
                    fileType = 'BINARY'
                }
                """);
    }

    /** Typed configuration for uploading one file to an FTP directory. */
    public record FtpUploadRequest(FtpConnection connection, Path localFile, String remoteDir, String fileType) {}
    /** Remote destination and uploaded byte count. */
    public record FtpUploadResult(String remoteFile, long bytes) {}

    /** Builder for an upload to one explicit remote directory. */
    public static final class FtpUploadBuilder extends FtpFields.BaseFtpBuilder<FtpUploadRequest> {
        private Path localFile;
        private String remoteDir;
        /**
         * Starts at the default, so a request built without setFileType still carries a transfer
         * mode.
         */
        private String fileType = FtpSupport.DEFAULT_FILE_TYPE;
        public void setLocalFile(Path value) { localFile = value; }
        public void setRemoteDir(String value) { remoteDir = value; }
        public void setFileType(String value) { fileType = value; }

        @Override
        public FtpUploadRequest build() {
            if (localFile == null) throw new IllegalArgumentException("localFile is missing");
            // The path is made absolute against the process working directory and then normalized,
            // so data/../upload.zip becomes upload.zip directly under the working directory. The
            // handler and its file-name lookup see this resolved form. remoteDir goes through
            // requiredRemoteDir from the base builder, while fileType is passed on as set.
            return new FtpUploadRequest(connection(), localFile.toAbsolutePath().normalize(),
                    requiredRemoteDir(remoteDir), fileType);
        }
    }

    /** Opens one session, sets the transfer type, stores the file, and closes the session. */
    static final class FtpUploadHandler implements OperationHandler<FtpUploadRequest, FtpUploadResult> {
        @Override
        public FtpUploadResult execute(FtpUploadRequest request, OperationContext context) throws Exception {
            Path localFile = request.localFile();
            // Rejects missing paths, directories and unreadable files before any connection is
            // opened. This exception is thrown outside the try below, so it reaches the caller
            // with phase prepare and without the failure log entry.
            if (!Files.isRegularFile(localFile) || !Files.isReadable(localFile)) {
                throw new FtpTaskException("FTP_FILE", msg(context, "task.ftp.file"), "prepare", null);
            }
            String fileName = localFile.getFileName().toString();
            // The local name is checked as a remote name because it becomes the last segment of
            // the remote path.
            FtpSupport.validateRemoteName(fileName, false);
            // try-with-resources closes the session on success and on every failure. The catch
            // clauses below also receive exceptions raised while opening the session.
            try (var session = FtpSupport.open(request.connection(), context)) {
                // The transfer type is set on the client before the store call, so the upload uses
                // the requested ASCII or BINARY mode.
                FtpSupport.setFileType(session.client(), request.fileType());
                String remotePath = FtpSupport.join(request.remoteDir(), fileName, session.separator());
                // The byte count returned by the store call feeds both the log entry and the
                // result.
                long bytes = FtpSupport.store(session.client(), remotePath, localFile, context);
                context.log().log(LogLevel.INFO, "gretl.ftp.upload.finished", msg(context, "task.ftp.upload.finished"),
                        Map.of("ftp.file", fileName, "ftp.bytes", Long.toString(bytes)), null);
                return new FtpUploadResult(remotePath, bytes);
            } catch (FtpTaskException exception) {
                logFailure(context, exception);
                throw exception;
            } catch (IOException exception) {
                var wrapped = new FtpTaskException("FTP_IO", msg(context, "task.ftp.io"), "upload", exception);
                logFailure(context, wrapped);
                throw wrapped;
            }
        }
        private static void logFailure(OperationContext context, FtpTaskException exception) {
            context.log().log(LogLevel.WARN, "gretl.ftp.upload.failed", msg(context, "task.ftp.upload.failed"),
                    Map.of("ftp.phase", exception.phase()), exception);
        }
        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }
}
