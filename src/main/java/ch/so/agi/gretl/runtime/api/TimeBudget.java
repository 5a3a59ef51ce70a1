package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.util.Optional;

/** The time a task has left; empty when no limit is set. */
@FunctionalInterface
public interface TimeBudget {
    Optional<Duration> remaining();

    /** True once a set limit has run out; never true without a limit. */
    default boolean expired() {
        // A remainder of zero counts as expired, as does a negative one.
        return remaining().map(left -> left.isNegative() || left.isZero()).orElse(false);
    }
}
