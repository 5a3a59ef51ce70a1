/*
 * Runs a Groovy task script in two stages. First the script is parsed with TaskScript as its base
 * class and with every task type bound under its symbol, so running the script only records the
 * declared tasks. Then each recorded task goes through four steps in order: its values are
 * converted into a fresh builder, its required inputs are checked, a fresh handler executes it
 * with a context that reports on the error stream, and its outputs are printed. A failure while
 * running the script, or in any task, prints one line to the error stream and ends the run with
 * status 1, so later tasks never start.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.TaskScript.DeclaredTask;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationException;
import ch.so.agi.gretl.runtime.api.OperationLog;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.TimeBudget;
import ch.so.agi.gretl.tasks.ftp.FtpListOperation;
import ch.so.agi.gretl.tasks.ftp.FtpUploadOperation;
import ch.so.agi.gretl.tasks.s3.S3Bucket2BucketOperation;
import ch.so.agi.gretl.tasks.s3.S3DeleteOperation;
import ch.so.agi.gretl.tasks.s3.S3DownloadOperation;
import ch.so.agi.gretl.tasks.s3.S3UploadOperation;
import ch.so.agi.gretl.tasks.xslt.XslTransformerOperation;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Runs a Groovy task script: each task('name', Type) { ... } it declares is built from its inputs
 * and run in the declared order, and the outputs are printed as name.output = value.
 */
public final class ScriptRunner {
    /** The task types a script can name by their symbols. */
    static final List<OperationType<?, ?>> TYPES = List.of(
            FtpListOperation.type(),
            FtpUploadOperation.type(),
            S3UploadOperation.type(),
            S3DownloadOperation.type(),
            S3DeleteOperation.type(),
            S3Bucket2BucketOperation.type(),
            XslTransformerOperation.type());

    /**
     * Passed to each script so that secret('alias') looks up alias through this function; main
     * uses System::getenv, and tests pass a map's get.
     */
    private final Function<String, String> environment;
    private final PrintStream out;
    private final PrintStream err;

    /**
     * @param environment looks up the environment variable that secret('alias') reads
     * @param out receives the task outputs
     * @param err receives log lines, progress reports and errors
     */
    public ScriptRunner(Function<String, String> environment, PrintStream out, PrintStream err) {
        this.environment = environment;
        this.out = out;
        this.err = err;
    }

    /**
     * No argument prints the usage and exits 0, and two or more arguments print it and exit 2; the
     * exit inside the if keeps args[0] from being read.
     */
    public static void main(String[] args) {
        ScriptRunner runner = new ScriptRunner(System::getenv, System.out, System.err);
        if (args.length != 1) {
            runner.usage();
            System.exit(args.length == 0 ? 0 : 2);
        }
        System.exit(runner.run(Path.of(args[0])));
    }

    /** Runs the script's tasks; returns 0 when all of them ran and 1 when the run stopped. */
    public int run(Path script) {
        // The script's task() calls fill this list while parsed.run() executes. Nothing is
        // executed at that point, so a script that fails halfway runs none of its tasks.
        List<DeclaredTask> tasks = new ArrayList<>();
        try {
            CompilerConfiguration configuration = new CompilerConfiguration();
            configuration.setScriptBaseClass(TaskScript.class.getName());
            Binding binding = new Binding();
            // Binding each symbol lets a script write task('t', FtpList) without an import; the
            // name resolves to the OperationType object that task() receives.
            TYPES.forEach(type -> binding.setVariable(type.symbol(), type));
            GroovyShell shell = new GroovyShell(ScriptRunner.class.getClassLoader(), binding, configuration);
            TaskScript parsed = (TaskScript) shell.parse(script.toFile());
            // This must come before run(), or task(), secret() and file() would find their fields
            // null. The parent of the absolute path makes file('a.xml') resolve beside the script.
            parsed.prepare(script.toAbsolutePath().getParent(), environment, tasks);
            parsed.run();
        } catch (Exception exception) {
            // Script errors land here, including an unset secret, whose IllegalArgumentException
            // message reads "secret 'ftpPassword' is not set".
            err.println("script " + script + " failed: " + exception.getMessage());
            return 1;
        }
        for (DeclaredTask task : tasks) {
            try {
                runTask(task.name(), task.type(), task.values());
            } catch (Exception exception) {
                err.println("task '" + task.name() + "' failed: " + describe(exception));
                return 1;
            }
        }
        return 0;
    }

    /**
     * C and R tie the builder, the input fields, the handler and the output fields to one
     * operation type, so that values pass between them without casts.
     */
    private <C, R> void runTask(String name, OperationType<C, R> type, Map<String, Object> values) throws Exception {
        ConfigBuilder<C> builder = type.builderFactory().get();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Each key the script assigned must name a declared input, or the run stops with, for
            // example, "XslTransformer has no input 'colour'". Inputs are applied in assignment
            // order, and a reassigned input keeps only its last value.
            InputField<C, ?> field = type.inputs().stream()
                    .filter(input -> input.name().equals(value.getKey()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(type.symbol() + " has no input '" + value.getKey() + "'"));
            try {
                apply(field, builder, value.getValue());
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException(
                        "input '" + field.name() + "': " + exception.getMessage(), exception.getCause());
            }
        }
        // This check runs after all values have been applied. It tests only whether the script
        // assigned the input, and defaults are not filled in here.
        for (InputField<C, ?> field : type.inputs()) {
            if (field.required() && !values.containsKey(field.name())) {
                throw new IllegalArgumentException("required input '" + field.name() + "' is missing");
            }
        }
        // build() is called only after every input has been set, and each task gets its own
        // builder and handler from the factories.
        R result = type.handlerFactory().get().execute(builder.build(), context());
        for (OutputField<R, ?> output : type.outputs()) {
            // Outputs print in the type's declared order, for example "t.bytes = 9", and a
            // sensitive output prints as **** whatever its value.
            out.println(name + "." + output.name() + " = " + (output.sensitive() ? "****" : output.getter().apply(result)));
        }
    }

    /**
     * Capturing the wildcard as T makes the converter's result type match what the setter accepts.
     */
    private static <C, T> void apply(InputField<C, T> field, ConfigBuilder<C> builder, Object value) {
        field.setter().accept(builder, field.converter().apply(value));
    }

    /**
     * An OperationException gets its code in front, as in "FTP_LOGIN: message", and a cause that
     * has a message is appended, as in "message (cause)".
     */
    private static String describe(Exception exception) {
        String message = exception instanceof OperationException failure
                ? failure.code() + ": " + failure.getMessage()
                : exception.getMessage();
        Throwable cause = exception.getCause();
        return cause == null || cause.getMessage() == null ? message : message + " (" + cause.getMessage() + ")";
    }

    /** The context of one task: default locale, no time budget, log and progress on standard error. */
    private OperationContext context() {
        // A line reads like "WARN event: message {key=value}"; the attributes map is printed only
        // when it is not empty, and the error only when it is present.
        OperationLog log = (level, event, message, attributes, error) -> err.println(level + " " + event + ": "
                + message + (attributes.isEmpty() ? "" : " " + attributes) + (error == null ? "" : " (" + error + ")"));
        // With no limit, expired() is never true, and the S3 client sets no call timeout.
        TimeBudget budget = Optional::empty;
        // The token reads the interrupt flag without clearing it and throws CancellationException,
        // which run() reports as a task failure.
        CancellationToken cancellation = () -> {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("task cancelled");
            }
        };
        return new OperationContext() {
            @Override
            public Locale locale() {
                return Locale.getDefault();
            }

            @Override
            public OperationLog log() {
                return log;
            }

            @Override
            public TimeBudget budget() {
                return budget;
            }

            @Override
            public CancellationToken cancellation() {
                return cancellation;
            }

            @Override
            public void progress(Progress progress) {
                // A report prints as "progress upload: 5 of 10 bytes", or "progress upload: 5
                // bytes" when no total is known.
                err.println("progress " + progress.operation() + ": " + progress.done()
                        + (progress.total().isPresent() ? " of " + progress.total().getAsLong() : "")
                        + " " + progress.unit());
            }
        };
    }

    /** Prints how to start the program and the task types a script can use. */
    void usage() {
        out.println("usage: ScriptRunner SCRIPT");
        out.println("Runs the tasks that a Groovy script declares as task('name', Type) { input = value }.");
        out.println("secret('alias') reads the environment variable alias; file('p') and path('p') resolve"
                + " against the script's folder, workPath('p') against the working directory.");
        for (OperationType<?, ?> type : TYPES) {
            out.println();
            out.println(type.symbol() + ": " + type.description());
            for (InputField<?, ?> input : type.inputs()) {
                // A required input shows "required"; any other input shows "default value" when it
                // has one, and "optional" when it does not.
                out.println("    " + input.name() + " (" + input.type() + ", " + (input.required() ? "required"
                        : input.defaultValue().map(value -> "default " + value).orElse("optional")) + ")");
            }
            // print is used rather than println because indent() already ends the example with a
            // line break.
            out.print(type.example().indent(4));
        }
    }
}
