// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance: only passed through finalizeSpawn.
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(float effectiveDifficulty) {
    }

}
