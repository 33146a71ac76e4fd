/*
 * Times client resource reloads by hooking the manager's createReload. At method entry it starts a
 * ReloadDiagnostics session, only for client resources with diagnostics on, and notes the time.
 * Where createReload calls SimpleReloadInstance.create, it records the setup interval, wraps every
 * listener in the session, and finishes the session when the reload's done future completes.
 * Without a session, the original call runs unchanged.
 */
package dev.jalravan.fastlate.common.mixin;

import dev.jalravan.fastlate.common.diagnostics.ReloadDiagnostics;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadableResourceManager.class)
abstract class ReloadableResourceManagerMixin {
    @Shadow
    @Final
    private PackType type;

    /**
     * Carries the session from the HEAD inject to the redirect within one createReload call; null
     * means this reload is not timed.
     */
    @Unique
    private ReloadDiagnostics.Session fastlate$session;

    @Unique
    private long fastlate$setupStart;

    @Inject(method = "createReload", at = @At("HEAD"))
    private void fastlate$begin(
            Executor prepareExecutor,
            Executor applyExecutor,
            CompletableFuture<Unit> initialStage,
            List<PackResources> packs,
            CallbackInfoReturnable<ReloadInstance> cir) {
        // Server data reloads, and any reload while diagnostics are off, get null, which makes the
        // redirect pass straight through.
        fastlate$session = ReloadDiagnostics.ENABLED && type == PackType.CLIENT_RESOURCES
                ? ReloadDiagnostics.begin() : null;
        fastlate$setupStart = System.nanoTime();
    }

    @Redirect(
            method = "createReload",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/SimpleReloadInstance;create("
                            + "Lnet/minecraft/server/packs/resources/ResourceManager;"
                            + "Ljava/util/List;"
                            + "Ljava/util/concurrent/Executor;"
                            + "Ljava/util/concurrent/Executor;"
                            + "Ljava/util/concurrent/CompletableFuture;"
                            + "Z)Lnet/minecraft/server/packs/resources/ReloadInstance;"))
    private ReloadInstance fastlate$measure(
            ResourceManager manager,
            List<PreparableReloadListener> listeners,
            Executor prepareExecutor,
            Executor applyExecutor,
            CompletableFuture<Unit> initialStage,
            boolean profiled) {
        var session = fastlate$session;
        if (session == null) {
            return SimpleReloadInstance.create(
                    manager, listeners, prepareExecutor, applyExecutor, initialStage, profiled);
        }
        // Records the interval from createReload's entry up to this call, which covers the work
        // done before the reload instance is built.
        session.record("SETUP close old packs + construct resource manager",
                System.nanoTime() - fastlate$setupStart);
        try {
            var reload = SimpleReloadInstance.create(manager,
                    listeners.stream().map(session::wrap).toList(),
                    prepareExecutor, applyExecutor, initialStage, profiled);
            // finish receives null on success or the reload's error; the report itself still waits
            // until the last wrapped task has ended.
            reload.done().whenComplete((result, error) -> session.finish(error));
            return reload;
        } catch (RuntimeException | Error error) {
            session.finish(error);
            throw error;
        }
    }
}
