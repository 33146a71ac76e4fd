package dev.jalravan.fastlate.common.platform.services;

import java.util.ServiceLoader;
import java.util.Set;

public interface PlatformHelper {
    /**
     * The implementation that the platform's part registers in META-INF/services.
     */
    PlatformHelper INSTANCE = ServiceLoader.load(PlatformHelper.class, PlatformHelper.class.getClassLoader())
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No PlatformHelper is registered"));

    String platformName();

    /**
     * The namespaces that the game and the installed mods provide.
     */
    Set<String> installedNamespaces();
}
