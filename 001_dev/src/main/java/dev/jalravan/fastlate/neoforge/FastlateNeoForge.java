/*
 * Entry point NeoForge constructs for the mod id fastlate; it only runs the shared bootstrap.
 */
package dev.jalravan.fastlate.neoforge;

import dev.jalravan.fastlate.common.FastlateBootstrap;

import net.neoforged.fml.common.Mod;

@Mod("fastlate")
public final class FastlateNeoForge {
    public FastlateNeoForge() {
        FastlateBootstrap.initialize();
    }
}
