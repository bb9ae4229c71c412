// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource: only the category cavestalker uses (plain).
package net.minecraft.sounds;

public enum SoundSource {
    HOSTILE
}
