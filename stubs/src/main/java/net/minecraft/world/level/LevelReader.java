// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader: sky, light, heightmap and biome queries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** canSeeSky. */
    boolean m_45527_(BlockPos pos);

    /** getMaxLocalRawBrightness. */
    int m_46803_(BlockPos pos);

    /** getHeight(heightmap, x, z). */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** getBiome. */
    Holder<Biome> m_204166_(BlockPos pos);
}
