/*
 * Checks that the container's two ServiceLoader bridges hand their work to the runtime classes.
 * The locator bridge must give the discovery pipeline the location of the jar or folder that
 * ChaosMergeModLocator came from. The transformation bridge must pass each call to the runtime
 * service it holds and return that service's own results.
 */
package dev.fentanix.chaosmerge.generated.fastlate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import dev.fentanix.chaosmerge.runtime.ChaosMergeModLocator;
import dev.fentanix.chaosmerge.runtime.ChaosMergeTransformationService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import org.junit.jupiter.api.Test;

// On the module path, each bridge is found through module-info's provides.
class ContainerBridgesTest {
    @Test
    void theLocatorBridgeHandsDiscoveryToTheRuntimeLocator() throws Exception {
        // Lets this module use the service at run time, because ServiceLoader.load throws a
        // ServiceConfigurationError for a named module that has not declared the use.
        getClass().getModule().addUses(IModFileCandidateLocator.class);
        var bridge = assertInstanceOf(ChaosMergeModLocatorBridge.class,
                ServiceLoader.load(IModFileCandidateLocator.class).findFirst().orElseThrow());
        assertEquals("Embedded ChaosMerge NeoForge bridge", bridge.toString());
        List<Path> candidates = new ArrayList<>();
        // candidates::add serves as the pipeline, because its only method is addPath.
        bridge.findCandidates(new ILaunchContext() { }, candidates::add);
        var runtimeJar = ChaosMergeModLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        // Exactly one candidate is expected: the runtime jar's own path.
        assertEquals(List.of(Path.of(runtimeJar)), candidates);
    }

    @Test
    void theTransformationBridgeForwardsEveryCallToTheRuntimeService() throws Exception {
        getClass().getModule().addUses(ITransformationService.class);
        var bridge = assertInstanceOf(ChaosMergeTransformationBridge.class,
                ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow());
        // The delegate field is private, so reflection is the only way to reach the runtime
        // service that the bridge built.
        var delegate = ChaosMergeTransformationBridge.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        var runtime = (ChaosMergeTransformationService) delegate.get(bridge);
        IEnvironment environment = new IEnvironment() { };
        bridge.initialize(environment);
        // assertSame proves that the same objects reach the delegate, not equal copies.
        assertSame(environment, runtime.environment);
        Set<String> otherServices = Set.of("mixin");
        bridge.onLoad(environment, otherServices);
        assertSame(otherServices, runtime.otherServices);
        assertEquals(runtime.name(), bridge.name());
        assertSame(runtime.transformers(), bridge.transformers());
    }
}
