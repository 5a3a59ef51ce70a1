/*
 * Applies one XSLT stylesheet, taken from a local file or a classpath resource under xslt/, to a
 * list of XML files and writes one output per input into an output directory. type() declares the
 * input fields and their converters (paths, path, text, extension, bool), which feed the
 * XslTransformerBuilder setters. build() then checks how the fields combine and produces a request
 * whose paths are absolute and normalized. XslTransformerHandler.execute validates every input and
 * target name first, then compiles the stylesheet once with a restricted Saxon Processor. For each
 * input it writes to a hidden .part file, moves that over the target and returns the written paths
 * in input order, while SecureUriResolver refuses http and https references during compilation.
 */
package ch.so.agi.gretl.tasks.xslt;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

/** Operation transforming XML files with an XSLT stylesheet. */
public final class XslTransformerOperation {
    /**
     * ID and SYMBOL are passed to OperationType in type(). DEFAULT_EXTENSION is both the declared
     * default of fileExtension and the builder's initial value, so with nothing set, input a.xml
     * produces a.xtf.
     */
    public static final String ID = "gretl.xsl-transformer";
    public static final String SYMBOL = "XslTransformer";
    public static final String DEFAULT_EXTENSION = "xtf";

    /**
     * Never instantiated; the class only holds static members and nested types.
     */
    private XslTransformerOperation() {
    }

    /**
     * Each InputField carries a converter for the raw configured value and a setter lambda that
     * casts the builder to XslTransformerBuilder. The cast holds because
     * XslTransformerBuilder::new is the builder factory given to the OperationType below.
     */
    public static OperationType<XslTransformerRequest, XslTransformerResult> type() {
        InputField<XslTransformerRequest, List<Path>> xmlFiles = new InputField<>(
                "xmlFiles", "list", "XML input files to transform", true, Optional.empty(), List.of(),
                "xmlFiles = [file('data/input.xml')]", XslTransformerOperation::paths,
                (b, v) -> ((XslTransformerBuilder) b).setXmlFiles(v));
        // xslFile and xslResource are both declared optional because build() checks that exactly
        // one of them is configured.
        InputField<XslTransformerRequest, Path> xslFile = new InputField<>(
                "xslFile", "path", "Local XSLT stylesheet; use xslFile or xslResource", false, Optional.empty(),
                List.of(), "xslFile = file('xsl/transform.xsl')", XslTransformerOperation::path,
                (b, v) -> ((XslTransformerBuilder) b).setXslFile(v));
        InputField<XslTransformerRequest, String> xslResource = new InputField<>(
                "xslResource", "text", "Classpath XSLT resource under xslt/", false, Optional.empty(), List.of(),
                "xslResource = 'transform.xsl'", XslTransformerOperation::text,
                (b, v) -> ((XslTransformerBuilder) b).setXslResource(v));
        InputField<XslTransformerRequest, Path> outDirectory = new InputField<>(
                "outDirectory", "path", "Directory receiving transformed files", true, Optional.empty(), List.of(),
                "outDirectory = workPath('out')", XslTransformerOperation::path,
                (b, v) -> ((XslTransformerBuilder) b).setOutDirectory(v));
        InputField<XslTransformerRequest, String> fileExtension = new InputField<>(
                "fileExtension", "text", "Output file extension without a leading dot", false,
                Optional.of(DEFAULT_EXTENSION), List.of(), "fileExtension = 'xtf'", XslTransformerOperation::extension,
                (b, v) -> ((XslTransformerBuilder) b).setFileExtension(v));
        // The default of true matches the builder's initial overwrite value, so leaving the field
        // unset or using the declared default behaves the same.
        InputField<XslTransformerRequest, Boolean> overwrite = new InputField<>(
                "overwrite", "boolean", "Replace existing output files", false, Optional.of(true), List.of(),
                "overwrite = false", XslTransformerOperation::bool, (b, v) -> ((XslTransformerBuilder) b).setOverwrite(v));
        // Both output fields read straight from the result record; count always equals the size of
        // files because the handler passes written.size().
        OutputField<XslTransformerResult, List<Path>> files = Fields.output(
                "files", "list", "Written output files in input order", false, XslTransformerResult::files);
        OutputField<XslTransformerResult, Integer> count = Fields.output(
                "count", "integer", "Number of written output files", false, XslTransformerResult::count);
        return new OperationType<>(
                ID, SYMBOL, "Transform one or more XML files with an XSLT stylesheet",
                XslTransformerRequest.class, XslTransformerResult.class, XslTransformerBuilder::new,
                XslTransformerHandler::new,
                List.of(xmlFiles, xslFile, xslResource, outDirectory, fileExtension, overwrite), List.of(files, count),
                "task('transform', XslTransformer) {\n"
                        + "    xmlFiles = [file('data/input.xml')]\n"
                        + "    xslFile = file('xsl/transform.xsl')\n"
                        + "    outDirectory = workPath('out')\n"
                        + "}\n");
    }

    /**
     * Only a real Boolean is accepted; text such as "true" is rejected rather than parsed.
     */
    private static Boolean bool(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        throw new IllegalArgumentException("overwrite must be true or false");
    }

    /**
     * Accepts a Path or any CharSequence and rejects blank text. It normalizes the path, so
     * "data/./in.xml" becomes "data/in.xml". Relative paths stay relative here and only become
     * absolute in build().
     */
    private static Path path(Object value) {
        Path path;
        if (value instanceof Path p) {
            path = p;
        } else if (value instanceof CharSequence s) {
            path = Path.of(s.toString());
        } else {
            throw new IllegalArgumentException("Path must be a Path or text");
        }
        if (path.toString().isBlank()) {
            throw new IllegalArgumentException("Path must not be blank");
        }
        return path.normalize();
    }

    /**
     * Any CharSequence is turned into a String; every other type, including null, is rejected.
     */
    private static String text(Object value) {
        if (value instanceof CharSequence s) {
            return s.toString();
        }
        throw new IllegalArgumentException("Textwert erwartet");
    }

    /**
     * Collects elements from an Iterable or from any array type, read reflectively; null and other
     * values fall through to the error. An empty collection fails before any conversion. Each
     * element goes through path(), so one bad element rejects the whole list. The returned list is
     * unmodifiable.
     */
    private static List<Path> paths(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(values::add);
        } else if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                values.add(Array.get(value, i));
            }
        } else {
            throw new IllegalArgumentException("xmlFiles must be a list of paths");
        }
        if (values.isEmpty()) {
            throw new IllegalArgumentException("xmlFiles must not be empty");
        }
        List<Path> result = new ArrayList<>(values.size());
        for (Object element : values) {
            result.add(path(element));
        }
        return List.copyOf(result);
    }

    /**
     * Trims, then strips any number of leading dots, so " ..xtf " becomes "xtf". The rest must
     * start with a letter or digit and contain only letters, digits, dots, underscores and
     * hyphens. For example, "tar.gz" passes, while "." reduces to empty and fails.
     */
    private static String extension(Object value) {
        String extension = text(value).trim();
        while (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        if (extension.isBlank() || extension.contains("/") || extension.contains("\\")
                || !extension.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            throw new IllegalArgumentException("fileExtension is invalid");
        }
        return extension;
    }

    /**
     * Immutable XSLT transformation request.
     *
     * @param xmlFiles ordered XML inputs
     * @param xslFile optional local stylesheet path (mutually exclusive with {@code xslResource})
     * @param xslResource optional bundled classpath resource under {@code xslt/}
     * @param outDirectory directory receiving transformed files
     * @param fileExtension output extension without a leading dot
     * @param overwrite whether existing outputs may be replaced
     */
    public record XslTransformerRequest(List<Path> xmlFiles, Path xslFile, String xslResource,
            Path outDirectory, String fileExtension, boolean overwrite) {
        /**
         * List.copyOf throws on a null list or null elements and freezes the inputs. xslFile and
         * xslResource are not null-checked because one of them is expected to be null.
         */
        public XslTransformerRequest {
            xmlFiles = List.copyOf(xmlFiles);
            Objects.requireNonNull(outDirectory, "outDirectory");
            Objects.requireNonNull(fileExtension, "fileExtension");
        }
    }

    /** Files written by the transformation, in the same order as the inputs. */
    public record XslTransformerResult(List<Path> files, int count) {
        /**
         * The files list is frozen; count is stored exactly as given.
         */
        public XslTransformerResult {
            files = List.copyOf(files);
        }
    }

    /**
     * Mutable holder filled by the field setters. Its defaults mirror the declared field defaults,
     * so setting only the required fields yields extension xtf and overwrite true.
     */
    public static final class XslTransformerBuilder implements ConfigBuilder<XslTransformerRequest> {
        private List<Path> xmlFiles = List.of();
        private Path xslFile;
        private String xslResource;
        private Path outDirectory;
        private String fileExtension = DEFAULT_EXTENSION;
        private boolean overwrite = true;

        public XslTransformerBuilder setXmlFiles(List<Path> value) {
            xmlFiles = value;
            return this;
        }

        public XslTransformerBuilder setXslFile(Path value) {
            xslFile = value;
            return this;
        }

        public XslTransformerBuilder setXslResource(String value) {
            xslResource = value;
            return this;
        }

        public XslTransformerBuilder setOutDirectory(Path value) {
            outDirectory = value;
            return this;
        }

        public XslTransformerBuilder setFileExtension(String value) {
            fileExtension = value;
            return this;
        }

        /**
         * A null value turns overwrite off rather than restoring the default of true.
         */
        public XslTransformerBuilder setOverwrite(Boolean value) {
            overwrite = Boolean.TRUE.equals(value);
            return this;
        }

        @Override
        public XslTransformerRequest build() {
            if (xmlFiles == null || xmlFiles.isEmpty()) {
                throw new IllegalArgumentException("xmlFiles must not be empty");
            }
            boolean hasFile = xslFile != null;
            boolean hasResource = xslResource != null && !xslResource.isBlank();
            // Equality catches both failing cases: neither source set (false == false) and both
            // set (true == true). A blank resource name counts as not set.
            if (hasFile == hasResource) {
                throw new IllegalArgumentException("Configure either xslFile or xslResource");
            }
            if (outDirectory == null) {
                throw new IllegalArgumentException("outDirectory is missing");
            }
            List<Path> inputs = xmlFiles.stream()
                    .map(path -> path.toAbsolutePath().normalize())
                    .toList();
            // The output directory must be absolute and normalized, because outputs() compares
            // resolved targets to it with startsWith.
            return new XslTransformerRequest(
                    inputs,
                    hasFile ? xslFile.toAbsolutePath().normalize() : null,
                    hasResource ? xslResource : null,
                    outDirectory.toAbsolutePath().normalize(),
                    extension(fileExtension),
                    overwrite);
        }
    }

    static final class XslTransformerHandler implements OperationHandler<XslTransformerRequest, XslTransformerResult> {
        @Override
        public XslTransformerResult execute(XslTransformerRequest request, OperationContext context) throws Exception {
            CancellationToken cancellation = context.cancellation();
            cancellation.throwIfCancellationRequested();
            Path outputDirectory = request.outDirectory();
            // A regular file at outDirectory is rejected as a configuration error. A symbolic link
            // to a directory passes because isDirectory follows links.
            if (Files.exists(outputDirectory, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(outputDirectory)) {
                throw config(context, "task.xslt.outputDirectory", null);
            }
            // Creates missing parent directories and does nothing when the directory already
            // exists.
            Files.createDirectories(outputDirectory);
            List<Path> outputs = outputs(request, context);
            Processor processor = processor();
            // The resolver is built on the processor's own configuration, so references it does
            // not refuse resolve the same way the standard resolver would.
            SecureUriResolver resolver = new SecureUriResolver(processor.getUnderlyingConfiguration());
            XsltExecutable executable = compile(processor, resolver, request, context);
            List<Path> written = new ArrayList<>(outputs.size());
            // index is 1-based for progress reporting. outputs.get(index - 1) pairs each input
            // with its precomputed target because both lists follow input order.
            int index = 0;
            for (Path input : request.xmlFiles()) {
                cancellation.throwIfCancellationRequested();
                // The time budget is only checked between files; a transformation that is already
                // running is not interrupted here.
                if (context.budget().expired()) {
                    throw new XsltTaskException("XSLT_TIMEOUT", msg(context, "task.xslt.timeout"), "transform", null);
                }
                index++;
                Path target = outputs.get(index - 1);
                // Write to a hidden temporary file first, then move it over the target
                Path temporary = Files.createTempFile(outputDirectory, "." + target.getFileName() + ".", ".part");
                try {
                    transform(processor, executable, input, temporary, context);
                    moveIntoPlace(temporary, target, request.overwrite());
                    written.add(target);
                    context.progress(new Progress("xslt", index, OptionalLong.of(request.xmlFiles().size()),
                            "files"));
                } catch (XsltTaskException e) {
                    deleteQuietly(temporary, e);
                    logFailure(context, request, e);
                    throw e;
                } catch (IOException e) {
                    deleteQuietly(temporary, e);
                    XsltTaskException wrapped = new XsltTaskException(
                            "XSLT_IO", msg(context, "task.xslt.io"), "output", e);
                    logFailure(context, request, wrapped);
                    throw wrapped;
                } catch (RuntimeException e) {
                    deleteQuietly(temporary, e);
                    throw e;
                }
            }
            // Only the directory's last name segment is logged; getFileName is null for a root
            // such as "/", so the whole path is used in that case.
            context.log().log(LogLevel.INFO, "gretl.xslt.finished", msg(context, "task.xslt.finished"),
                    Map.of("xslt.files", Integer.toString(written.size()),
                            "xslt.output", outputDirectory.getFileName() == null
                                    ? outputDirectory.toString() : outputDirectory.getFileName().toString()),
                    null);
            return new XslTransformerResult(written, written.size());
        }

        /**
         * For each input in order: it must be a readable regular file, and its target is
         * outDirectory/base.extension. Two inputs with the same base collide, for example
         * data/a.xml and other/a.xml both map to a.xtf. An existing target fails when overwrite is
         * off, and fails even with overwrite when it is not a regular file, such as a directory or
         * a symlink.
         */
        private static List<Path> outputs(XslTransformerRequest request, OperationContext context) {
            Set<Path> seen = new HashSet<>();
            List<Path> outputs = new ArrayList<>();
            for (Path input : request.xmlFiles()) {
                if (!Files.isRegularFile(input) || !Files.isReadable(input)) {
                    throw new XsltTaskException("XSLT_INPUT", msg(context, "task.xslt.input"), "prepare", null);
                }
                String base = baseName(input);
                Path output = request.outDirectory().resolve(base + "." + request.fileExtension()).normalize();
                // Keeps every normalized target inside the output directory.
                if (!output.startsWith(request.outDirectory())) {
                    throw config(context, "task.xslt.outputInvalid", null);
                }
                if (!seen.add(output)) {
                    throw config(context, "task.xslt.outputCollision", null);
                }
                if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
                    if (!request.overwrite()) {
                        throw new XsltTaskException("XSLT_TARGET_EXISTS",
                                msg(context, "task.xslt.targetExists"), "prepare", null);
                    }
                    if (!Files.isRegularFile(output, LinkOption.NOFOLLOW_LINKS)) {
                        throw new XsltTaskException("XSLT_TARGET_UNSAFE",
                                msg(context, "task.xslt.targetUnsafe"), "prepare", null);
                    }
                }
                outputs.add(output);
            }
            return outputs;
        }

        /**
         * A local file is compiled through StreamSource(File), whose system id lets relative
         * includes resolve against the stylesheet's location. A resource is looked up as "xslt/"
         * plus the name, so "transform.xsl" becomes "xslt/transform.xsl". It uses the context
         * class loader, falling back to this class's loader.
         */
        private static XsltExecutable compile(Processor processor, SecureUriResolver resolver,
                XslTransformerRequest request, OperationContext context) {
            XsltCompiler compiler = processor.newXsltCompiler();
            compiler.setURIResolver(resolver);
            try {
                if (request.xslFile() != null) {
                    return compiler.compile(new StreamSource(request.xslFile().toFile()));
                }
                String resourcePath = "xslt/" + request.xslResource();
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = XslTransformerOperation.class.getClassLoader();
                }
                InputStream stream = loader.getResourceAsStream(resourcePath);
                if (stream == null) {
                    throw new XsltTaskException("XSLT_RESOURCE",
                            msg(context, "task.xslt.resource"), "compile", null);
                }
                try (InputStream resourceStream = stream) {
                    StreamSource source = new StreamSource(resourceStream);
                    // Without a system id, relative xsl:include or xsl:import in a resource
                    // stylesheet would have no base to resolve against.
                    source.setSystemId(resourcePath);
                    return compiler.compile(source);
                }
            } catch (XsltTaskException e) {
                throw e;
            } catch (Exception e) {
                throw new XsltTaskException("XSLT_COMPILE", msg(context, "task.xslt.compile"), "compile", e);
            }
        }

        /**
         * The compiled executable is shared across inputs, while each input gets its own
         * DocumentBuilder, serializer and XsltTransformer. The transformer is closed in finally
         * even when the transformation fails. Parse and runtime errors alike become
         * XSLT_TRANSFORM, and the caller then deletes the partial output.
         */
        private static void transform(Processor processor, XsltExecutable executable, Path input, Path output,
                OperationContext context) {
            try {
                DocumentBuilder builder = processor.newDocumentBuilder();
                XdmNode source = builder.build(new StreamSource(input.toFile()));
                Serializer serializer = processor.newSerializer(output.toFile());
                XsltTransformer transformer = executable.load();
                try {
                    transformer.setInitialContextNode(source);
                    transformer.setDestination(serializer);
                    transformer.transform();
                } finally {
                    transformer.close();
                }
            } catch (Exception e) {
                throw new XsltTaskException("XSLT_TRANSFORM", msg(context, "task.xslt.transform"), "transform", e);
            }
        }

        /**
         * Passing false to Processor requests an unlicensed configuration. The properties disable
         * external functions, limit allowed protocols to file and jar, and turn off external
         * general and parameter entities and external DTD loading. They also make the parser
         * disallow DOCTYPE declarations in parsed documents.
         */
        private static Processor processor() {
            Processor processor = new Processor(false);
            Configuration configuration = processor.getUnderlyingConfiguration();
            configuration.setConfigurationProperty(
                    "http://saxon.sf.net/feature/allow-external-functions", false);
            configuration.setConfigurationProperty(
                    "http://saxon.sf.net/feature/allowedProtocols", "file,jar");
            configuration.setConfigurationProperty(
                    "http://saxon.sf.net/feature/parserFeature?uri=http://xml.org/sax/features/external-general-entities", false);
            configuration.setConfigurationProperty(
                    "http://saxon.sf.net/feature/parserFeature?uri=http://xml.org/sax/features/external-parameter-entities", false);
            configuration.setConfigurationProperty(
                    "http://saxon.sf.net/feature/parserFeature?uri=http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            configuration.setConfigurationProperty(
                    "http://saxon.sf.net/feature/parserFeature?uri=http://apache.org/xml/features/disallow-doctype-decl", true);
            return processor;
        }

        /**
         * Strips only the last extension: "a.b.xml" gives "a.b". A name whose only dot is at
         * position 0, such as ".xml", is kept whole and yields ".xml.xtf". A blank base throws
         * IllegalArgumentException, not XsltTaskException.
         */
        private static String baseName(Path input) {
            String name = input.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            if (base.isBlank()) {
                throw new IllegalArgumentException("XML file has no usable name: " + input);
            }
            return base;
        }

        /**
         * Tries an atomic move first, replacing the target only when overwrite is on. If the file
         * system cannot move atomically, it falls back to a plain move with the same replace
         * choice. Without REPLACE_EXISTING, a target created since outputs() checked it makes the
         * move throw an IOException, which execute wraps as XSLT_IO.
         */
        private static void moveIntoPlace(Path temporary, Path target, boolean overwrite) throws IOException {
            StandardCopyOption[] atomic = overwrite
                    ? new StandardCopyOption[] {StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING}
                    : new StandardCopyOption[] {StandardCopyOption.ATOMIC_MOVE};
            try {
                Files.move(temporary, target, atomic);
            } catch (AtomicMoveNotSupportedException e) {
                if (overwrite) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(temporary, target);
                }
            }
        }

        /**
         * Logs at WARN with the failed phase and the total number of inputs, not the position of
         * the failing one, and attaches the exception.
         */
        private static void logFailure(OperationContext context, XslTransformerRequest request, XsltTaskException error) {
            context.log().log(LogLevel.WARN, "gretl.xslt.failed", msg(context, "task.xslt.failed"),
                    Map.of("xslt.phase", error.phase(), "xslt.files", Integer.toString(request.xmlFiles().size())),
                    error);
        }

        /**
         * A cleanup failure is attached as a suppressed exception so the original error remains
         * the one that is thrown.
         */
        private static void deleteQuietly(Path path, Throwable primary) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException cleanup) {
                primary.addSuppressed(cleanup);
            }
        }

        /**
         * All configuration failures share the XSLT_CONFIG code and the "configuration" phase;
         * only the message key differs.
         */
        private static XsltTaskException config(OperationContext context, String key, Throwable cause) {
            return new XsltTaskException("XSLT_CONFIG", msg(context, key), "configuration", cause);
        }

        /**
         * Looks up the localized text for key in the context's locale and passes args through as
         * format arguments.
         */
        private static String msg(OperationContext context, String key, Object... args) {
            return Messages.format(context.locale(), key, args);
        }
    }

    /**
     * Set only on the XSLT compiler, so it handles references such as xsl:include and xsl:import
     * while the stylesheet compiles. Hrefs starting with http: or https: are refused. Every other
     * href goes to a new StandardURIResolver built on the same configuration on each call.
     */
    private static final class SecureUriResolver implements URIResolver {
        private final Configuration configuration;

        private SecureUriResolver(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public Source resolve(String href, String base) throws TransformerException {
            if (href != null && (href.startsWith("http:") || href.startsWith("https:"))) {
                throw new TransformerException("External URI resolution is disabled");
            }
            return new StandardURIResolver(configuration).resolve(href, base);
        }
    }
}
