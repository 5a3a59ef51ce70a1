package ch.so.agi.gretl.runtime.api;

import java.util.OptionalLong;

/** A progress report: done units of total, when the total is known. */
public record Progress(String operation, long done, OptionalLong total, String unit) {
}
