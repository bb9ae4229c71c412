/*
 * Checks that a spawned stalker stands and climbs on procedural legs, and that the preset command
 * rebuilds its body on the server and on the client mirror alike. The tests steer the stalker with
 * the target command, then read grounded feet, leg count and leg segment lengths from the
 * locomotion and leg controllers. mirror finds the client copy, and assertSegments measures the
 * joints of leg 0, so one set of expected lengths applies to both sides.
 */
package net.dorvavan.cavestalker.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.dorvavan.cavestalker.StandIn;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderPreset;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Procedural locomotion and the preset command, through the commands and the ticks. */
class LocomotionTest {
    static CaveStalkerEntity spawn(StandIn world) {
        assertEquals(List.of("Spawned cave stalker spider."), world.run("cavestalker spawn"));
        return world.entities(CaveStalkerEntity.class).get(0);
    }

    static CaveStalkerEntity mirror(StandIn world) {
        // Searches the client level in a box 2000 blocks wide from y -100 to 400 and takes the
        // first stalker; get(0) throws if none is there.
        return world.client().minecraft.f_91073_.m_45976_(CaveStalkerEntity.class,
                new net.minecraft.world.phys.AABB(-1000, -100, -1000, 1000, 400, 1000)).get(0);
    }

    @Test
    void standsOnItsLegsAndClimbsAWallToATargetOnTop() {
        try (StandIn world = new StandIn()) {
            // Spawned 5 blocks ahead of the player at (0.5, 1, 0.5); held there by a target on its own spot.
            CaveStalkerEntity stalker = spawn(world);
            // A target on the stalker's own spot holds it in place while it stands up.
            world.run("cavestalker target 0.5 1 5.5");
            world.tick(30);
            SpiderLocomotionController locomotion = stalker.locomotionController();
            // After 30 ticks at least 7 of the 8 feet must be grounded, and the body must sit its
            // procedural height above the floor at y=1.
            assertTrue(locomotion.proceduralGroundedFeet(stalker) >= 7, "feet grounded: " + locomotion.proceduralGroundedFeet(stalker));
            assertEquals(1.0 + stalker.currentProceduralBodyHeight(), stalker.m_20186_(), 0.05, "body off the floor");
            Vec3 rest = stalker.m_20182_();
            world.tick(20);
            // Twenty more ticks must move it less than 0.02 blocks.
            assertTrue(rest.m_82554_(stalker.m_20182_()) < 0.02, "standing body drifted to " + stalker.m_20182_());

            // A free-standing wall 5 wide and 4 high behind it; the target on its top.
            world.run("fill -2 1 9 2 4 9 stone");
            world.run("cavestalker target 0.5 5 9.5");
            double top = 0.0;
            // Ticks until it is within 0.46 blocks of the target horizontally or 200 ticks pass,
            // while top records the greatest height seen.
            for (int t = 0; t < 200 && Math.hypot(stalker.m_20185_() - 0.5, stalker.m_20189_() - 9.5) > 0.46; t++) {
                world.tick(1);
                top = Math.max(top, stalker.m_20186_());
            }
            assertTrue(Math.hypot(stalker.m_20185_() - 0.5, stalker.m_20189_() - 9.5) <= 0.46, "did not reach the top: " + stalker.m_20182_());
            // The wall's top block spans y 4 to 5, so a body above 5 is standing on top of it.
            assertTrue(stalker.m_20186_() > 5.0, "not on top of the wall: " + stalker.m_20182_());
        }
    }

    @Test
    void presetRebuildsTheBodyOnServerAndClient() {
        try (StandIn world = new StandIn()) {
            CaveStalkerEntity stalker = spawn(world);
            world.client();
            world.tick(10);
            CaveStalkerEntity client = mirror(world);
            // The default octobot: 8 legs of 4 segments; the first leg's segments are 1.1 x (0.5, 0.8, 1, 1).
            assertEquals(8, stalker.locomotionController().proceduralLegCount(stalker));
            // The expected lengths are 1.1 times 0.5, 0.8, 1 and 1, which gives 0.55, 0.88, 1.1
            // and 1.1.
            assertSegments(stalker, 0.55, 0.88, 1.1, 1.1);
            assertSegments(client, 0.55, 0.88, 1.1, 1.1);

            // The misspelt name is rejected and the preset stays OCTOBOT.
            assertEquals(List.of("Unknown procedural spider preset."), world.run("cavestalker preset spidr"));
            assertEquals(ProceduralSpiderPreset.OCTOBOT, stalker.proceduralPreset());

            // hexapod alone reports 3 and 1.00; after 20 ticks both sides must have 6 legs, with
            // at least 5 feet standing.
            assertEquals(List.of("Nearest cave stalker preset: hexapod 3 1.00."), world.run("cavestalker preset hexapod"));
            world.tick(20);
            assertEquals(6, stalker.locomotionController().proceduralLegCount(stalker));
            assertEquals(6, client.legController().activeLegCount());
            assertTrue(stalker.locomotionController().proceduralGroundedFeet(stalker) >= 5, "hexapod not standing");

            assertEquals(List.of("Nearest cave stalker preset: octobot 4 1.50."), world.run("cavestalker preset octobot 4 1.5"));
            world.tick(5);
            // Scale 1.5 multiplies every segment: 0.55 x 1.5 = 0.825, 0.88 x 1.5 = 1.32 and 1.1 x
            // 1.5 = 1.65.
            assertSegments(stalker, 0.825, 1.32, 1.65, 1.65);
            assertSegments(client, 0.825, 1.32, 1.65, 1.65);
        }
    }

    /** Joint to joint lengths of leg 0 as the rig hands them to the model. */
    private static void assertSegments(CaveStalkerEntity stalker, double... lengths) {
        LegPose pose = stalker.legController().poses()[0];
        // The five joints from hip to foot bound four segments, and segment i is the distance from
        // joint i to joint i+1.
        Vec3[] joints = {pose.hip, pose.upper, pose.knee, pose.ankle, pose.foot};
        for (int i = 0; i < lengths.length; i++) {
            // The failure message tags the client case so a mismatch can be traced to the side
            // that failed.
            assertEquals(lengths[i], joints[i].m_82554_(joints[i + 1]), 1.0E-3, "segment " + i + (stalker.m_9236_().f_46443_ ? " (client)" : ""));
        }
    }
}
