/*
 * Makes the zip-backed pack resource class list namespaces and resources from a per-zip content
 * index instead of the full ZipFile.entries() enumeration, and times both lookups when diagnostics
 * are on. The two redirects replace that entries() call inside getNamespaces and listResources
 * with the index entries under a matching path prefix. The index is obtained on first use for a
 * given ZipFile and released when the pack closes. HEAD and RETURN injections bracket each lookup
 * with startZip and endZip, naming the pack by method_14409.
 */
package dev.jalravan.fastlate.common.mixin;

import dev.jalravan.fastlate.common.Fastlate;
import dev.jalravan.fastlate.common.diagnostics.ReloadDiagnostics;
import dev.jalravan.fastlate.common.resources.ZipContentIndex;

import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_3258;
import net.minecraft.class_3262;
import net.minecraft.class_3264;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3258.class)
abstract class FilePackResourcesMixin {
	@Shadow
	@Final
	private String field_45039;

	@Unique
	private ZipFile fastlate$indexedZip;

	@Unique
	private ZipContentIndex fastlate$index;

	@Unique
	private synchronized ZipContentIndex fastlate$index(ZipFile zip) {
		if (this.fastlate$indexedZip != zip) {
			long started = System.nanoTime();

			this.fastlate$index = ZipContentIndex.get(zip);
			this.fastlate$indexedZip = zip;

			if (ReloadDiagnostics.ENABLED) {
				Fastlate.LOGGER.info(
						"[Fastlate timing] ZIP index ready: pack={}, entries={}, build/cache lookup={} ms",
						((class_3262) this).method_14409(),
						this.fastlate$index.size(),
						(System.nanoTime() - started) / 1_000_000.0D);
			}
		}

		return this.fastlate$index;
	}

	@Unique
	private String fastlate$prefix(String path) {
		// An empty field_45039 leaves the path as is; otherwise it becomes a leading directory, so
		// "x" and "assets/" give "x/assets/".
		return this.field_45039.isEmpty() ? path : this.field_45039 + "/" + path;
	}

	@Redirect(
			method = "getNamespaces",
			at = @At(
					value = "INVOKE",
					target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"))
	private Enumeration<? extends ZipEntry> fastlate$indexedNamespaces(ZipFile zip, class_3264 type) {
		// Only entries under the type's top directory reach getNamespaces.
		return this.fastlate$index(zip).under(this.fastlate$prefix(type.method_14413() + "/"));
	}

	@Redirect(
			method = "listResources",
			at = @At(
					value = "INVOKE",
					target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"))
	private Enumeration<? extends ZipEntry> fastlate$indexedResources(
			ZipFile zip,
			class_3264 type,
			String namespace,
			String path,
			class_3262.class_7664 output) {
		// For type directory "assets", namespace "ns", path "textures" and empty field_45039 the
		// prefix built here is "assets/ns/textures/".
		return this.fastlate$index(zip).under(
				this.fastlate$prefix(type.method_14413() + "/" + namespace + "/") + path + "/");
	}

	@Inject(method = "close", at = @At("HEAD"))
	private synchronized void fastlate$releaseIndex(CallbackInfo ci) {
		if (this.fastlate$indexedZip != null) {
			ZipContentIndex.release(this.fastlate$indexedZip);
		}

		this.fastlate$indexedZip = null;
		this.fastlate$index = null;
	}

	@Inject(method = "getNamespaces", at = @At("HEAD"))
	private void fastlate$namespaceStart(class_3264 type, CallbackInfoReturnable<Set<String>> cir) {
		if (ReloadDiagnostics.ENABLED) {
			// Pushes a sample on this thread; the matching RETURN handler pops it.
			ReloadDiagnostics.startZip("getNamespaces " + type);
		}
	}

	@Inject(method = "getNamespaces", at = @At("RETURN"))
	private void fastlate$namespaceEnd(class_3264 type, CallbackInfoReturnable<Set<String>> cir) {
		if (ReloadDiagnostics.ENABLED) {
			ReloadDiagnostics.endZip(((class_3262) this).method_14409());
		}
	}

	@Inject(method = "listResources", at = @At("HEAD"))
	private void fastlate$listStart(
			class_3264 type,
			String namespace,
			String path,
			class_3262.class_7664 output,
			CallbackInfo ci) {
		if (ReloadDiagnostics.ENABLED) {
			ReloadDiagnostics.startZip("listResources " + type + "/" + path);
		}
	}

	@Inject(method = "listResources", at = @At("RETURN"))
	private void fastlate$listEnd(
			class_3264 type,
			String namespace,
			String path,
			class_3262.class_7664 output,
			CallbackInfo ci) {
		if (ReloadDiagnostics.ENABLED) {
			ReloadDiagnostics.endZip(((class_3262) this).method_14409());
		}
	}
}
