// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SpawnGroupData: opaque data passed through finalizeSpawn.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
