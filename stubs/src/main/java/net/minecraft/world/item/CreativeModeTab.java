// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab: only the Output interface tab builders fill.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    public interface Output {
        /** accept(item). */
        default void m_246326_(ItemLike item) {
        }
    }
}
