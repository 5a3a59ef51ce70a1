/*
 * Lets tests run a script end to end. The script is written as build.groovy in the folder, so
 * file() resolves against that folder, and the runner's two streams are captured as UTF-8 text
 * together with its exit status.
 */
package ch.so.agi.gretl.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Runs a task script written into a folder through the runner and keeps what it printed. */
public record ScriptRun(int status, String out, String err) {
    public static ScriptRun run(Path folder, String script, Map<String, String> environment) throws IOException {
        Path file = Files.writeString(folder.resolve("build.groovy"), script);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The environment is the map given by the caller, so a secret the map lacks reads as
        // unset.
        int status = new ScriptRunner(environment::get, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8)).run(file);
        return new ScriptRun(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
