// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape: a block-local collision shape (empty or one box).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    /** isEmpty: no collision. */
    public abstract boolean m_83281_();

    /** bounds in block-local coordinates; throws on an empty shape. */
    public abstract AABB m_83215_();
}
