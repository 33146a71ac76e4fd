// Stand-in for the mod launcher's IEnvironment.
package cpw.mods.modlauncher.api;

public interface IEnvironment {
}
