package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/** A secret text that is only given out by reveal() and never printed in clear. */
public final class SecretValue {
    private final String value;

    public SecretValue(String value) {
        // A null value is refused here, so reveal() never returns null.
        this.value = Objects.requireNonNull(value, "value");
    }

    public String reveal() {
        return value;
    }

    @Override
    public String toString() {
        // Masked so that string concatenation and log lines show **** rather than the secret.
        return "****";
    }
}
