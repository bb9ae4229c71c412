/*
 * Vetoes world-driven stalker spawns at positions where the level check m_45527_ passes for the
 * spawn block or the block above it. Spawns from eggs, commands or other sources are left alone.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CaveStalkerSpawnGuard {
    private CaveStalkerSpawnGuard() {
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof CaveStalkerEntity)) {
            return;
        }
        MobSpawnType type = event.getSpawnType();
        // Only these four spawn types are filtered; any other type returns early and the spawn
        // proceeds.
        if (type != MobSpawnType.NATURAL
                && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.STRUCTURE
                && type != MobSpawnType.SPAWNER) {
            return;
        }
        // The event's double coordinates are turned into the block that contains them before the
        // two checks.
        BlockPos pos = BlockPos.m_274561_(event.getX(), event.getY(), event.getZ());
        if (event.getLevel().m_45527_(pos) || event.getLevel().m_45527_(pos.m_7494_())) {
            event.setSpawnCancelled(true);
        }
    }
}
