/*
 * Checks the NeoForge build against the stub game classes, only through what reaches standard
 * error. LOG captures that stream for the whole class, and count() tallies a message in it. pack()
 * writes a zip at most once per name into a folder shared by all tests and wraps it as a
 * FilePackResources. reload() runs a resource reload over that single pack. Because the log is
 * never cleared, each asserted count covers every test that has run so far.
 */
package dev.jalravan.fastlate.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalravan.fastlate.common.platform.services.PlatformHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The mod as NeoForge loads it: the java agent applies the mixins that its neoforge.mods.toml names.
class FastlateModTest {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    @TempDir
    static Path dir;

    @BeforeAll
    static void captureLog() {
        // Autoflush pushes each write into LOG at once; the stream is never restored.
        System.setErr(new PrintStream(LOG, true));
    }

    private static int count(String text) {
        // Pattern.quote makes the text literal, and the -1 limit keeps trailing empty pieces, so
        // pieces minus one equals the number of hits: "a x b x" split on "x" gives 3 pieces, which
        // is 2 hits.
        return LOG.toString().split(Pattern.quote(text), -1).length - 1;
    }

    // A pack over a zip of the given entry names, each followed by its content.
    private static FilePackResources pack(String name, String prefix, String... entries) throws IOException {
        File file = dir.resolve(name + ".zip").toFile();
        // An existing zip of that name is kept, whatever entries are passed now. An odd-length
        // entries array fails on entries[i + 1].
        if (!file.exists()) {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
                for (int i = 0; i < entries.length; i += 2) {
                    out.putNextEntry(new ZipEntry(entries[i]));
                    out.write(entries[i + 1].getBytes());
                }
            }
        }
        return new FilePackResources(name, file, prefix);
    }

    private static ReloadInstance reload(ReloadableResourceManager manager, FilePackResources pack) {
        // The already completed future lets the reload start at once, and the common pool runs
        // both the prepare and the apply tasks.
        return manager.createReload(ForkJoinPool.commonPool(), ForkJoinPool.commonPool(), CompletableFuture.completedFuture(Unit.INSTANCE), List.of(pack));
    }

    private static List<String> list(FilePackResources pack, String namespace, String path) {
        List<String> found = new ArrayList<>();
        pack.listResources(PackType.CLIENT_RESOURCES, namespace, path, found::add);
        return found;
    }

    @Test
    void constructingTheModRunsTheSharedBootstrap() throws ReflectiveOperationException {
        FastlateNeoForge.class.getDeclaredConstructor().newInstance();
        assertEquals(1, count("Fastlate initialized on NeoForge"), LOG::toString);
    }

    @Test
    void installedNamespacesAreTheGameTheModsAndTheirAssetFolders() {
        Set<String> namespaces = PlatformHelper.INSTANCE.installedNamespaces();
        assertEquals(Set.of("minecraft", "realms", "fastlate", "fastlate_test", "alpha", "beta"), namespaces);
        // The same instance on a second call, and it cannot be changed.
        assertSame(namespaces, PlatformHelper.INSTANCE.installedNamespaces());
        assertThrows(UnsupportedOperationException.class, () -> namespaces.add("other"));
    }

    @Test
    void languageFilesAreReadOnlyForInstalledNamespaces() throws IOException {
        var manager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        // alpha is an installed namespace and orphan is not, so only alpha's key is expected to
        // load, and the log should report 2 available, 1 kept and 1 skipped.
        reload(manager, pack("lang", "", "assets/alpha/lang/en_us.json", "{\"kept\": \"Kept\"}",
                "assets/orphan/lang/en_us.json", "{\"orphan\": \"Orphan\"}")).done().join();
        assertEquals(Map.of("kept", "Kept"), ClientLanguage.loadFrom(manager, List.of("en_us"), false).getLanguageData());
        assertEquals(1, count("Language namespaces: available=2, kept=1, skipped=1"), LOG::toString);
        manager.close();
    }

    @Test
    void zipPacksListFromAnIndexBuiltOncePerOpenZip() throws IOException {
        // Five entries. tex/a.png is listed, while texture/b.png is not, because the listed folder
        // is "tex/" with its slash.
        var plain = pack("index", "", "assets/alpha/tex/a.png", "", "assets/alpha/texture/b.png", "",
                "assets/beta/c.json", "", "data/gamma/d.json", "", "overlay/assets/delta/tex/e.png", "");
        // A second view over the same zip file, whose content sits under overlay/.
        var overlay = pack("index", "overlay");
        assertEquals(Set.of("alpha", "beta"), plain.getNamespaces(PackType.CLIENT_RESOURCES));
        assertEquals(Set.of("gamma"), plain.getNamespaces(PackType.SERVER_DATA));
        assertEquals(List.of("alpha:tex/a.png"), list(plain, "alpha", "tex"));
        assertEquals(Set.of("delta"), overlay.getNamespaces(PackType.CLIENT_RESOURCES));
        assertEquals(List.of("delta:tex/e.png"), list(overlay, "delta", "tex"));
        // Each pack opens its own ZipFile, so each builds one index of all 5 entries, and repeated
        // calls on the same pack build no more.
        assertEquals(2, count("ZIP index ready: pack=index, entries=5"), LOG::toString);
        plain.close();
        // close() dropped the ZipFile. This call opens a new one, and because the index is keyed
        // by identity it builds a third index.
        plain.getNamespaces(PackType.CLIENT_RESOURCES);
        assertEquals(3, count("ZIP index ready: pack=index, entries=5"), LOG::toString);
        plain.close();
        overlay.close();
    }

    @Test
    void clientReloadsAreMeasuredAndServerReloadsAreNot() throws Exception {
        var client = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        client.registerReloadListener((barrier, manager, prepareProfiler, applyProfiler, prepare, apply) ->
                CompletableFuture.runAsync(() -> { }, prepare).thenCompose(barrier::wait).thenRunAsync(() -> { }, apply));
        client.registerReloadListener((barrier, manager, prepareProfiler, applyProfiler, prepare, apply) ->
                barrier.wait(null).thenCompose(ignored -> CompletableFuture.failedFuture(new IllegalStateException("broken"))));
        // handle turns the reload's failure into a value, so join does not throw.
        reload(client, pack("reload", "", "assets/alpha/a.txt", "")).done().handle((ok, error) -> error).join();
        // The report is written asynchronously, so this polls for up to 100 × 50 ms = 5 s.
        for (int wait = 0; wait < 100 && count("Reload failed") == 0; wait++) Thread.sleep(50);

        // Only the newest report is checked, so reports from earlier reloads cannot satisfy the
        // assertions.
        String report = LOG.toString().substring(LOG.toString().lastIndexOf("START resource reload"));
        for (String line : List.of("END status=FAILED", "SETUP close old packs", "PREPARE tasks", "APPLY tasks",
                "LISTENER elapsed", "ZIP reload getNamespaces CLIENT_RESOURCES", "Listener failed", "broken")) {
            assertTrue(report.contains(line), line + " in " + report);
        }
        Matcher metric = Pattern.compile("] .+: ([0-9.E-]+) ms, calls=").matcher(report);
        // The timings must not increase: 5.0 then 2.5 passes, 2.5 then 5.0 fails. The pattern also
        // accepts a form such as 1.2E-3.
        for (double previous = Double.MAX_VALUE; metric.find(); previous = Double.parseDouble(metric.group(1))) {
            assertTrue(Double.parseDouble(metric.group(1)) <= previous, "largest first: " + report);
        }

        int starts = count("START resource reload");
        reload(new ReloadableResourceManager(PackType.SERVER_DATA), pack("reload", "")).done().join();
        // A server-data reload must add no START line.
        assertEquals(starts, count("START resource reload"));
    }
}
