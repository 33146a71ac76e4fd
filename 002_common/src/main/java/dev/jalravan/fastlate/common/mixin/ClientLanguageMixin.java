/*
 * Replaces the namespace set that ClientLanguage.loadFrom iterates with the set
 * NamespaceFilter.installedOnly returns, so language files are looked up only in those namespaces,
 * and logs the counts when diagnostics are on.
 */
package dev.jalravan.fastlate.common.mixin;

import dev.jalravan.fastlate.common.Fastlate;
import dev.jalravan.fastlate.common.diagnostics.ReloadDiagnostics;
import dev.jalravan.fastlate.common.language.NamespaceFilter;

import java.util.Set;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientLanguage.class)
abstract class ClientLanguageMixin {
    @Redirect(method = "loadFrom",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/ResourceManager;getNamespaces()Ljava/util/Set;"))
    private static Set<String> fastlate$skipOrphanedNamespaces(ResourceManager resources) {
        // The clock starts before getNamespaces, so the logged filter time also covers gathering
        // the namespaces.
        long started = System.nanoTime();
        Set<String> allNamespaces = resources.getNamespaces();
        Set<String> installed = NamespaceFilter.installedOnly(allNamespaces);
        if (ReloadDiagnostics.ENABLED) {
            // The skipped count is the difference: for example, 120 available and 90 kept logs 30
            // skipped.
            Fastlate.LOGGER.info(
                    "[Fastlate timing] Language namespaces: available={}, kept={}, "
                            + "skipped={}, filter={} ms",
                    allNamespaces.size(), installed.size(),
                    allNamespaces.size() - installed.size(),
                    (System.nanoTime() - started) / 1_000_000.0D);
        }
        return installed;
    }
}
