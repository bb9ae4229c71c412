// Stand-in for Forge 47's net.minecraftforge.common.ForgeSpawnEggItem: a spawn egg holding its entity type lazily (no get() here; colours are not kept).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
        this.typeSupplier = type;
    }

    /** Stand-in plumbing: the egg's entity type, resolved only when asked. */
    public EntityType<? extends Mob> getEntityType() {
        return typeSupplier.get();
    }
}
