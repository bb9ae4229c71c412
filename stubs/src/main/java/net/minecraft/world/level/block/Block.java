// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: a block kind with its default state.
// Collision is either none (air) or a full cube; light emission only feeds the stand-in's simple block light.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block implements ItemLike {
    private final String name;
    private final boolean air;
    private final int lightEmission;
    private final BlockState defaultState;

    /** Stand-in plumbing: a block named {@code minecraft:<name>}. */
    public Block(String name, boolean air, int lightEmission) {
        this.name = name;
        this.air = air;
        this.lightEmission = lightEmission;
        this.defaultState = new BlockState(this, defaultValues());
    }

    /** Property values of the default state (called from the constructor; subclasses read statics only). */
    protected Map<Property<?>, Comparable<?>> defaultValues() {
        return Map.of();
    }

    /** defaultBlockState. */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** Stand-in plumbing: the id path, e.g. "stone". */
    public String getName() {
        return name;
    }

    /** Stand-in plumbing: true only for air. */
    public boolean isAir() {
        return air;
    }

    /** Stand-in plumbing: true when the block has a (full-cube) collision shape. */
    public boolean hasCollision() {
        return !air;
    }

    /** Stand-in plumbing: emitted block light 0..15. */
    public int getLightEmission() {
        return lightEmission;
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
