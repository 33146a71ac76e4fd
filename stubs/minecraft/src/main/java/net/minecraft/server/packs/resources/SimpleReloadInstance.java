// Stand-in for Minecraft's SimpleReloadInstance: runs every listener
// on the two executors; done() fails with the first listener that fails, else completes when all have.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

public class SimpleReloadInstance implements ReloadInstance {
    private final CompletableFuture<Unit> done = new CompletableFuture<>();

    public static ReloadInstance create(ResourceManager manager, List<PreparableReloadListener> listeners,
            Executor prepareExecutor, Executor applyExecutor, CompletableFuture<Unit> initialStage, boolean profiled) {
        SimpleReloadInstance instance = new SimpleReloadInstance();
        AtomicInteger preparing = new AtomicInteger(listeners.size());
        CompletableFuture<Unit> allReached = new CompletableFuture<>();
        CompletableFuture<Unit> allPrepared = initialStage.thenCombine(allReached, (first, second) -> second);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                if (preparing.decrementAndGet() == 0) allReached.complete(Unit.INSTANCE);
                return allPrepared.thenApplyAsync(ignored -> value, applyExecutor);
            }
        };
        // The profiled flag is ignored and each listener always gets ProfilerFiller.EMPTY, whereas
        // Minecraft's create returns a profiling reload instance when profiled is true.
        CompletableFuture<?>[] reloads = listeners.stream()
                .map(listener -> listener.reload(barrier, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                        prepareExecutor, applyExecutor))
                .toArray(CompletableFuture[]::new);
        for (CompletableFuture<?> reload : reloads) {
            reload.whenComplete((ignored, error) -> {
                if (error != null) instance.done.completeExceptionally(error);
            });
        }
        CompletableFuture.allOf(reloads).thenRun(() -> instance.done.complete(Unit.INSTANCE));
        return instance;
    }

    @Override
    public CompletableFuture<?> done() {
        return done;
    }
}
