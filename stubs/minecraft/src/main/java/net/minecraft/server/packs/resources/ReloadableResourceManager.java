// Stand-in for Minecraft's ReloadableResourceManager: a resource manager over the packs of its last
// reload, whose namespaces are read when the reload begins.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final PackType type;
    private List<PackResources> packs = List.of();
    private final Set<String> namespaces = new LinkedHashSet<>();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public ReloadInstance createReload(Executor prepareExecutor, Executor applyExecutor,
            CompletableFuture<Unit> initialStage, List<PackResources> packs) {
        close();
        this.packs = List.copyOf(packs);
        namespaces.clear();
        packs.forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        // Listeners receive this manager itself, whereas Minecraft hands them a fresh manager
        // built over the new packs.
        return SimpleReloadInstance.create(this, new ArrayList<>(listeners),
                prepareExecutor, applyExecutor, initialStage, false);
    }

    @Override
    public Set<String> getNamespaces() {
        return namespaces;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
