/*
 * Acts as a NeoForge mod-file candidate locator that hands all candidate discovery to a second
 * locator, obtained from ChaosMergeBridgeRuntime.load with the interface type and a class name.
 */
package dev.fentanix.chaosmerge.generated.fastlate;

import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

public final class ChaosMergeModLocatorBridge implements IModFileCandidateLocator {
    /**
     * Resolved once, when each bridge instance is constructed.
     */
    private final IModFileCandidateLocator delegate = ChaosMergeBridgeRuntime.load(
            IModFileCandidateLocator.class,
            "dev.fentanix" + ".chaosmerge.runtime.ChaosMergeModLocator"
    );

    @Override
    public void findCandidates(final ILaunchContext context, final IDiscoveryPipeline pipeline) {
        delegate.findCandidates(context, pipeline);
    }

    @Override
    public String toString() {
        return "Embedded ChaosMerge NeoForge bridge";
    }
}
