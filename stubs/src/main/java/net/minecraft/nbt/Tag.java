// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag: the nested tag kinds (CompoundTag, ListTag); plain values are stored boxed.
package net.minecraft.nbt;

public interface Tag {
}
