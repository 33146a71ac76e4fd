// Stand-in for Minecraft's FilePackResources: a zip pack whose content
// may sit under a prefix folder (an overlay); the zip is opened on first use and again after close().
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FilePackResources implements PackResources {
    private final String name;
    private final File file;
    private final String prefix;
    private ZipFile zipFile;

    public FilePackResources(String name, File file, String prefix) {
        this.name = name;
        this.file = file;
        this.prefix = prefix;
    }

    private synchronized ZipFile getOrCreateZipFile() {
        if (zipFile == null) {
            try {
                zipFile = new ZipFile(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return zipFile;
    }

    private String addPrefix(String path) {
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }

    @Override
    public String packId() {
        return name;
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        String directory = addPrefix(type.getDirectory() + "/");
        Set<String> namespaces = new HashSet<>();
        Enumeration<? extends ZipEntry> entries = getOrCreateZipFile().entries();
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement().getName();
            int end = entry.indexOf('/', directory.length());
            // Every folder name under the type's directory counts as a namespace here, whereas
            // Minecraft also drops invalid namespace names with a warning.
            if (entry.startsWith(directory) && end > directory.length()) {
                namespaces.add(entry.substring(directory.length(), end));
            }
        }
        return namespaces;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String root = addPrefix(type.getDirectory() + "/" + namespace + "/");
        String folder = root + path + "/";
        Enumeration<? extends ZipEntry> entries = getOrCreateZipFile().entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                output.accept(namespace + ":" + entry.getName().substring(root.length()));
            }
        }
    }

    @Override
    public InputStream getResource(PackType type, String namespace, String path) throws IOException {
        ZipFile zip = getOrCreateZipFile();
        ZipEntry entry = zip.getEntry(addPrefix(type.getDirectory() + "/" + namespace + "/" + path));
        return entry == null ? null : zip.getInputStream(entry);
    }

    @Override
    public synchronized void close() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            zipFile = null;
        }
    }
}
