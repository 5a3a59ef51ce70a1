/*
 * Checks that the runner refuses bad scripts with status 1 and a single error line. It covers an
 * input the type does not declare, a required input that was not assigned, and a secret whose
 * environment variable is unset.
 */
package ch.so.agi.gretl.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRunnerTest {
    @TempDir
    Path dir;

    @Test
    void refusesUndeclaredAndMissingInputsAndUnsetSecrets() throws Exception {
        ScriptRun undeclared = ScriptRun.run(dir, """
                task('t', XslTransformer) {
                    xmlFiles = [file('a.xml')]
                    xslResource = 'transform.xsl'
                    outDirectory = path('out')
                    colour = 'red'
                }
                """, Map.of());
        assertEquals(1, undeclared.status());
        // The undeclared input fails before any file is read, so the file a.xml does not need to
        // exist.
        assertEquals("task 't' failed: XslTransformer has no input 'colour'", undeclared.err().strip());

        ScriptRun missing = ScriptRun.run(dir, """
                task('t', XslTransformer) {
                    xmlFiles = [file('a.xml')]
                    xslResource = 'transform.xsl'
                }
                """, Map.of());
        assertEquals(1, missing.status());
        assertEquals("task 't' failed: required input 'outDirectory' is missing", missing.err().strip());

        // The environment holds only other variables, so secret('ftpPassword') fails while the
        // script runs, before any connection is made.
        ScriptRun secret = ScriptRun.run(dir, """
                task('list', FtpList) {
                    server = '127.0.0.1'
                    user = 'u'
                    password = secret('ftpPassword')
                    remoteDir = '/'
                }
                """, Map.of("other", "hidden-value"));
        assertEquals(1, secret.status());
        assertTrue(secret.err().contains("secret 'ftpPassword' is not set"), secret.err());
        // Neither stream may carry the values of other environment variables, and nothing is
        // printed to standard output.
        assertTrue(secret.out().isEmpty() && !secret.err().contains("hidden-value"));
    }
}
