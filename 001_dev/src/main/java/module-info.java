/**
 * Module descriptor registering the transformation service and mod file locator bridges with the
 * modlauncher and NeoForge service loaders.
 */
module dev.fentanix.chaosmerge.container.m_fastlate_91edc8ed {
    requires cpw.mods.modlauncher;

    requires static fml_loader;

    provides cpw.mods.modlauncher.api.ITransformationService with dev.fentanix.chaosmerge.generated.fastlate.ChaosMergeTransformationBridge;

    provides net.neoforged.neoforgespi.locating.IModFileCandidateLocator with dev.fentanix.chaosmerge.generated.fastlate.ChaosMergeModLocatorBridge;

}
