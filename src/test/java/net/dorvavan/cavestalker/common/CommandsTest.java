/*
 * Drives each /cavestalker subcommand through world.run as the player would type it, then checks
 * the reply lines and the state left on the stalker. Where a command's effect only shows after a
 * server tick, the test advances the world with world.tick first. Each test opens and closes its
 * own StandIn world in try-with-resources. Argument bounds are checked through the parser's own
 * error text, and the tests confirm that a rejected command leaves the earlier state untouched.
 * BrainTest shares the static place helper, and assertPivots reads the locomotion controller's
 * private runtime field by reflection.
 */
package net.dorvavan.cavestalker.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.dorvavan.cavestalker.StandIn;
import net.dorvavan.cavestalker.common.procedural.ProceduralPivotMode;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderRuntime;
import org.junit.jupiter.api.Test;

/** The /cavestalker commands spawn, swarm, aggro, walk, gallop, surface, pose, splay, fall, scale and debug, typed by the player and run by the stand-in's ticks. */
class CommandsTest {
    @Test
    void spawnPutsAnAggroedStalkerFiveBlocksAheadAtTheGivenScale() {
        try (StandIn world = new StandIn()) {
            assertEquals(List.of("Spawned cave stalker spider."), world.run("cavestalker spawn 1.5"));
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            // The expected coordinates 0.5 and 5.5 and yaw 180 describe a stalker five blocks
            // ahead, turned back toward the player, which is already its target.
            assertEquals(0.5, stalker.m_20185_(), 1.0e-6);
            assertEquals(5.5, stalker.m_20189_(), 1.0e-6);
            assertEquals(180.0F, stalker.m_146908_(), 1.0e-4F);
            assertEquals(1.5F, stalker.visualScale());
            assertSame(world.player, stalker.m_5448_());
            // 2.0 is above the 1.85 cap, so the parser rejects the command with its float range
            // message, and the count check after it shows nothing more was spawned.
            assertTrue(world.run("cavestalker spawn 2.0").get(0).contains("Float must not be more than 1.85, found 2.0"));
            assertEquals(1, world.entities(CaveStalkerEntity.class).size());
        }
    }

    @Test
    void swarmPlacesTheFanAndReportsHowMany() {
        try (StandIn world = new StandIn()) {
            // The arguments are count, radius and scale, and the reply formats radius and scale to
            // two decimals, so 3 becomes 3.00 and 1.2 becomes 1.20.
            assertEquals(List.of("Spawned cave stalker swarm: 5 at radius 3.00, scale 1.20."), world.run("cavestalker swarm 5 3 1.2"));
            List<CaveStalkerEntity> swarm = world.entities(CaveStalkerEntity.class);
            assertEquals(5, swarm.size());
            for (CaveStalkerEntity stalker : swarm) {
                // Every swarm member must carry the cavestalker_swarm_test tag and the swarm's
                // scale of 1.2.
                assertTrue(stalker.m_19880_().contains("cavestalker_swarm_test"));
                assertEquals(1.2F, stalker.visualScale());
                // Lanes run from 0.66 to 1.0 of the radius around the player; the floor snap centres the body on its block.
                double horizontal = Math.hypot(stalker.m_20185_() - 0.5, stalker.m_20189_() - 0.5);
                // With radius 3 the lanes span 1.98 to 3.0 blocks, and the wider 1.2 to 3.8 window
                // absorbs the shift the snap can add.
                assertTrue(horizontal > 1.2 && horizontal < 3.8, "distance " + horizontal);
            }
            // A bare swarm falls back to 12 stalkers at radius 7 and scale 1.
            assertEquals(List.of("Spawned cave stalker swarm: 12 at radius 7.00, scale 1.00."), world.run("cavestalker swarm"));
            // 0 is below the count's lower bound of 1. The total of 17 afterwards is the earlier 5
            // plus 12, so the failed call added none.
            assertTrue(world.run("cavestalker swarm 0").get(0).contains("Integer must not be less than 1, found 0"));
            assertEquals(17, world.entities(CaveStalkerEntity.class).size());
        }
    }

    @Test
    void aggroWakesADormantStalkerBehindAWall() {
        try (StandIn world = new StandIn()) {
            // With no stalker yet, aggro replies with the 48-block search message instead of
            // failing.
            assertEquals(List.of("No cave stalker within 48 blocks."), world.run("cavestalker aggro"));
            // The wall spans x -6 to 6 at z -6 and stands between the player and the stalker
            // placed at z -12.5, so one tick later the stalker is still dormant.
            world.run("fill -6 1 -6 6 5 -6 stone");
            CaveStalkerEntity stalker = place(world, 0.5, 0.54, -12.5);
            world.tick(1);
            assertEquals(StalkerState.DORMANT, stalker.state());
            // Freezing first shows that aggro also clears the frozen flag, since the next
            // assertion expects the stalker unfrozen.
            world.run("cavestalker freeze");
            assertEquals(List.of("Nearest cave stalker forced to aggro the nearest player, including creative."), world.run("cavestalker aggro"));
            assertFalse(stalker.frozen());
            world.tick(1);
            // One tick after aggro it stalks the player even though the wall still hides it.
            assertEquals(StalkerState.STALK, stalker.state());
            assertSame(world.player, stalker.m_5448_());
        }
    }

    @Test
    void walkAndGallopSwitchTheProceduralGait() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            // gallop sets forceGallop on the locomotion controller and the reported gait becomes
            // BURST; walk clears it and the gait returns to STALK.
            assertEquals(List.of("Nearest cave stalker procedural gait: gallop."), world.run("cavestalker gallop"));
            assertTrue(stalker.locomotionController().forceGallop());
            assertEquals(StalkerGait.BURST, stalker.gait());
            assertEquals(List.of("Nearest cave stalker procedural gait: walk."), world.run("cavestalker walk"));
            assertFalse(stalker.locomotionController().forceGallop());
            assertEquals(StalkerGait.STALK, stalker.gait());
        }
    }

    @Test
    void surfaceSetsTheRuntimesPivotModes() throws ReflectiveOperationException {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            world.tick(1);
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            // pillar pairs a ground-oriented scan with spider-oriented leg chains.
            assertEquals(List.of("Nearest cave stalker procedural surface mode: pillar."), world.run("cavestalker surface pillar"));
            assertPivots(stalker, ProceduralPivotMode.GROUND_ORIENTATION, ProceduralPivotMode.SPIDER_ORIENTATION);
            world.run("cavestalker surface spider");
            // The five ticks check that the spider pair is still in place after ticking, not only
            // right after the command.
            world.tick(5);
            assertPivots(stalker, ProceduralPivotMode.SPIDER_ORIENTATION, ProceduralPivotMode.SPIDER_ORIENTATION);
            world.run("cavestalker surface ground");
            assertPivots(stalker, ProceduralPivotMode.GROUND_ORIENTATION, ProceduralPivotMode.GROUND_ORIENTATION);
            assertEquals(List.of("Nearest cave stalker procedural surface mode: source."), world.run("cavestalker surface source"));
            // source pairs a Y_AXIS scan with spider-oriented leg chains.
            assertPivots(stalker, ProceduralPivotMode.Y_AXIS, ProceduralPivotMode.SPIDER_ORIENTATION);
            // wall is not one of the accepted modes, so the parser rejects it with its generic
            // argument error.
            assertEquals(List.of("Incorrect argument for command"), world.run("cavestalker surface wall"));
        }
    }

    @Test
    void poseNeutralFreezesWithoutTargetOrOverlays() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            // Debug is switched on first, so the test can see neutral pose set it back to OFF.
            world.run("cavestalker debug gait");
            // A single pose neutral command freezes the stalker, drops its target and resets the
            // debug mode.
            assertEquals(List.of("Nearest cave stalker frozen in neutral pose. Use /cavestalker unfreeze to resume."), world.run("cavestalker pose neutral"));
            assertTrue(stalker.frozen());
            assertNull(stalker.m_5448_());
            assertEquals(SpiderDebugMode.OFF, stalker.debugMode());
        }
    }

    @Test
    void splayReplantsReleasedLegsAndFallLiftsTheBodyWhichLandsAgain() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            world.run("cavestalker freeze");
            // Frozen and left for twenty ticks, the stalker settles, so the height read next is
            // its resting height over the floor.
            world.tick(20);
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            double floorY = stalker.m_20186_();
            // A teleport in place releases every foot; splay plants them again at once.
            assertEquals(List.of("Teleported nearest cave stalker up by 0.00 blocks."), world.run("cavestalker fall 0"));
            assertEquals(0, stalker.locomotionController().proceduralGroundedFeet(stalker));
            assertEquals(List.of("Nearest cave stalker legs splayed and re-solving."), world.run("cavestalker splay"));
            // All 8 legs of the default body are planted straight after splay, with no tick in
            // between.
            assertEquals(8, stalker.locomotionController().proceduralGroundedFeet(stalker));

            assertEquals(List.of("Teleported nearest cave stalker up by 4.00 blocks."), world.run("cavestalker fall 4"));
            // fall 4 lifts the body by exactly 4 blocks; forty ticks later it must be back within
            // 0.1 of the resting height.
            assertEquals(floorY + 4.0, stalker.m_20186_(), 1.0e-6);
            world.tick(40);
            assertEquals(floorY, stalker.m_20186_(), 0.1);
            // fall needs a height argument, so without one the dispatcher reports an unknown or
            // incomplete command.
            assertEquals(List.of("Unknown or incomplete command"), world.run("cavestalker fall"));
        }
    }

    @Test
    void scaleResizesTheBodyAndRejectsOutOfRange() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            assertEquals(List.of("Set nearest cave stalker scale to 1.6."), world.run("cavestalker scale 1.6"));
            assertEquals(1.6F, stalker.visualScale());
            world.tick(1);
            // The hitbox extent is read one tick after the command, at 2.4 per unit of scale, so
            // 3.84 at scale 1.6.
            assertEquals(2.4 * 1.6, stalker.m_20191_().f_82291_ - stalker.m_20191_().f_82288_, 1.0e-4);
            world.run("cavestalker scale 0.8");
            assertEquals(0.8F, stalker.visualScale());
            // 0.5 is under the 0.7 floor, so the parser rejects it and the previous 0.8 stays.
            assertTrue(world.run("cavestalker scale 0.5").get(0).contains("Float must not be less than 0.7, found 0.5"));
            assertEquals(0.8F, stalker.visualScale());
        }
    }

    @Test
    void debugSetsEachModeAndRejectsAnUnknownOne() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            for (SpiderDebugMode mode : SpiderDebugMode.values()) {
                // Lowercasing under Locale.ROOT keeps the typed mode name independent of the
                // default locale.
                String name = mode.name().toLowerCase(java.util.Locale.ROOT);
                assertEquals(List.of("Cave stalker debug mode: " + name + "."), world.run("cavestalker debug " + name));
                assertEquals(mode, stalker.debugMode());
            }
            world.run("cavestalker debug off");
            // A bare debug selects ALL; the debug off just before it makes the change visible.
            assertEquals(List.of("Cave stalker debug mode: all."), world.run("cavestalker debug"));
            assertEquals(SpiderDebugMode.ALL, stalker.debugMode());
            // legs names no mode, so the command answers with its own message and leaves ALL in
            // place.
            assertEquals(List.of("Unknown cave stalker debug mode."), world.run("cavestalker debug legs"));
            assertEquals(SpiderDebugMode.ALL, stalker.debugMode());
        }
    }

    /** A stalker added to the world as a spawn egg or the host's summon would, without the spawn command's aggro. */
    static CaveStalkerEntity place(StandIn world, double x, double y, double z) {
        // The entity is built from the registered type, set at the given position with zero yaw
        // and pitch, and added to the server level, so nothing about its target is preset.
        CaveStalkerEntity stalker = CSContent.CAVE_STALKER.get().m_20615_(world.level);
        stalker.m_7678_(x, y, z, 0.0F, 0.0F);
        world.level.m_7967_(stalker);
        return stalker;
    }

    private static void assertPivots(CaveStalkerEntity stalker, ProceduralPivotMode scan, ProceduralPivotMode chain) throws ReflectiveOperationException {
        // runtime is private to SpiderLocomotionController, so it is read by reflection; renaming
        // that field breaks these tests at run time rather than at compile time.
        Field field = SpiderLocomotionController.class.getDeclaredField("runtime");
        field.setAccessible(true);
        ProceduralSpiderRuntime runtime = (ProceduralSpiderRuntime) field.get(stalker.locomotionController());
        // Both gaits are checked because the surface command must apply its modes to walk and
        // gallop alike.
        assertEquals(scan, runtime.walkGait.scanPivotMode);
        assertEquals(chain, runtime.walkGait.legChainPivotMode);
        assertEquals(scan, runtime.gallopGait.scanPivotMode);
        assertEquals(chain, runtime.gallopGait.legChainPivotMode);
    }
}
