// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTabs: the tab keys in use (compared with ==).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /** Stand-in plumbing: the creative tab registry key. */
    public static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "creative_mode_tab"));
    /** SPAWN_EGGS. */
    public static final ResourceKey<CreativeModeTab> f_256731_ = ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", "spawn_eggs"));
}
