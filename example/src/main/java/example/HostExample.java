// An example that does the host's part: as NeoForge's loader it calls the container's services, as
// NeoForge it constructs the mod, and as the client it reloads the zip packs named on the command
// line and loads the English language over them.
package example;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import dev.jalravan.fastlate.neoforge.FastlateNeoForge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        // This overload finds providers only in named modules of the boot layer and its parents,
        // so the container must be on the module path.
        for (var locator : ServiceLoader.load(ModuleLayer.boot(), IModFileCandidateLocator.class)) {
            locator.findCandidates(new ILaunchContext() { }, path -> System.out.println(locator + " found " + path));
        }
        // One environment is shared by every service, and each service gets initialize before
        // onLoad.
        IEnvironment environment = new IEnvironment() { };
        for (var service : ServiceLoader.load(ModuleLayer.boot(), ITransformationService.class)) {
            service.initialize(environment);
            // An empty set reports no other services to each one.
            service.onLoad(environment, Set.of());
            System.out.println("Transformation service " + service.name() + ": " + service.transformers());
        }

        // Runs the mod's start-up before any pack is read.
        new FastlateNeoForge();

        var manager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        manager.registerReloadListener(new FolderListener("lang"));
        manager.registerReloadListener(new FolderListener("textures"));
        List<PackResources> packs = new ArrayList<>();
        // Each argument is a zip path. Its file name becomes the pack id, and the empty prefix
        // reads content from the zip's root rather than an overlay.
        for (String pack : args) packs.add(new FilePackResources(new File(pack).getName(), new File(pack), ""));
        // Two threads serve as both the prepare and the apply executor.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // join blocks until every listener has finished its apply step.
        manager.createReload(pool, pool, CompletableFuture.completedFuture(Unit.INSTANCE), packs).done().join();
        // The END report is written on a pool thread.
        pool.shutdown();
        // shutdown still lets queued tasks run. Waiting keeps the report ahead of the language
        // output, and after a minute the code goes on anyway.
        pool.awaitTermination(1, TimeUnit.MINUTES);
        // Only en_us is loaded, with false passed for defaultRightToLeft.
        var language = ClientLanguage.loadFrom(manager, List.of("en_us"), false);
        System.out.println("Language keys: " + language.getLanguageData().size());
        manager.close();
    }

    /**
     * Counts the resources under one folder of every namespace.
     */
    private record FolderListener(String folder) implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                ProfilerFiller prepareProfiler, ProfilerFiller applyProfiler, Executor prepare, Executor apply) {
            // Counting runs on the prepare executor. barrier.wait releases the count only after
            // all listeners have prepared, and printing then runs on the apply executor.
            return CompletableFuture.supplyAsync(() -> {
                List<String> found = new ArrayList<>();
                // Every pack is asked about every namespace the manager reports. A pack holding
                // assets/alpha/lang/en_us.json and assets/beta/lang/de_de.json prints "lang: 2
                // resources".
                manager.listPacks().forEach(pack -> manager.getNamespaces()
                        .forEach(namespace -> pack.listResources(PackType.CLIENT_RESOURCES, namespace, folder, found::add)));
                return found.size();
            }, prepare).thenCompose(barrier::wait)
                    .thenAcceptAsync(count -> System.out.println(folder + ": " + count + " resources"), apply);
        }

        @Override
        public String getName() {
            // The listener's name is its folder.
            return folder;
        }
    }
}
