/*
 * Tests ZipContentIndex's prefix listing and its sharing per ZipFile. A second test captures
 * System.err to check that ReloadDiagnostics pairs each zip end with its own start and session.
 */
package dev.jalravan.fastlate.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalravan.fastlate.common.diagnostics.ReloadDiagnostics;
import dev.jalravan.fastlate.common.resources.ZipContentIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipRulesTest {
    @Test
    void theIndexListsExactlyTheEntriesUnderAPrefixAndIsSharedPerZipFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Written out of order and with no content, to check that the index sorts by name.
            for (String name : List.of("tex/b.png", "texture/c.png", "tex/a.png", "other/tex/d.png")) {
                out.putNextEntry(new ZipEntry(name));
            }
        }
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipContentIndex index = ZipContentIndex.get(zip);
            assertEquals(4, index.size());
            // tailMap("tex/") yields tex/a.png, tex/b.png and texture/c.png, and takeWhile stops
            // at texture/c.png. other/tex/d.png contains the prefix without starting with it.
            assertEquals(List.of("tex/a.png", "tex/b.png"),
                    Collections.list(index.under("tex/")).stream().map(ZipEntry::getName).toList());
            assertSame(index, ZipContentIndex.get(zip));
            ZipContentIndex.release(zip);
            // After release, the same ZipFile gets a freshly built index.
            assertNotSame(index, ZipContentIndex.get(zip));
        }
    }

    @Test
    void zipSamplesPairWithTheirOwnStartAndSession() {
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ReloadDiagnostics.endZip("unmatched");
            ReloadDiagnostics.startZip("no session");
            var first = ReloadDiagnostics.begin();
            ReloadDiagnostics.startZip("left open");
            var second = ReloadDiagnostics.begin();
            ReloadDiagnostics.startZip("outer");
            ReloadDiagnostics.startZip("inner");
            // Ends close the starts innermost first, and each line names the end, then the start.
            ReloadDiagnostics.endZip("inner-pack");
            ReloadDiagnostics.endZip("outer-pack");
            // The first session's sample was dropped when the second one started sampling.
            ReloadDiagnostics.endZip("late");
            first.finish(null);
            // Both sessions finish before System.err is restored, so whatever they write is
            // captured.
            second.finish(null);
        } finally {
            // Restored in finally, so output from later tests is not caught in this buffer.
            System.setErr(original);
        }
        String text = log.toString();
        assertTrue(text.contains("ZIP inner-pack inner: ") && text.contains("ZIP outer-pack outer: "), text);
        assertFalse(text.contains("unmatched") || text.contains("no session") || text.contains("ZIP late"), text);
    }
}
