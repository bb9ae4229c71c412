/*
 * Drives a StandIn server with its client through spawn, scale, target and debug-scene runs, and
 * checks what the client side produces. Each test opens its own StandIn in try-with-resources and
 * calls client() before ticking, so the client level mirrors the server's. After that it
 * alternates world.run commands with world.tick. The helpers measure a stalker on the client:
 * clientStalker finds it, renderedHalfWidth draws it once into a fresh buffer and widestFoot reads
 * its leg poses. This lets the rendering test compare drawn width against foot spread, while
 * screenshots counts the PNG files the debug scene leaves in the game directory.
 */
package net.dorvavan.cavestalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.dorvavan.cavestalker.common.LegPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The client's jobs through the client start: rendering, foot replay, and the debug scene with its captures. */
class ClientJobsTest {
    /**
     * Takes the first stalker the client level returns inside a box from -100 to 100 on each axis;
     * get(0) throws on an empty list, so callers must tick after client() first.
     */
    private static CaveStalkerEntity clientStalker(StandIn world) {
        return world.client().minecraft.f_91073_.m_45976_(CaveStalkerEntity.class, new AABB(-100, -100, -100, 100, 100, 100)).get(0);
    }

    /** Half the width of the drawn model along x, in blocks. */
    private static float renderedHalfWidth(StandIn world, CaveStalkerEntity stalker) {
        // A new buffer per call keeps the bounds to this one draw; the second assert ties its
        // vertex count to the client's lastRenderedVertices counter.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        assertTrue(world.client().minecraft.m_91290_().render(stalker, 0, 0, 0, 1.0F, new PoseStack(), buffers, 0xF000F0));
        assertEquals(world.client().lastRenderedVertices, buffers.vertexCount());
        float[] bounds = buffers.bounds();
        // Uses the farther of the two x extents so an off-centre model reports its larger side;
        // bounds of -2.1 and 1.9 give 2.1.
        return Math.max(-bounds[0], bounds[3]);
    }

    private static double widestFoot(CaveStalkerEntity stalker) {
        // Starts at 0.0, so a rig with no leg poses gives 0.
        double widest = 0.0;
        for (LegPose pose : stalker.legController().poses()) {
            widest = Math.max(widest, Math.abs(pose.foot.f_82479_));
        }
        return widest;
    }

    @Test
    void rendererDrawsTheRigPosesScaledByTheVisualScale() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            world.client();
            world.tick(5);
            CaveStalkerEntity stalker = clientStalker(world);
            assertTrue(world.client().lastRenderedVertices > 0);
            float small = renderedHalfWidth(world, stalker);
            double feet = widestFoot(stalker);
            // The drawn model must reach past the farthest foot, but by less than half a block.
            assertTrue(small > feet && small < feet + 0.5, small + " for feet at " + feet);

            world.run("cavestalker scale 1.8");
            world.tick(5);
            assertEquals(1.8F, stalker.visualScale(), 1e-6F);
            float large = renderedHalfWidth(world, stalker);
            // Scaling is checked as a ratio to the first measurement within 0.1, so a small half
            // width of 2.0 must become between 3.4 and 3.8.
            assertEquals(1.8, large / small, 0.1);
            // The upper bound re-reads the feet, which may have moved during the five ticks; the
            // lower bound keeps the earlier spread.
            assertTrue(large > feet * 1.8 && large < (widestFoot(stalker) + 0.5) * 1.8, large + " for feet at " + widestFoot(stalker));
        }
    }

    @Test
    void clientRigFeetFollowTheServersPublishedSnapshot() {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            world.client();
            world.tick(5);
            CaveStalkerEntity server = world.entities(CaveStalkerEntity.class).get(0);
            CaveStalkerEntity client = clientStalker(world);
            // A target at 0 1 20 gets the stalker walking, so feet should step during the 40
            // ticks.
            world.run("cavestalker target 0 1 20");
            int steps = 0;
            LegPose[] before = server.legController().poses().clone();
            for (int tick = 0; tick < 40; tick++) {
                world.tick(1);
                // A positive sequence on every tick shows the client has received at least one
                // published snapshot.
                assertTrue(client.proceduralFootSnapshotSequence() > 0);
                LegPose[] expected = server.legController().poses();
                LegPose[] actual = client.legController().poses();
                for (int leg = 0; leg < expected.length; leg++) {
                    // Each client foot must lie within 1e-4 of the server's on the same tick and
                    // share its planted flag, so the replay shows no lag of even one tick.
                    assertTrue(expected[leg].foot.m_82554_(actual[leg].foot) < 1e-4, "leg " + leg + " at tick " + tick);
                    assertEquals(expected[leg].planted, actual[leg].planted);
                    // A foot counts as a step when it is more than 0.3 from where the server had
                    // it on the previous tick.
                    if (expected[leg].foot.m_82554_(before[leg].foot) > 0.3) {
                        steps++;
                    }
                }
                before = expected.clone();
            }
            assertTrue(steps > 0, "no foot moved");
        }
    }

    @Test
    void debugSceneBuildsTheArenaLoopsTheStalkerAndCapturesScreenshots() throws IOException {
        // The debug scene is switched on by this marker in the config folder, created before the
        // server starts; deleting it later stops the captures.
        Path dir = StandIn.newGameDir();
        Path marker = dir.resolve("config").resolve("cavestalker_debug_scene.txt");
        Files.createDirectories(marker.getParent());
        Files.createFile(marker);
        try (StandIn world = new StandIn(dir)) {
            world.client();
            // No stalker near yet: the captures at ticks 25 and 50 take no screenshot.
            world.tick(59);
            assertTrue(world.entities(CaveStalkerEntity.class).isEmpty());
            assertEquals(0, screenshots(dir));

            world.tick(1);
            List<CaveStalkerEntity> stalkers = world.entities(CaveStalkerEntity.class);
            assertEquals(1, stalkers.size());
            CaveStalkerEntity stalker = stalkers.get(0);
            assertInstanceOf(ArmorStand.class, stalker.m_5448_());
            assertTrue(world.player.m_5833_());
            // The arena 14 blocks above the player's start: a floor with a step down on the target's side.
            assertEquals(Blocks.f_50069_, world.level.m_8055_(new BlockPos(-5, 14, 0)).getBlock());
            assertEquals(Blocks.f_50069_, world.level.m_8055_(new BlockPos(5, 12, 0)).getBlock());
            assertTrue(world.level.m_8055_(new BlockPos(5, 14, 0)).m_60795_());

            boolean sentBack = false;
            double lastX = stalker.m_20185_();
            // Watches up to 220 ticks for an x drop of more than 5 blocks in one tick, which marks
            // the scene resetting the stalker; x going from 4.8 to -4.5 counts.
            for (int tick = 0; tick < 220 && !sentBack; tick++) {
                world.tick(1);
                sentBack = stalker.m_20185_() < lastX - 5.0;
                lastX = stalker.m_20185_();
            }
            assertTrue(sentBack, "the stalker was never sent back to its start");
            long shots = screenshots(dir);
            assertTrue(shots > 0);

            // Without the marker the captures stop.
            Files.delete(marker);
            world.tick(60);
            assertEquals(shots, screenshots(dir));
        }
    }

    private static long screenshots(Path dir) throws IOException {
        Path folder = dir.resolve("screenshots");
        // Returns 0 when the folder was never created; otherwise only .png files directly in it
        // are counted.
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.toString().endsWith(".png")).count();
        }
    }
}
