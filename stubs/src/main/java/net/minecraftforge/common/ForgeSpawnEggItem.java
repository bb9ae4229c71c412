// Stand-in for Forge 47's net.minecraftforge.common.ForgeSpawnEggItem: a spawn egg that never resolves its entity type in the constructor (type and colours are not kept).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

public class ForgeSpawnEggItem extends Item {
    /**
     * Forge keeps the type supplier and both colours.
     */
    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
    }

}
