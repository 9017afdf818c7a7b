/*
 * Acts as the Mixin config plugin. onLoad asks the Fabric loader once which of a set of mod IDs
 * are present. It keeps the answers in private booleans, copies four of them into public static
 * volatile flags and logs the scan. Mixin then calls shouldApplyMixin for each mixin class, and
 * that method reads the private booleans to drop certain mixins by class-name suffix. The
 * remaining interface methods return null or do nothing, so the plugin adds no mixins and edits no
 * classes itself.
 */
package com.braneria.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class BraneRiaMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BraneRia/Compat");

    // Mod presence flags exposed for static checks elsewhere
    public static volatile boolean HAS_ENTITY_CULLING = false;
    public static volatile boolean HAS_IRIS = false;
    public static volatile boolean HAS_SODIUM = false;
    public static volatile boolean HAS_C2ME = false;

    /**
     * Private copies read by shouldApplyMixin. hasDynamicFps and hasCreate are each true if either
     * of two mod IDs is loaded.
     */
    private boolean hasSodium, hasLithium, hasEntityCulling, hasDynamicFps, hasIris, hasBadOptimizations, hasCreate;

    @Override
    public void onLoad(String mixinPackage) {
        FabricLoader fl = FabricLoader.getInstance();
        hasSodium = fl.isModLoaded("sodium");
        hasLithium = fl.isModLoaded("lithium");
        hasEntityCulling = fl.isModLoaded("entityculling");
        hasDynamicFps = fl.isModLoaded("dynamic_fps") || fl.isModLoaded("dynamicfps");
        hasIris = fl.isModLoaded("iris");
        hasBadOptimizations = fl.isModLoaded("badoptimizations");
        hasCreate = fl.isModLoaded("create") || fl.isModLoaded("flywheel");

        HAS_ENTITY_CULLING = hasEntityCulling;
        HAS_IRIS = hasIris;
        HAS_SODIUM = hasSodium;
        // HAS_C2ME has no private twin. It is queried straight from the loader and is used here
        // only in the log line.
        HAS_C2ME = fl.isModLoaded("c2me");

        LOGGER.info("BraneRia v3.0 synergy scan: sodium={}, lithium={}, iris={}, c2me={}, create={}, badopt={}, entityculling={}, dynamic_fps={}",
                hasSodium, hasLithium, hasIris, HAS_C2ME, hasCreate, hasBadOptimizations, hasEntityCulling, hasDynamicFps);
        // This only logs a warning and disables nothing. It fires when hasCreate and hasIris are
        // both set and neither of the two further mod IDs is loaded.
        if (hasCreate && hasIris && !fl.isModLoaded("colorwheel") && !fl.isModLoaded("irisflw")) {
            LOGGER.warn("Create + Iris detected on macOS without Colorwheel! Install Colorwheel for 3-5x faster Create factory FPS with shaders.");
        }
    }

    @Override public String getRefMapperConfig() { return null; }
    
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Dynamic FPS takes over the framerate limit; the BraneRia mixin is not applied at all.
        if (hasDynamicFps && mixinClassName.endsWith("FramerateLimitTrackerMixin")) {
            LOGGER.info("Synergy: Yielding {} to Dynamic FPS (keeping BraneRia Silent-120 Pacer active).", mixinClassName);
            return false; // Return false so Mixin never applies it.
        }
        // The rules run in order and the first match returns false. endsWith matches only the end
        // of the fully qualified name, so any mixin ending in the suffix is dropped whatever its
        // package.
        if (hasBadOptimizations && mixinClassName.endsWith("LightmapMixin")) {
            LOGGER.info("Synergy: Yielding {} to BadOptimizations.", mixinClassName);
            return false;
        }
        if (hasSodium && mixinClassName.endsWith("TextureAtlasMixin")) {
            LOGGER.info("Synergy: Yielding {} to Sodium visible-only animations.", mixinClassName);
            return false;
        }
        // Yield Vulkan pipeline cache injection to Iris if loaded.
        if (hasIris && (mixinClassName.endsWith("VulkanDeviceMixin") || mixinClassName.endsWith("VulkanRenderPipelineMixin"))) {
            LOGGER.info("Synergy: Yielding {} to Iris VulkanPipelineCacheAccess (zero duplicate cache overhead).", mixinClassName);
            return false;
        }
        // Any mixin no rule matched is applied as usual.
        return true;
    }
    
    /**
     * Empty hooks: the plugin neither inspects the target sets nor touches the class before or
     * after a mixin is applied.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override
    public List<String> getMixins() { return null; }
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
