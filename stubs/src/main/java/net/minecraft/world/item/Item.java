// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: an item with its (unused) properties.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public Item(Item.Properties properties) {
    }

    public static class Properties {
        public Properties() {
        }
    }
}
