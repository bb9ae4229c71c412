package net.dorvavan.cavestalker.common.procedural;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.dorvavan.cavestalker.StandIn;
import net.dorvavan.cavestalker.common.CSContent;
import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.dorvavan.cavestalker.common.LegPose;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The runtime's rules the locomotion jobs rest on, in the stand-in's flat world (grass top at y=1). */
class ProceduralSpiderRuntimeTest {
    /** A runtime of its own around a stalker that is not in the level, so only the test ticks it. */
    private static ProceduralSpiderRuntime standing(StandIn world, double x, double y, double z) {
        CaveStalkerEntity body = (CaveStalkerEntity) CSContent.CAVE_STALKER.get().m_20615_(world.level);
        body.m_7678_(x, y, z, 0.0F, 0.0F);
        // This preset gives eight legs, paired as indices 2k and 2k+1 in the checks below.
        ProceduralSpiderRuntime runtime = new ProceduralSpiderRuntime(body, ProceduralSpiderPreset.OCTOBOT.create(4, 1.0));
        // Twenty ticks let every foot plant before a test starts reading it.
        for (int t = 0; t < 20; t++) runtime.tick();
        return runtime;
    }

    private static int moving(ProceduralSpiderRuntime runtime) {
        int count = 0;
        for (ProceduralSpiderLeg leg : runtime.body.legs) if (leg.isMoving) count++;
        return count;
    }

    @Test
    void feetStepOnlyOutsideTheirTriggerZoneAndNeverAllTogether() {
        try (StandIn world = new StandIn()) {
            // 1.46 is the settled height: the ground top at 1 plus the gait's body height, as the
            // later landing checks expect.
            ProceduralSpiderRuntime runtime = standing(world, 0.5, 1.46, 0.5);
            assertEquals(8, runtime.groundedLegCount());
            assertEquals(1.46, runtime.position.y, 0.01);
            // A body shifted less than the resting zone (0.35 sideways) keeps every foot where it is.
            PVec foot = runtime.body.legs.get(0).endEffector.copy();
            // 0.7 - 0.5 = 0.2 sideways, inside the 0.35 zone.
            runtime.entity.m_6034_(0.7, 1.46, 0.5);
            // The runtime sees the moved entity only after this sync, which keeps the velocity as
            // it was.
            runtime.syncFromEntityPreservingVelocity();
            runtime.tick();
            assertEquals(0, moving(runtime));
            assertEquals(0.0, foot.distance(runtime.body.legs.get(0).endEffector), 1.0E-9);
            // Shifted past it, the feet step, at most two at once (a quarter of eight) and never both of a pair.
            runtime.entity.m_6034_(1.2, 1.46, 0.5);
            runtime.syncFromEntityPreservingVelocity();
            int most = 0;
            for (int t = 0; t < 40; t++) {
                runtime.tick();
                most = Math.max(most, moving(runtime));
                for (int i = 0; i < 8; i += 2) {
                    assertFalse(runtime.body.legs.get(i).isMoving && runtime.body.legs.get(i + 1).isMoving, "pair " + i / 2 + " swung together");
                }
                // Stepping never drops the supporting feet below what grip requires, on any tick.
                assertTrue(runtime.supportingLegCount() >= runtime.requiredGripFeet(), "support lost at tick " + t);
            }
            assertTrue(most > 0 && most <= 2, "legs swinging at once: " + most);
            assertEquals(8, runtime.groundedLegCount());
            assertTrue(runtime.body.legs.get(0).endEffector.x > foot.x + 0.5, "foot 0 did not re-plant with the body");

            // Walking: every foot steps forward and lands again; the gallop lets one more swing.
            runtime.setMoveIntent(new PVec(1.2, 1.0, 8.5), true);
            // Set after the move intent, the gallop raises the swing limit from two legs to three.
            runtime.gallop = true;
            most = 0;
            for (int t = 0; t < 60; t++) {
                runtime.tick();
                most = Math.max(most, moving(runtime));
            }
            assertTrue(runtime.position.z > 5.0, "gallop did not carry the body: " + runtime.position);
            assertEquals(3, most);
        }
    }

    @Test
    void withoutGripTheBodyFallsLandsAtBodyHeightAndReplants() {
        try (StandIn world = new StandIn()) {
            // A stone platform whose top is at y=5; the body stands on it.
            world.run("fill -4 4 -4 4 4 4 stone");
            ProceduralSpiderRuntime runtime = standing(world, 0.5, 5.46, 0.5);
            assertTrue(runtime.hasPhysicalGrip());
            assertEquals(8, runtime.supportingLegCount());
            assertEquals(0, runtime.airborneTicks());
            // The platform goes: the feet let go and the body falls under gravity.
            world.run("fill -4 4 -4 4 4 4 air");
            runtime.tick();
            assertEquals(0, runtime.groundedLegCount());
            assertFalse(runtime.hasPhysicalGrip());
            double before = runtime.position.y;
            runtime.tick();
            runtime.tick();
            // From rest, each tick adds -0.08 and then keeps 0.98 of the speed: v1 = -0.0784, v2 =
            // -0.155232, and the body drops by their sum, 0.233632. Any other order of gravity,
            // drag and move fails these 1e-9 checks.
            assertEquals(-0.08 * 0.98 * (1 + 0.98), runtime.velocity.y, 1.0E-9);
            assertEquals(before - 0.08 * 0.98 * (2 + 0.98), runtime.position.y, 1.0E-9);
            // The legs catch the body once the ground is in their reach.
            int airborne = 0;
            int lowSupport = 0;
            // Stops once the body is below 1.6 or after 60 ticks, whichever comes first.
            for (int ticks = 3; runtime.position.y > 1.6 && ticks < 60; ticks++) {
                runtime.tick();
                airborne = Math.max(airborne, runtime.airborneTicks());
                lowSupport = Math.max(lowSupport, runtime.lowSupportTicks());
            }
            assertTrue(airborne > 5 && lowSupport > 5, "airborne " + airborne);
            for (int t = 0; t < 20; t++) runtime.tick();
            // Landed on the grass, the body rests at 1 plus its body height and both counters
            // reset.
            assertEquals(1.0 + runtime.lerpedGait.bodyHeight, runtime.position.y, 0.02);
            assertEquals(8, runtime.groundedLegCount());
            assertEquals(0, runtime.airborneTicks());
            assertEquals(0, runtime.lowSupportTicks());
            // The runtime writes its final height back to the entity.
            assertEquals(runtime.position.y, runtime.entity.m_20186_(), 1.0E-9);
        }
    }

    @Test
    void offATwoBlockLedgeTheFeetStepDownAndTheBodyFollowsThemButNoLegReachesSixBlocksDown() {
        try (StandIn world = new StandIn()) {
            // A raised floor with its top at y=3 and its edge at z=1; the target lies on the ground beyond.
            world.run("fill -6 1 -12 6 2 0 stone");
            // 3.46 is the raised top at 3 plus the body height.
            ProceduralSpiderRuntime runtime = standing(world, 0.5, 3.46, -4.5);
            runtime.setMoveIntent(new PVec(0.5, 1.0, 9.5), true);
            boolean frontFootDownFromAbove = false;
            for (int t = 0; t < 200; t++) {
                runtime.tick();
                assertTrue(runtime.hasPhysicalGrip(), "grip lost at tick " + t);
                ProceduralSpiderLeg front = runtime.body.legs.get(0);
                // A front foot on the lower floor (top at 1) while the body is still before the
                // edge at z=1.
                frontFootDownFromAbove |= runtime.position.z < 1.0 && front.isGrounded() && front.endEffector.y < 1.01;
                // The body comes down the step with its feet, neither hanging out past the edge nor high over them.
                if (runtime.position.y > 2.0) assertTrue(runtime.position.z < 2.0, "hanging past the edge at " + runtime.position);
                double feet = 0.0;
                int count = 0;
                for (ProceduralSpiderLeg leg : runtime.body.legs) {
                    if (!runtime.legSupportsCurrentSurface(leg)) continue;
                    feet += leg.endEffector.y;
                    count++;
                }
                // With no supporting leg, count is 0, the mean is NaN and this check fails.
                assertTrue(runtime.position.y - feet / count < runtime.lerpedGait.bodyHeight + 1.0, "body high over its feet at tick " + t);
            }
            assertTrue(frontFootDownFromAbove, "no front foot planted on the lower floor from above it");
            assertEquals(1.0 + runtime.lerpedGait.bodyHeight, runtime.position.y, 0.02);
            assertTrue(runtime.position.z > 7.0, "did not walk on: " + runtime.position);

            // Six blocks down: no leg reaches the ground, so the body falls off the edge and lands.
            world.run("fill -6 1 -12 6 6 0 stone");
            runtime = standing(world, 0.5, 7.46, -4.5);
            runtime.setMoveIntent(new PVec(0.5, 1.0, 9.5), true);
            int airborne = 0;
            for (int t = 0; t < 300; t++) {
                runtime.tick();
                airborne = Math.max(airborne, runtime.airborneTicks());
            }
            assertTrue(airborne > 5, "airborne " + airborne);
            assertEquals(1.0 + runtime.lerpedGait.bodyHeight, runtime.position.y, 0.02);
            assertEquals(8, runtime.groundedLegCount());
        }
    }

    @Test
    void clientReplaysTheServersFeetAndStepsItsOwnBeforeTheFirstSnapshot() {
        try (StandIn world = new StandIn()) {
            // A client-only stalker gets no snapshot: its legs step locally around a body that stays put.
            CaveStalkerEntity local = (CaveStalkerEntity) CSContent.CAVE_STALKER.get().m_20615_(world.client().minecraft.f_91073_);
            local.m_7678_(-6.5, 1.46, 0.5, 0.0F, 0.0F);
            world.client().minecraft.f_91073_.m_7967_(local);
            world.run("cavestalker spawn");
            CaveStalkerEntity server = world.entities(CaveStalkerEntity.class).get(0);
            world.run("cavestalker target 6.5 1 5.5");
            world.tick(2);
            // This box holds the mirror of the server spawn and leaves out the local one at x =
            // -6.5.
            CaveStalkerEntity mirror = world.client().minecraft.f_91073_.m_45976_(CaveStalkerEntity.class, new AABB(-3, -10, -3, 20, 20, 20)).get(0);
            for (int t = 0; t < 60; t++) {
                world.tick(1);
                LegPose[] expected = server.legController().poses();
                LegPose[] replayed = mirror.legController().poses();
                for (int i = 0; i < 8; i++) {
                    assertEquals(expected[i].planted, replayed[i].planted, "leg " + i + " tick " + t);
                    // Client feet match the server's within 0.001 on every tick from the third on.
                    assertTrue(expected[i].foot.m_82554_(replayed[i].foot) < 1.0E-3, "leg " + i + " foot off at tick " + t);
                }
            }
            assertTrue(server.m_20185_() > 3.0, "server stalker did not walk");
            // The client-only body never moves from where it was placed, yet all eight feet plant.
            assertEquals(-6.5, local.m_20185_(), 1.0E-9);
            assertEquals(1.46, local.m_20186_(), 1.0E-9);
            assertEquals(8, local.legController().validPlantedFeet());
        }
    }
}
