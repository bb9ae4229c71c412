// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: a biome known by its id only.
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceLocation;

public class Biome {
    private final ResourceLocation id;

    public Biome(ResourceLocation id) {
        this.id = id;
    }

    /** Stand-in plumbing: the biome id, e.g. minecraft:dripstone_caves. */
    public ResourceLocation getId() {
        return id;
    }
}
