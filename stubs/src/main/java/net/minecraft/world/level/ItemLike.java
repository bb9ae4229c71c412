// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ItemLike: something that stands for an item (blocks, items).
package net.minecraft.world.level;

/**
 * The game's interface requires asItem(); this one is empty.
 */
public interface ItemLike {
}
