// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes: factory for the empty shape and the full block.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new BoxShape(null);
    private static final VoxelShape BLOCK = new BoxShape(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));

    private Shapes() {
    }

    /** Stand-in plumbing: no collision (air, plants). */
    public static VoxelShape empty() {
        return EMPTY;
    }

    /** Stand-in plumbing: full cube 0..1. */
    public static VoxelShape block() {
        return BLOCK;
    }

    private static final class BoxShape extends VoxelShape {
        private final AABB box;

        private BoxShape(AABB box) {
            this.box = box;
        }

        @Override
        public boolean m_83281_() {
            return this.box == null;
        }

        @Override
        public AABB m_83215_() {
            if (this.box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
            return this.box;
        }
    }
}
