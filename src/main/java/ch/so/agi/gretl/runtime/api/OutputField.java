package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** One output of a task type, read from its result by the getter. */
public record OutputField<R, V>(String name, String type, String description, boolean sensitive,
        Function<R, V> getter) {
}
