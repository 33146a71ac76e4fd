// Stand-in for the container runtime's transformation service:
// keeps what the launcher hands it and has no transformers of its own.
package dev.fentanix.chaosmerge.runtime;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ChaosMergeTransformationService implements ITransformationService {
    public IEnvironment environment;
    public Set<String> otherServices;
    private final List<ITransformer<?>> transformers = new ArrayList<>();

    @Override
    public String name() {
        return "chaosmerge";
    }

    @Override
    public void initialize(IEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
        this.environment = env;
        this.otherServices = otherServices;
    }

    @Override
    public List<? extends ITransformer<?>> transformers() {
        return transformers;
    }
}
