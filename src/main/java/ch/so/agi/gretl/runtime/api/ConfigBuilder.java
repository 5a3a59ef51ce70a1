package ch.so.agi.gretl.runtime.api;

/** Collects the converted inputs of one task and builds its typed request. */
public interface ConfigBuilder<C> {
    /**
     * The runner calls this once per task, after all assigned inputs have been set.
     */
    C build();
}
