package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * One input of a task type: the converter turns the script's value into T, and the setter hands
 * the converted value to the type's builder.
 */
public record InputField<C, T>(
        String name,
        String type,
        String description,
        boolean required,
        Optional<T> defaultValue,
        List<?> allowedValues,
        String example,
        Function<Object, T> converter,
        BiConsumer<ConfigBuilder<C>, T> setter) {
}
