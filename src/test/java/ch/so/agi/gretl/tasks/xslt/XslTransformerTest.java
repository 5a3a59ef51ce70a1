/*
 * Runs the XSL transform task through generated scripts, once with a stylesheet written to the
 * temp directory and once with the bundled "transform.xsl" resource. The first test checks the
 * transformed content, the default ".xtf" output name when fileExtension is absent, and the files
 * and count each task prints in declaration order. The second test checks that an existing target
 * with overwrite = false and two inputs sharing a base name both fail the run with status 1. In
 * both failures no output file is written or changed.
 */
package ch.so.agi.gretl.tasks.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.ScriptRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XslTransformerTest {
    @TempDir
    Path dir;

    @Test
    void transformsWithOwnStylesheetAndBundledResource() throws Exception {
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("data/a.xml"), "<root><v>1</v></root>");
        Files.writeString(dir.resolve("data/b.xml"), "<root><v>2</v></root>");
        // The stylesheet multiplies each root's v by ten, so a.xml (1) becomes <sum>10</sum> and
        // b.xml (2) becomes <sum>20</sum>.
        Files.writeString(dir.resolve("upper.xsl"), """
                <xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
                    <xsl:output omit-xml-declaration="yes"/>
                    <xsl:template match="/root"><sum><xsl:value-of select="v * 10"/></sum></xsl:template>
                </xsl:stylesheet>
                """);
        ScriptRun run = ScriptRun.run(dir, """
                task('own', XslTransformer) {
                    xmlFiles = [file('data/a.xml'), file('data/b.xml')]
                    xslFile = file('upper.xsl')
                    outDirectory = path('own')
                }
                task('bundled', XslTransformer) {
                    xmlFiles = [file('data/a.xml'), file('data/b.xml')]
                    xslResource = 'transform.xsl'
                    outDirectory = path('copy')
                    fileExtension = '.xml'
                }
                """, Map.of());

        assertEquals(0, run.status(), run.err());
        assertEquals("<sum>10</sum>", Files.readString(dir.resolve("own/a.xtf")));
        assertEquals("<sum>20</sum>", Files.readString(dir.resolve("own/b.xtf")));
        // Only the end of the output is checked: it must finish with the input's root element
        // unchanged.
        assertTrue(Files.readString(dir.resolve("copy/b.xml")).endsWith("<root><v>2</v></root>"));
        assertEquals("own.files = [" + dir.resolve("own/a.xtf") + ", " + dir.resolve("own/b.xtf") + "]\n"
                + "own.count = 2\n"
                + "bundled.files = [" + dir.resolve("copy/a.xml") + ", " + dir.resolve("copy/b.xml") + "]\n"
                + "bundled.count = 2\n", run.out());
    }

    @Test
    void refusesExistingTargetWithoutOverwriteAndSharedBaseNames() throws Exception {
        Files.createDirectories(dir.resolve("x"));
        Files.writeString(dir.resolve("a.xml"), "<a/>");
        Files.writeString(dir.resolve("x/a.xml"), "<b/>");
        Files.createDirectories(dir.resolve("out"));
        // A pre-existing out/a.xtf is the target that a.xml would produce.
        Files.writeString(dir.resolve("out/a.xtf"), "old");

        ScriptRun exists = ScriptRun.run(dir, """
                task('t', XslTransformer) {
                    xmlFiles = [file('a.xml')]
                    xslResource = 'transform.xsl'
                    outDirectory = path('out')
                    overwrite = false
                }
                """, Map.of());
        assertEquals(1, exists.status());
        assertTrue(exists.err().contains("task 't' failed: XSLT_TARGET_EXISTS"), exists.err());
        // The refused run must leave the old content in place.
        assertEquals("old", Files.readString(dir.resolve("out/a.xtf")));

        // a.xml and x/a.xml both map to a.xtf in the same output directory.
        ScriptRun collision = ScriptRun.run(dir, """
                task('t', XslTransformer) {
                    xmlFiles = [file('a.xml'), file('x/a.xml')]
                    xslResource = 'transform.xsl'
                    outDirectory = path('fresh')
                }
                """, Map.of());
        assertEquals(1, collision.status());
        assertTrue(collision.err().contains("task 't' failed: XSLT_CONFIG: Two XML files would write the same output"),
                collision.err());
        // No output exists for either input, so the collision is detected before any file is
        // transformed.
        assertTrue(Files.notExists(dir.resolve("fresh/a.xtf")));
    }
}
