// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: only a type marker for registry keys (ResourceKey<Registry<T>>).
package net.minecraft.core;

public interface Registry<T> {
}
