package dev.jalravan.fastlate.common.platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

public final class AssetNamespaces {
    private AssetNamespaces() {
    }

    /**
     * Adds the name of each folder directly under assets, in a jar or on disk. A missing assets
     * folder adds nothing.
     */
    public static void collectAssets(Path assets, Set<String> into) {
        if (assets == null || !Files.isDirectory(assets)) return;
        try (Stream<Path> folders = Files.list(assets)) {
            folders.filter(Files::isDirectory)
                    .forEach(folder -> into.add(folder.getFileName().toString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
