// Stand-in for NeoForge's ILaunchContext.
package net.neoforged.neoforgespi;

public interface ILaunchContext {
}
