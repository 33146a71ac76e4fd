package dev.jalravan.fastlate.common.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of one zip, sorted by name, so the entries under a folder are found without
 * scanning the whole zip.
 */
public final class ZipContentIndex {
    /**
     * Keyed by identity: a reopened zip is a new ZipFile and gets a new index.
     */
    private static final Map<ZipFile, ZipContentIndex> INDEXES = Collections.synchronizedMap(new IdentityHashMap<>());

    private final NavigableMap<String, ZipEntry> entries = new TreeMap<>();

    private ZipContentIndex(ZipFile zip) {
        zip.stream().forEach(entry -> entries.putIfAbsent(entry.getName(), entry));
    }

    /**
     * The index of this ZipFile, built on first use and shared until it is released.
     */
    public static ZipContentIndex get(ZipFile zip) {
        return INDEXES.computeIfAbsent(zip, ZipContentIndex::new);
    }

    public static void release(ZipFile zip) {
        INDEXES.remove(zip);
    }

    public int size() {
        return entries.size();
    }

    /**
     * The entries whose names start with prefix, in name order.
     */
    public Enumeration<ZipEntry> under(String prefix) {
        return Collections.enumeration(entries.tailMap(prefix, true).values().stream()
                .takeWhile(entry -> entry.getName().startsWith(prefix))
                .toList());
    }
}
