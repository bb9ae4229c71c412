// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster: hostile mob base and its spawn rules.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** createMonsterAttributes: mob attributes plus ATTACK_DAMAGE. */
    public static AttributeSupplier.Builder m_33035_() {
        return Mob.createMobAttributes().add(Attributes.f_22281_);
    }

    /** checkMonsterSpawnRules: not peaceful, dark enough, and (except spawners) a solid non-leaves block below. */
    public static boolean m_219013_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType spawnType,
                                    BlockPos pos, RandomSource random) {
        if (level.m_6018_().isPeaceful()) {
            return false;
        }
        if (!isDarkEnoughToSpawn(level, pos, random)) {
            return false;
        }
        if (spawnType == MobSpawnType.SPAWNER) {
            return true;
        }
        BlockPos below = pos.m_7495_();
        BlockState state = level.m_8055_(below);
        return !state.m_60812_(level, below).m_83281_() && !(state.getBlock() instanceof LeavesBlock);
    }

    /** Sky light above a random 0..31 rejects; any block light rejects; else raw brightness at most a random 0..7. */
    private static boolean isDarkEnoughToSpawn(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        Level world = level.m_6018_();
        if (world.getSkyLight(pos) > random.m_188503_(32)) {
            return false;
        }
        // The 0..7 draw and the zero block light limit are overworld values the game reads from
        // the dimension; thunder is ignored.
        if (world.getBlockLight(pos) > 0) {
            return false;
        }
        return level.m_46803_(pos) <= random.m_188503_(8);
    }
}
