/*
 * Keeps only the namespaces that the platform helper reports as installed, in the order they were
 * given.
 */
package dev.jalravan.fastlate.common.language;

import dev.jalravan.fastlate.common.platform.services.PlatformHelper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class NamespaceFilter {
    private NamespaceFilter() {
    }

    /**
     * The given namespaces that the platform reports installed, in their given order.
     */
    public static Set<String> installedOnly(Set<String> namespaces) {
        // With alpha installed, {orphan, alpha} gives {alpha}; the LinkedHashSet keeps the input
        // order.
        Set<String> installed = PlatformHelper.INSTANCE.installedNamespaces();
        return namespaces.stream()
                .filter(installed::contains)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
