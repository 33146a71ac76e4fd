// Stand-in for NeoForge's IModFile.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String name);
}
