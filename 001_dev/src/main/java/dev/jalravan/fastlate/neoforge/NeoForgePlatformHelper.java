/*
 * Supplies NeoForge platform details, chiefly the set of namespaces in the game, built once from
 * the mod list and each mod file's assets directory and then reused.
 */
package dev.jalravan.fastlate.neoforge;

import dev.jalravan.fastlate.common.platform.AssetNamespaces;
import dev.jalravan.fastlate.common.platform.services.PlatformHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.ModList;

public final class NeoForgePlatformHelper implements PlatformHelper {
    private volatile Set<String> installedNamespaces;

    @Override
    public String platformName() {
        return "NeoForge";
    }

    @Override
    public Set<String> installedNamespaces() {
        // Double-checked lazy initialization: the volatile field is read outside the lock and
        // again inside it, so the set is built at most once.
        Set<String> result = installedNamespaces;

        if (result == null) {
            synchronized (this) {
                result = installedNamespaces;
                if (result == null) {
                    LinkedHashSet<String> namespaces = new LinkedHashSet<>();
                    namespaces.add("minecraft");
                    namespaces.add("realms");

                    ModList.get().getMods().forEach(mod -> {
                        namespaces.add(mod.getModId());
                        namespaces.add(mod.getNamespace());
                    });

                    ModList.get().getModFiles()
                            .forEach(file -> AssetNamespaces.collectAssets(
                                    file.getFile().findResource("assets"), namespaces));

                    // Set.copyOf gives an unmodifiable set whose iteration order is unspecified,
                    // so the insertion order above is not kept.
                    result = Set.copyOf(namespaces);
                    installedNamespaces = result;
                }
            }
        }

        return result;
    }
}
