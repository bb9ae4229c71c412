// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobSpawnType: why a mob is being spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    SPAWN_EGG,
    COMMAND,
    EVENT
}
