/*
 * Forwards each transformation service call unchanged to a runtime service built by reflection
 * when the bridge is constructed, so the launcher talks to this class while the behaviour lives in
 * the runtime.
 */
package dev.fentanix.chaosmerge.generated.fastlate;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.util.List;
import java.util.Set;

/**
 * Transformation service entry point that holds no logic of its own and forwards every call to the
 * runtime service named below.
 */
public final class ChaosMergeTransformationBridge implements ITransformationService {
    /**
     * Built through the no-argument constructor; a missing class fails construction with
     * IllegalStateException, and one not implementing the interface with ClassCastException.
     */
    private final ITransformationService delegate = ChaosMergeBridgeRuntime.load(
            ITransformationService.class,
            "dev.fentanix" + ".chaosmerge.runtime.ChaosMergeTransformationService"
    );

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public void initialize(final IEnvironment environment) {
        delegate.initialize(environment);
    }

    @Override
    public void onLoad(final IEnvironment env, final Set<String> otherServices)
            throws IncompatibleEnvironmentException {
        // Any IncompatibleEnvironmentException from the runtime passes through unchanged.
        delegate.onLoad(env, otherServices);
    }

    @Override
    public List<? extends ITransformer<?>> transformers() {
        return delegate.transformers();
    }
}
