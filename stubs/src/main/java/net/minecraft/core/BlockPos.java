// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos: only the members cavestalker and the stand-in call.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing(x, y, z): the block cell holding the point (floor of each coordinate). */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(position). */
    public static BlockPos m_274446_(Position position) {
        return m_274561_(position.x(), position.y(), position.z());
    }

    /** betweenClosed: inclusive box, x fastest, then y, then z; yields one reused MutableBlockPos. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int minX = Math.min(a.x, b.x), minY = Math.min(a.y, b.y), minZ = Math.min(a.z, b.z);
        int maxX = Math.max(a.x, b.x), maxY = Math.max(a.y, b.y), maxZ = Math.max(a.z, b.z);
        int sizeX = maxX - minX + 1, sizeY = maxY - minY + 1;
        long total = (long) sizeX * sizeY * (maxZ - minZ + 1);
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return this.index < total;
            }

            @Override
            public BlockPos next() {
                if (this.index >= total) throw new NoSuchElementException();
                long i = this.index++;
                int dx = (int) (i % sizeX);
                int dy = (int) ((i / sizeX) % sizeY);
                int dz = (int) (i / ((long) sizeX * sizeY));
                return this.cursor.set(minX + dx, minY + dy, minZ + dz);
            }
        };
    }

    public BlockPos m_7494_() {
        return this.m_7918_(0, 1, 0);
    }

    public BlockPos m_7495_() {
        return this.m_7918_(0, -1, 0);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(this.x + dx, this.y + dy, this.z + dz);
    }

    public BlockPos m_121945_(Direction direction) {
        return this.m_5484_(direction, 1);
    }

    public BlockPos m_5484_(Direction direction, int n) {
        // Builds a new BlockPos even when n is 0, where Minecraft's relative returns this; the
        // result is equal but not the same object.
        return this.m_7918_(direction.m_122429_() * n, direction.m_122430_() * n, direction.m_122431_() * n);
    }

    /** immutable(): this for a BlockPos, a copy for a MutableBlockPos. */
    public BlockPos m_7949_() {
        return this;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this.x, this.y, this.z);
        }
    }
}
