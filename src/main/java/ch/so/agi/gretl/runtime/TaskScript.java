package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.SecretValue;

import groovy.lang.Closure;
import groovy.lang.Script;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Base class of every task script: it gives the script task(), secret(), file(), path() and
 * workPath(), and collects the declared tasks in their order.
 */
public abstract class TaskScript extends Script {
    /**
     * These fields stay null until prepare() is called.
     */
    private Path folder;
    private Function<String, String> environment;
    private List<DeclaredTask> tasks;

    /** One task as the script declares it: its name, type and the values assigned to its inputs. */
    record DeclaredTask(String name, OperationType<?, ?> type, Map<String, Object> values) {
    }

    void prepare(Path folder, Function<String, String> environment, List<DeclaredTask> tasks) {
        this.folder = folder;
        this.environment = environment;
        this.tasks = tasks;
    }

    /** Declares a task; the body's assignments are collected as its input values. */
    public void task(String name, OperationType<?, ?> type, Closure<?> body) {
        // Insertion order keeps the inputs in script order. A repeated assignment keeps its first
        // position but takes the last value.
        Map<String, Object> values = new LinkedHashMap<>();
        body.setDelegate(values);
        // With DELEGATE_FIRST, name = value goes into the map instead of the script binding. Calls
        // such as file() still reach the script.
        body.setResolveStrategy(Closure.DELEGATE_FIRST);
        // The task is added only after its body ran, so a body that throws (e.g. an unset secret)
        // adds no task.
        body.call();
        tasks.add(new DeclaredTask(name, type, values));
    }

    /** The secret held by the environment variable alias; an unset one is an error. */
    public SecretValue secret(String alias) {
        String value = environment.apply(alias);
        // Only an unset variable is refused; an empty value is accepted.
        if (value == null) {
            throw new IllegalArgumentException("secret '" + alias + "' is not set");
        }
        return new SecretValue(value);
    }

    /** A file relative to the script's folder. */
    public Path file(String path) {
        // normalize() folds ".." segments, so the result can lie outside the folder.
        return folder.resolve(path).normalize();
    }

    /** A path relative to the script's folder. */
    public Path path(String path) {
        return file(path);
    }

    /** A path relative to the working directory. */
    public Path workPath(String path) {
        // The path is resolved against the working directory at the time of the call.
        return Path.of(path).toAbsolutePath().normalize();
    }
}
