/*
 * Speeds up namespace and resource listing in zip packs by handing the game's entries() loops only
 * the entries under the searched directory, taken from a ZipContentIndex for the pack's open
 * ZipFile. The index is cached per ZipFile object and released when the pack closes, and both
 * paths lock the same instance monitor. When diagnostics are on, each getNamespaces and
 * listResources call is also timed with ReloadDiagnostics.startZip at entry and endZip at return,
 * and charged to the pack id.
 */
package dev.jalravan.fastlate.common.mixin;

import dev.jalravan.fastlate.common.Fastlate;
import dev.jalravan.fastlate.common.diagnostics.ReloadDiagnostics;
import dev.jalravan.fastlate.common.resources.ZipContentIndex;

import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FilePackResources.class)
abstract class FilePackResourcesMixin {
    @Shadow
    @Final
    private String prefix;

    @Unique
    private ZipFile fastlate$indexedZip;

    @Unique
    private ZipContentIndex fastlate$index;

    /**
     * Fetches a new index whenever a ZipFile other than the cached one is passed. It is
     * synchronized so that concurrent callers on one pack always see a matching zip and index
     * pair.
     */
    @Unique
    private synchronized ZipContentIndex fastlate$index(ZipFile zip) {
        if (fastlate$indexedZip != zip) {
            long started = System.nanoTime();
            fastlate$index = ZipContentIndex.get(zip);
            fastlate$indexedZip = zip;
            if (ReloadDiagnostics.ENABLED) {
                Fastlate.LOGGER.info("[Fastlate timing] ZIP index ready: pack={}, entries={}, "
                                + "build/cache lookup={} ms",
                        ((PackResources) this).packId(), fastlate$index.size(),
                        (System.nanoTime() - started) / 1_000_000.0D);
            }
        }
        return fastlate$index;
    }

    @Unique
    private String fastlate$prefix(String path) {
        // The pack prefix scopes lookups to a subfolder of the archive: an empty prefix leaves
        // "assets/" as it is, while prefix "sub" turns it into "sub/assets/".
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }

    @Redirect(method = "getNamespaces", at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"))
    private Enumeration<? extends ZipEntry> fastlate$indexedNamespaces(ZipFile zip, PackType type) {
        return fastlate$index(zip).under(fastlate$prefix(type.getDirectory() + "/"));
    }

    @Redirect(method = "listResources", at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"))
    private Enumeration<? extends ZipEntry> fastlate$indexedResources(
            ZipFile zip, PackType type, String namespace, String path, PackResources.ResourceOutput output) {
        // Narrows the search to one resource folder: for example, directory "assets", namespace
        // "minecraft" and path "textures" give "assets/minecraft/textures/" when the prefix is
        // empty.
        return fastlate$index(zip).under(fastlate$prefix(type.getDirectory() + "/" + namespace + "/") + path + "/");
    }

    @Inject(method = "close", at = @At("HEAD"))
    private synchronized void fastlate$releaseIndex(CallbackInfo ci) {
        // Runs before the original close. It releases the index for the zip and clears both
        // fields, so a later lookup fetches a fresh index.
        if (fastlate$indexedZip != null) ZipContentIndex.release(fastlate$indexedZip);
        fastlate$indexedZip = null;
        fastlate$index = null;
    }

    @Inject(method = "getNamespaces", at = @At("HEAD"))
    private void fastlate$namespaceStart(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        // Paired with endZip at RETURN on the same thread. The label carries the pack type, and
        // endZip adds the pack id, so each combination gets its own metric.
        if (ReloadDiagnostics.ENABLED) ReloadDiagnostics.startZip("getNamespaces " + type);
    }

    @Inject(method = "getNamespaces", at = @At("RETURN"))
    private void fastlate$namespaceEnd(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        if (ReloadDiagnostics.ENABLED) ReloadDiagnostics.endZip(((PackResources) this).packId());
    }

    @Inject(method = "listResources", at = @At("HEAD"))
    private void fastlate$listStart(
            PackType type, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        if (ReloadDiagnostics.ENABLED) ReloadDiagnostics.startZip("listResources " + type + "/" + path);
    }

    @Inject(method = "listResources", at = @At("RETURN"))
    private void fastlate$listEnd(
            PackType type, String namespace, String path, PackResources.ResourceOutput output, CallbackInfo ci) {
        if (ReloadDiagnostics.ENABLED) ReloadDiagnostics.endZip(((PackResources) this).packId());
    }
}
