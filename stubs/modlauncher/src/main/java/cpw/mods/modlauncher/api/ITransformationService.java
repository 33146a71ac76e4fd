// Stand-in for the mod launcher's ITransformationService.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

/**
 * Unlike the launcher's interface, this declares none of its default methods.
 */
public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException;

    List<? extends ITransformer<?>> transformers();
}
