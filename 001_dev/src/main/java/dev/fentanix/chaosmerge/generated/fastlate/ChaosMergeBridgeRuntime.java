package dev.fentanix.chaosmerge.generated.fastlate;

/**
 * Loads the runtime classes that the bridges forward to; the runtime is a separate jar, found by
 * the class loader that loaded the container.
 */
final class ChaosMergeBridgeRuntime {
    private ChaosMergeBridgeRuntime() {
    }

    static <T> T load(final Class<T> type, final String className) {
        try {
            return type.cast(Class.forName(className, true, ChaosMergeBridgeRuntime.class.getClassLoader())
                    .getDeclaredConstructor()
                    .newInstance());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the runtime class " + className, e);
        }
    }
}
