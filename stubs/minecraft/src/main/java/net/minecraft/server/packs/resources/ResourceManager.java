// Stand-in for Minecraft's ResourceManager.
package net.minecraft.server.packs.resources;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

/**
 * Only pack and namespace listing is offered, whereas Minecraft's ResourceManager also finds,
 * opens and lists resources.
 */
public interface ResourceManager {
    Set<String> getNamespaces();

    Stream<PackResources> listPacks();
}
