// Stand-in for NeoForge's IDiscoveryPipeline: takes mod file candidates.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IDiscoveryPipeline {
    void addPath(Path path);
}
