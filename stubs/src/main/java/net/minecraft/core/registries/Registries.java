// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.Registries: only the biome registry key cavestalker uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registries {
    /** BIOME registry key (typed with a wildcard so this package does not depend on the world classes). */
    public static final ResourceKey<? extends Registry<?>> f_256952_ =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/biome"));
}
