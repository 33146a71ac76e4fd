// Stand-in for the mod launcher's ITransformer.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
