// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter: read blocks and clip rays against them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter {
    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** clip. */
    BlockHitResult m_45547_(ClipContext context);
}
