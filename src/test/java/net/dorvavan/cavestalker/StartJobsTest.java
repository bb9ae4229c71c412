/*
 * Runs the server-side jobs the mod adds at start-up on fresh StandIn worlds. These cover natural
 * spawning with its placement rule and spawn guard, the spawn-time scale roll and ceiling snap,
 * stalker settings kept across a stop and restart in one game directory, and marker files that
 * start the test rig. The new world's biome comes from the level.biome system property, which
 * every test that sets it clears in finally so later worlds get the default. Tests that need a
 * save or a marker first create a directory with StandIn.newGameDir and pass it to each StandIn
 * they open.
 */
package net.dorvavan.cavestalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.dorvavan.cavestalker.common.CSContent;
import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.dorvavan.cavestalker.common.SpiderDebugMode;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderPreset;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** The server start's jobs: natural spawning, save and reload and the test rig's autostart. */
class StartJobsTest {
    @Test
    void naturalSpawnsAppearInDeepDarkCavesOnlyAndNeverUnderOpenSky() {
        System.setProperty("level.biome", "minecraft:dripstone_caves");
        try (StandIn world = new StandIn()) {
            // A cave 13..16 blocks under the grass, and a shaft open to the sky over one corner of it.
            world.run("fill -40 -16 -40 40 -13 40 air");
            world.run("fill 20 -12 20 40 0 40 air");
            // Ticks until four stalkers exist or 200 ticks pass, checking every stalker on every
            // tick so a bad spawn fails on the tick it appears, before it can move away.
            for (int i = 0; i < 200 && world.entities(CaveStalkerEntity.class).size() < 4; i++) {
                world.tick(1);
                for (CaveStalkerEntity stalker : world.entities(CaveStalkerEntity.class)) {
                    BlockPos pos = stalker.m_20183_();
                    assertFalse(world.level.m_45527_(pos) || world.level.m_45527_(pos.m_7494_()), "open sky at " + pos);
                    // The cave spans y -16 to -13, so -12 is the highest a stalker may stand and
                    // count as deep.
                    assertTrue(pos.m_123342_() <= -12, "not deep: " + pos);
                }
            }
            List<CaveStalkerEntity> spawned = world.entities(CaveStalkerEntity.class);
            assertTrue(spawned.size() >= 4, "natural spawns: " + spawned.size());
            for (CaveStalkerEntity stalker : spawned) {
                float scale = stalker.visualScale();
                // Scales must fall in one of two bands, 0.85 to 1.2 or 1.65 to 1.85; a value
                // between them, such as 1.4, fails.
                assertTrue(scale >= 0.85F && scale <= 1.2F || scale >= 1.65F && scale <= 1.85F, "scale " + scale);
            }

            // The spawn rule: deep, dark and no sky above; a shallow cave, a lit spot and the shaft are refused.
            EntityType<CaveStalkerEntity> type = CSContent.CAVE_STALKER.get();
            // A fixed seed of 1 hands every rule check below the same random sequence on each run.
            RandomSource random = RandomSource.create(1L);
            world.run("fill -30 -10 -30 -26 -8 -26 air");
            world.run("fill -20 -16 -20 -20 -16 -20 sea_lantern");
            // In order: the closed cave floor at x -35 passes; the pocket at y -10 is too shallow;
            // -21 -16 -20 sits beside the lantern; 30 -16 30 lies under the shaft.
            assertTrue(SpawnPlacements.checkSpawnRules(type, world.level, MobSpawnType.NATURAL, new BlockPos(-35, -16, 0), random));
            assertFalse(SpawnPlacements.checkSpawnRules(type, world.level, MobSpawnType.NATURAL, new BlockPos(-28, -10, -28), random));
            assertFalse(SpawnPlacements.checkSpawnRules(type, world.level, MobSpawnType.NATURAL, new BlockPos(-21, -16, -20), random));
            assertFalse(SpawnPlacements.checkSpawnRules(type, world.level, MobSpawnType.NATURAL, new BlockPos(30, -16, 30), random));

            // The spawn guard cancels a natural spawn under open sky, not one in the cave nor a command's.
            CaveStalkerEntity stalker = type.m_20615_(world.level);
            // At 30.5 the spot is under the shaft, and SPAWNER is cancelled there like NATURAL; at
            // -34.5 the spot is in the closed cave; COMMAND passes even under the sky.
            assertTrue(guardCancels(stalker, world, 30.5, MobSpawnType.NATURAL));
            assertTrue(guardCancels(stalker, world, 30.5, MobSpawnType.SPAWNER));
            assertFalse(guardCancels(stalker, world, -34.5, MobSpawnType.NATURAL));
            assertFalse(guardCancels(stalker, world, 30.5, MobSpawnType.COMMAND));
        } finally {
            System.clearProperty("level.biome");
        }
    }

    /**
     * Posts a FinalizeSpawn event on the Forge bus at y -16 with the same value for x and z, and
     * reports whether the spawn ended up cancelled.
     */
    private static boolean guardCancels(CaveStalkerEntity stalker, StandIn world, double x, MobSpawnType type) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(stalker, world.level, x, -16, x, type);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isSpawnCancelled();
    }

    /** finalizeSpawn in a cave: the scale roll, and the snap from the floor up to the ceiling (the preferred crawl face). */
    @Test
    void finalizeSpawnSnapsToTheCeilingAndRollsLargerStalkersOnlyInNestBiomes() {
        // Biomes are told apart by the maximum over 200 rolls: dripstone caves must reach the
        // large band at least once, while plains must stay at 1.2 or below.
        assertTrue(maxNaturalScale("minecraft:dripstone_caves") >= 1.65F);
        assertTrue(maxNaturalScale("minecraft:plains") <= 1.2F);
    }

    private static float maxNaturalScale(String biome) {
        System.setProperty("level.biome", biome);
        try (StandIn world = new StandIn()) {
            // Opens a 9 by 9 cave from y -16 to -13, so the ceiling the stalker should snap to is
            // at y -12.
            world.run("fill -4 -16 -4 4 -13 4 air");
            float max = 0.0F;
            for (int i = 0; i < 200; i++) {
                CaveStalkerEntity stalker = CSContent.CAVE_STALKER.get().m_20615_(world.level);
                stalker.m_7678_(0.5, -16, 0.5, 0.0F, 0.0F);
                stalker.m_6518_(world.level, new DifficultyInstance(2.0F), MobSpawnType.NATURAL, null, null);
                max = Math.max(max, stalker.visualScale());
                double belowCeiling = -12.0 - stalker.m_20186_();
                // The stalker starts on the floor at y -16; after the NATURAL spawn call its
                // height must sit 0.3 to 1.1 below -12, so y -12.7 passes with 0.7 while staying
                // at -16 fails with 4.0.
                assertTrue(belowCeiling > 0.3 && belowCeiling < 1.1, "body below the ceiling by " + belowCeiling);
            }
            return max;
        } finally {
            System.clearProperty("level.biome");
        }
    }

    @Test
    void stalkerSettingsSurviveStopAndRestart() {
        // Both StandIns share this directory, so the second start reads the world the first one
        // left there.
        Path dir = StandIn.newGameDir();
        Quaternionf orientation;
        try (StandIn world = new StandIn(dir)) {
            // The stone row at y 3 gives the stalker a roof to cling to; the commands after it set
            // the values the reload must keep: scale 1.7, hexapod preset with 3 segments of 1.25,
            // gait debug mode, gallop and freeze.
            world.run("cavestalker spawn 1.7");
            world.run("fill -4 3 1 4 3 9 stone");
            world.run("cavestalker cling");
            world.tick(5);
            world.run("cavestalker preset hexapod 3 1.25");
            world.run("cavestalker debug gait");
            world.run("cavestalker gallop");
            world.run("cavestalker freeze");
            world.tick(2);
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            // The quaternion is copied so later changes to the stalker's own orientation cannot
            // alter the saved value.
            orientation = new Quaternionf(stalker.proceduralOrientation());
            // Clung to the roof: not the upright orientation its yaw alone would give.
            assertFalse(orientation.equals(new Quaternionf().rotationY((float) Math.toRadians(-stalker.m_146908_())), 0.1F));
        }
        try (StandIn world = new StandIn(dir)) {
            List<CaveStalkerEntity> loaded = world.entities(CaveStalkerEntity.class);
            assertEquals(1, loaded.size());
            CaveStalkerEntity stalker = loaded.get(0);
            assertEquals(1.7F, stalker.visualScale(), 1e-6F);
            assertEquals(ProceduralSpiderPreset.HEXAPOD, stalker.proceduralPreset());
            assertEquals(3, stalker.proceduralSegmentCount());
            assertEquals(1.25F, stalker.proceduralSegmentLength(), 1e-6F);
            assertEquals(SpiderDebugMode.GAIT, stalker.debugMode());
            assertTrue(stalker.frozen());
            assertTrue(stalker.locomotionController().forceGallop());
            // ForceAggro is read from a fresh save tag and must still be true after the reload.
            assertTrue(stalker.saveToTag().m_128471_("ForceAggro"));
            assertTrue(orientation.equals(stalker.proceduralOrientation(), 1e-4F), orientation + " vs " + stalker.proceduralOrientation());
            // Five more ticks check that the stalker's own ticking neither resets the loaded scale
            // nor unfreezes it.
            world.tick(5);
            assertEquals(1.7F, stalker.visualScale(), 1e-6F);
            assertTrue(stalker.frozen());
        }
    }

    @Test
    void markerFilesAutostartTheTestRig() throws IOException {
        Path dir = StandIn.newGameDir();
        Files.createDirectories(dir.resolve("config"));
        Files.createFile(dir.resolve("config/cavestalker_test_autostart.txt"));
        try (StandIn world = new StandIn(dir)) {
            // The autostart marker waits: after 59 ticks there is still no rig, and one more tick
            // starts it.
            world.tick(59);
            assertEquals(List.of("No Cave Stalker test rig is running."), world.run("cavestalker test status"));
            world.tick(1);
            assertTrue(world.run("cavestalker test status").get(0).startsWith("Cave Stalker test rig: phase="));
            world.run("cavestalker test stop");
        }

        dir = StandIn.newGameDir();
        Files.createDirectories(dir.resolve("config"));
        Files.createFile(dir.resolve("config/cavestalker_test_headless_flat.txt"));
        try (StandIn world = new StandIn(dir)) {
            world.tick(101);
            // The headless flat marker starts a different rig, already in its Flat Reach phase by
            // tick 101, which ends by halting the server; the loop allows up to 400 more ticks.
            assertTrue(world.run("cavestalker test status").get(0).startsWith("Headless Cave Stalker test rig: phase=Flat Reach"));
            int ticks = 0;
            while (!world.server.isHalted() && ticks++ < 400) {
                world.tick(1);
            }
            assertTrue(world.server.isHalted());
            // run clears receivedMessages only when it starts, so this list holds everything since
            // the status command, including the final pass report.
            List<String> said = world.player.receivedMessages.stream().map(message -> message.getString()).toList();
            assertTrue(said.stream().anyMatch(line -> line.contains("Finished headless automated test rig. Pass=1 Fail=0.")), said.toString());
        }
    }
}
