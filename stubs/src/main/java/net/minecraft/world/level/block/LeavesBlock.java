// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LeavesBlock: leaves with the PERSISTENT property.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    /** PERSISTENT (placed leaves never decay). */
    public static final BooleanProperty f_54419_ = BooleanProperty.create("persistent");

    public LeavesBlock(String name) {
        super(name, false, 0);
    }

    @Override
    protected Map<Property<?>, Comparable<?>> defaultValues() {
        // Minecraft's leaves also have DISTANCE and WATERLOGGED.
        return Map.of(f_54419_, false);
    }
}
