package net.dorvavan.cavestalker.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.dorvavan.cavestalker.StandIn;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** /cavestalker test ..., typed by the player; only the quick parts (start, status, stop), not the whole runs. */
class TestRigCommandsTest {
    @Test
    void statusAndStopWithNothingRunningAndBuildOnly() {
        try (StandIn world = new StandIn()) {
            // With no rig started, status gives this fixed line, the same one seen after a stop.
            assertEquals(List.of("No Cave Stalker test rig is running."), world.run("cavestalker test status"));
            world.run("cavestalker swarm 2");
            // After this call only the first of the two swarm spiders carries the rig tag, so
            // exactly one must survive the stop.
            world.entities(CaveStalkerEntity.class).get(0).m_20049_("cavestalker_test_rig");
            // With nothing running, stop sweeps up tagged test spiders only.
            assertEquals(List.of("Stopped Cave Stalker test rig."), world.run("cavestalker test stop"));
            // The count is read one tick later, after the tagged spider has gone.
            world.tick(1);
            assertEquals(1, world.entities(CaveStalkerEntity.class).size());
            assertEquals(List.of("Built Cave Stalker test course."), world.run("cavestalker test build"));
            // Three fixed spots pin the course layout, one at the origin, one below grass level at
            // y=-1 and one raised at y=8. Moving the course in the builder breaks these checks.
            assertSame(Blocks.f_50495_, world.level.m_8055_(new BlockPos(0, 0, 0)).getBlock());
            assertSame(Blocks.f_50470_, world.level.m_8055_(new BlockPos(-20, -1, 18)).getBlock());
            assertSame(Blocks.f_50386_, world.level.m_8055_(new BlockPos(52, 8, 0)).getBlock());
        }
    }

    @Test
    void runAndFlatStartPhasesWithTheirSpiderAndStopEndsThem() {
        try (StandIn world = new StandIn()) {
            // The reply names the rig origin, here 0 0 0.
            assertEquals(List.of("[Cave Stalker Test] Started Cave Stalker automated test rig at 0 0 0."), world.run("cavestalker test run"));
            world.tick(20);
            // Phase 1 puts the player at the course's (8, 1, 0) and a rig spider at (-8, 1, 0).
            assertEquals(8.5, world.player.m_20185_(), 1.0e-6);
            // Counted by tag: the course's dark wall-climb room may also get natural spawns.
            List<CaveStalkerEntity> spiders = tagged(world, "cavestalker_test_rig");
            assertEquals(1, spiders.size());
            // The rig spider's target is the very player object, not a copy.
            assertSame(world.player, spiders.get(0).m_5448_());
            // After 20 ticks the rig is still in Flat Reach with no passes or fails recorded.
            assertTrue(world.run("cavestalker test status").get(0).startsWith("Cave Stalker test rig: phase=Flat Reach, tick=20, pass=0, fail=0, "));
            // A stop while running gives two lines: the rig's own broadcast first, then the
            // command's reply.
            assertEquals(List.of("[Cave Stalker Test] Stopped by command.", "Stopped Cave Stalker test rig."), world.run("cavestalker test stop"));
            world.tick(1);
            assertEquals(List.of(), tagged(world, "cavestalker_test_rig"));
            assertEquals(List.of("No Cave Stalker test rig is running."), world.run("cavestalker test status"));

            // The player now stands at (8, 1, 0): the flat test builds its course one block below.
            assertEquals(List.of("[Cave Stalker Test] Started Cave Stalker flat-ground test at 8 0 0."), world.run("cavestalker test flat"));
            // Messages are cleared so that the first one after the tick is the phase announcement,
            // which arrives on that first tick rather than at start.
            world.player.receivedMessages.clear();
            world.tick(1);
            assertEquals("[Cave Stalker Test] Phase 1/1: Flat Reach.", world.player.receivedMessages.get(0).getString());
            world.run("cavestalker test stop");
        }
    }

    @Test
    void headlessRunsAgainstAFakeTargetUntilStopped() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker test headless");
            world.tick(5);
            // The status prefix marks the headless rig, and its tick count of 5 matches the ticks
            // run.
            assertTrue(world.run("cavestalker test status").get(0).startsWith("Headless Cave Stalker test rig: phase=Flat Reach, tick=5, "));
            CaveStalkerEntity spider = tagged(world, "cavestalker_test_rig").get(0);
            // With no player involved, the spider chases an entity tagged cavestalker_test_target.
            assertTrue(spider.m_5448_().m_19880_().contains("cavestalker_test_target"));
            assertEquals(List.of("[Cave Stalker Test] Stopped by command.", "Stopped Cave Stalker test rig."), world.run("cavestalker test stop"));
            world.tick(1);
            assertEquals(List.of(), tagged(world, "cavestalker_test_rig"));

            assertEquals(List.of("[Cave Stalker Test] Started headless Cave Stalker flat-ground test at 0 0 0."), world.run("cavestalker test headless_flat"));
            world.player.receivedMessages.clear();
            world.tick(1);
            // The headless rig words its announcement as "Headless phase" instead of "Phase".
            assertEquals("[Cave Stalker Test] Headless phase 1/1: Flat Reach.", world.player.receivedMessages.get(0).getString());
            assertEquals(List.of("[Cave Stalker Test] Stopped by command.", "Stopped Cave Stalker test rig."), world.run("cavestalker test stop"));
        }
    }

    @Test
    void hordeAndForestSpawnTheirCountAndMonitorIt() {
        try (StandIn world = new StandIn()) {
            // The reply promises 30 seconds of monitoring; at 20 ticks a second that is the 600 in
            // the status line below.
            assertEquals(List.of("[Cave Stalker Test] Spawned Cave Stalker horde test: 6 spiders in a sealed cave lane at 0 1 0. Monitoring spread for 30 seconds."),
                    world.run("cavestalker test horde 6"));
            assertEquals(6, tagged(world, "cavestalker_horde_test").size());
            world.tick(41);
            // By tick 41 of 600 the monitor has taken exactly one sample, with all six spiders
            // counted.
            assertTrue(world.run("cavestalker test status").get(0).startsWith("Cave Stalker horde spread monitor: tick=41/600, samples=1, count=6-6/6, "));
            // The count argument has a lower bound of 4, and the bound error comes back as reply
            // text.
            assertTrue(world.run("cavestalker test horde 2").get(0).contains("Integer must not be less than 4, found 2"));

            // The forest replaces the horde monitor and clears its spiders; the default count is 32.
            List<String> forest = world.run("cavestalker test forest");
            // Starting the forest while the horde monitor runs first reports the old monitor's
            // summary as a restart.
            assertTrue(forest.get(0).startsWith("[Cave Stalker Test] Restarted forest monitor. (samples=1, count=6-6/6"));
            assertEquals("[Cave Stalker Test] Spawned Cave Stalker forest rush test: 32 spiders in a bounded tree lane at 0 1 0. Monitoring pressure for 30 seconds.", forest.get(1));
            world.tick(1);
            // 32 rather than 38 shows that the six horde spiders were removed.
            assertEquals(32, tagged(world, "cavestalker_horde_test").size());
            assertTrue(world.run("cavestalker test status").get(0).startsWith("Cave Stalker forest rush monitor: tick=1/600, "));
            // The forest count has an upper bound of 80.
            assertTrue(world.run("cavestalker test forest 100").get(0).contains("Integer must not be more than 80, found 100"));
            // A single tick in, the forest monitor's summary shows samples=0.
            assertTrue(world.run("cavestalker test stop").get(0).startsWith("[Cave Stalker Test] Stopped by command. (samples=0"));
            assertEquals(List.of("No Cave Stalker test rig is running."), world.run("cavestalker test status"));
        }
    }

    /**
     * Filters every stalker in the level by tag and returns an unmodifiable list from toList.
     */
    private static List<CaveStalkerEntity> tagged(StandIn world, String tag) {
        return world.entities(CaveStalkerEntity.class).stream().filter(spider -> spider.m_19880_().contains(tag)).toList();
    }
}
