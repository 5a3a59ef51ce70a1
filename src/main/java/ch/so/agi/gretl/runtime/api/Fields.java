/*
 * Builds OutputField records from their parts, so that operation types can declare their outputs
 * in a single call.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** Factory methods for field declarations. */
public final class Fields {
    private Fields() {
    }

    public static <R, V> OutputField<R, V> output(String name, String type, String description, boolean sensitive,
            Function<R, V> getter) {
        return new OutputField<>(name, type, description, sensitive, getter);
    }
}
