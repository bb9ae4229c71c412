/*
 * Builds a scripted test arena on the server and keeps it running while the debug marker file
 * exists. After a 60-tick delay it carves a room above the first listed player, places an armor
 * stand target and a stalker, and makes the player a spectator looking on. Each later tick re-aims
 * the stalker at the target and sends it back to the start once it runs past a set x. All state is
 * static, so the scene is built at most once per game run.
 */
package net.dorvavan.cavestalker.common;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class DebugScene {
    private static boolean built;
    /**
     * Counts down only while no scene exists; the pre-decrement means the build happens on the
     * 60th eligible tick.
     */
    private static int delay = 60;
    private static int loopCooldown;
    private static CaveStalkerEntity stalker;
    private static ArmorStand target;
    private static int floorY;
    private static double startX;
    private static double startZ;
    private static int topY;
    private static int lowY;

    private static boolean enabled() {
        return Files.exists(FMLPaths.GAMEDIR.get().resolve("config").resolve("cavestalker_debug_scene.txt"));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !enabled()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_().m_11314_().isEmpty()) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        if (!built) {
            if (--delay > 0) {
                return;
            }
            build(player);
            built = true;
            return;
        }
        // If the stalker or target dies or was never created, the loop stops for good, because
        // built is never cleared.
        if (stalker == null || !stalker.m_6084_() || target == null || !target.m_6084_()) {
            return;
        }
        // Both the vanilla target and forceAggroAt are reapplied every tick, so the stalker keeps
        // its focus on the stand even if something clears its target.
        stalker.m_6710_(target);
        stalker.forceAggroAt(target);
        if (loopCooldown > 0) {
            loopCooldown--;
        }
        // Example: with the player at x=100, startX is 94, so the stalker is reset once it passes
        // x=105, short of the target at 107.5. The 60-tick cooldown stops it from being reset
        // again on the very next ticks.
        if (loopCooldown == 0 && stalker.m_20185_() > startX + 11.0D) {
            // Same spot and angles that build uses, so each run starts identically.
            stalker.m_7678_(startX + 0.5D, floorY + 0.12D, startZ + 0.5D, 90.0F, 0.0F);
            loopCooldown = 60;
        }
    }

    private static void build(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        level.m_8615_(6000L);
        level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false, level.m_7654_());

        BlockPos origin = player.m_20183_();
        int cx = origin.m_123341_();
        int cz = origin.m_123343_();
        // The arena floor sits 14 blocks above the player, and the start point is 6 blocks toward
        // negative x from the player's column.
        floorY = origin.m_123342_() + 14;
        startX = cx - 6.0D;
        startZ = cz;

        // This covers 21 by 15 columns; each column gets one placed block and is cleared with a
        // second block type from just above it up to floorY+8.
        for (int x = -10; x <= 10; x++) {
            for (int z = -8; z <= 6; z++) {
                // Columns with x >= 1 place their block two lower than the rest, so the room steps
                // down between the start side and the target side.
                int topOffset = x >= 1 ? -3 : -1;
                level.m_46597_(new BlockPos(cx + x, floorY + topOffset, cz + z), Blocks.f_50069_.m_49966_());
                for (int h = topOffset + 1; h <= 8; h++) {
                    level.m_46597_(new BlockPos(cx + x, floorY + h, cz + z), Blocks.f_50016_.m_49966_());
                }
            }
        }

        target = new ArmorStand(level, cx + 7.5D, floorY + 1.0D, cz + 0.5D);
        target.m_6842_(true);
        target.m_20242_(true);
        level.m_7967_(target);

        stalker = CSContent.CAVE_STALKER.get().m_20615_(level);
        // The stalker starts half a block into the start column, 0.12 above floorY, with a yaw of
        // 90.
        stalker.m_7678_(startX + 0.5D, floorY + 0.12D, startZ + 0.5D, 90.0F, 0.0F);
        stalker.m_21530_();
        stalker.m_6710_(target);
        stalker.forceAggroAt(target);
        level.m_7967_(stalker);

        // The player is put 9 blocks toward negative z from the room centre, 3.5 above the floor,
        // facing the scene.
        player.m_143403_(GameType.SPECTATOR);
        player.m_8999_(level, cx + 0.5D, floorY + 3.5D, cz - 9.0D, 0.0F, 8.0F);
    }
}
