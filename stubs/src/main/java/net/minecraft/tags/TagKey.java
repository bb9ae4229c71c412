// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: a named tag of a registry (record, value equality).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<?>> registry, ResourceLocation location) {
    /** create(registry, location). */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<?>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }
}
