// Stand-in for Minecraft's PackResources.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.Consumer;

public interface PackResources extends AutoCloseable {
    String packId();

    Set<String> getNamespaces(PackType type);

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    // null when the pack does not hold the resource
    InputStream getResource(PackType type, String namespace, String path) throws IOException;

    @Override
    void close();

    // Receives each listed resource as "namespace:path".
    interface ResourceOutput extends Consumer<String> {
    }
}
