package dev.jalravan.fastlate.common;

import dev.jalravan.fastlate.common.platform.services.PlatformHelper;

public final class FastlateBootstrap {
    private FastlateBootstrap() {
    }

    /**
     * The shared start-up, run by each platform's mod entry point.
     */
    public static void initialize() {
        Fastlate.LOGGER.info("Fastlate initialized on {}", PlatformHelper.INSTANCE.platformName());
    }
}
