// Stand-in for the container runtime's mod locator: hands the
// pipeline the jar or folder that this class was loaded from.
package dev.fentanix.chaosmerge.runtime;

import java.net.URISyntaxException;
import java.nio.file.Path;

import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

public final class ChaosMergeModLocator implements IModFileCandidateLocator {
    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        try {
            pipeline.addPath(Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
