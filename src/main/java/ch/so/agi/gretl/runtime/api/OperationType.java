package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/**
 * Describes a task type: the symbol that names it in a script, its inputs and outputs, and the
 * factories for its builder and handler.
 */
public record OperationType<C, R>(
        String id,
        String symbol,
        String description,
        Class<C> requestClass,
        Class<R> resultClass,
        Supplier<? extends ConfigBuilder<C>> builderFactory,
        Supplier<? extends OperationHandler<C, R>> handlerFactory,
        List<InputField<C, ?>> inputs,
        List<OutputField<R, ?>> outputs,
        String example) {
    public OperationType {
        // Copied so later changes to the caller's lists don't reach the type; List.copyOf also
        // rejects null elements.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }
}
