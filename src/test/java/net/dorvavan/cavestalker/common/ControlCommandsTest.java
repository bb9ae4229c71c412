/*
 * Exercises the operator controls on a stalker spawned by command: freeze and unfreeze, cling to a
 * ceiling, the target, direction and comehere behaviours with stopcontrol ending them, the dust
 * marker and the locomotion report. Tests often freeze the stalker so only the command under test
 * moves it. They then tick the world and check positions against tolerances, because the body
 * settles on procedural legs. The VEC pattern pulls the body and support vectors out of the
 * locomotion report so they can be compared with the entity's live state.
 */
package net.dorvavan.cavestalker.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorvavan.cavestalker.StandIn;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The freeze, cling, source-control, dust and locomotion commands, typed as the operator. */
class ControlCommandsTest {
    /**
     * Captures a label, body or support, then three signed decimals from text such as
     * body=(1.00,-2.50,3.00); groups 2 to 4 hold the coordinates.
     */
    private static final Pattern VEC = Pattern.compile("(body|support)=\\((-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)");

    /**
     * Spawns through the command and returns the first listed stalker, the only one in these
     * tests.
     */
    private static CaveStalkerEntity spawn(StandIn world) {
        assertEquals(List.of("Spawned cave stalker spider."), world.run("cavestalker spawn"));
        return world.entities(CaveStalkerEntity.class).get(0);
    }

    /**
     * Measures horizontal distance only, so settling or climbing does not disturb checks of where
     * the stalker walked.
     */
    private static double horizontal(Vec3 a, double x, double z) {
        return Math.hypot(a.f_82479_ - x, a.f_82481_ - z);
    }

    @Test
    void freezeHoldsTheStalkerAndUnfreezeLetsItCloseIn() {
        try (StandIn world = new StandIn()) {
            // With no stalker yet, freeze replies with the 48-block search message.
            assertEquals(List.of("No cave stalker within 48 blocks."), world.run("cavestalker freeze"));
            CaveStalkerEntity stalker = spawn(world);
            assertEquals(List.of("Frozen nearest cave stalker."), world.run("cavestalker freeze"));
            Vec3 start = stalker.m_20182_();
            world.tick(40);
            assertTrue(stalker.frozen());
            // Less than 0.05 of horizontal drift over 40 ticks counts as held; vertical settling
            // is not measured.
            assertTrue(horizontal(stalker.m_20182_(), start.f_82479_, start.f_82481_) < 0.05, "frozen stalker moved");
            assertEquals(List.of("Unfrozen nearest cave stalker."), world.run("cavestalker unfreeze"));
            world.tick(40);
            assertFalse(stalker.frozen());
            // After unfreezing, 40 ticks must bring it more than a block nearer the player than
            // its starting point was.
            assertTrue(stalker.m_20270_(world.player) < start.m_82554_(world.player.m_20182_()) - 1.0, "unfrozen stalker did not close in");
        }
    }

    @Test
    void clingSticksToACeilingAndReportsNoneWithNothingInReach() {
        try (StandIn world = new StandIn()) {
            CaveStalkerEntity stalker = spawn(world);
            // Lifted 20 blocks over the flat world, no floor, wall or ceiling is within the search.
            world.run("cavestalker fall 20");
            assertEquals(List.of("No wall/ceiling crawl surface within reach."), world.run("cavestalker cling"));
            // fall -20 brings it back down, and twenty ticks let it settle before the ceiling is
            // placed.
            world.run("cavestalker fall -20");
            world.tick(20);
            // A stone ceiling at y=4 over the grass floor (top y=1) leaves a 3-block-high room.
            world.run("fill -6 4 -6 6 4 6 stone");
            assertEquals(List.of("Stuck nearest cave stalker to the nearest wall/ceiling (cling test)."), world.run("cavestalker cling"));
            // Clinging puts the body 0.56 below the ceiling's underside at y=4, so exactly 3.44.
            assertEquals(4.0 - 0.56, stalker.m_20186_(), 1.0E-6);
            // Applying the procedural orientation to the unit up vector shows where the body's up
            // now points.
            Vector3f up = stalker.proceduralOrientation().transform(new Vector3f(0, 1, 0));
            assertEquals(-1.0, up.y, 1.0E-3, "body up should point down from the ceiling");
            world.tick(40);
            // Forty ticks later it must still be above y=3, with its support centre on the ceiling
            // plane at 4 rather than on the floor at 1.
            assertTrue(stalker.m_20186_() > 3.0, "fell off the ceiling: " + stalker.m_20182_());
            assertEquals(4.0, stalker.locomotionController().balance().supportCenter().f_82480_, 0.05);
        }
    }

    @Test
    void targetWalksToThePointAndStopsAtTheDistance() {
        try (StandIn world = new StandIn()) {
            CaveStalkerEntity stalker = spawn(world);
            world.tick(5);
            // Without a distance argument, the stop distance is the body height at that moment,
            // formatted to two decimals under Locale.ROOT to match the reply.
            String height = String.format(java.util.Locale.ROOT, "%.2f", stalker.currentProceduralBodyHeight());
            assertEquals(List.of("Nearest cave stalker using source TargetBehaviour toward (8.00,1.00,5.50) at distance " + height + "."),
                    world.run("cavestalker target 8 1 5.5"));
            // A fourth argument sets the stop distance, here 1, and the new target replaces the
            // first.
            assertEquals(List.of("Nearest cave stalker using source TargetBehaviour toward (-7.00,1.00,5.50) at distance 1.00."),
                    world.run("cavestalker target -7 1 5.5 1"));
            assertTrue(stalker.sourceControlActive());
            world.tick(200);
            double left = horizontal(stalker.m_20182_(), -7.0, 5.5);
            // After 200 ticks it must stand between 0.7 and 1.6 blocks from the point: near the
            // stop distance of 1, not on the point itself.
            assertTrue(left > 0.7 && left < 1.6, "stopped " + left + " from the target");
        }
    }

    @Test
    void directionWalksThatWayFromWhereTheStalkerStands() {
        try (StandIn world = new StandIn()) {
            // A zero vector sent before any stalker exists gets the generic invalid-option reply.
            assertEquals(List.of("Unknown cave stalker option or invalid option value."), world.run("cavestalker direction 0 0 0"));
            // The player moves to (20, 1, 20) first, so the stalker spawns away from the origin.
            world.run("tp 20 1 20");
            CaveStalkerEntity stalker = spawn(world);
            world.run("cavestalker freeze");
            world.tick(5);
            // The player faces +z; direction look takes that horizontal look.
            List<String> look = world.run("cavestalker direction look");
            assertTrue(look.size() == 1 && look.get(0).matches("Nearest cave stalker using source DirectionBehaviour \\(0\\.00,-?0\\.00,1\\.00\\)\\."), look.toString());
            Vec3 start = stalker.m_20182_();
            // The desired target lies eight blocks from the stalker's position along the
            // direction, +z for look.
            assertEquals(start.m_82520_(0.0, 0.0, 8.0), stalker.locomotionController().puppet().desiredTarget());
            // The vector is normalised, so 2 0 0 is reported as (1.00,0.00,0.00) and gives a
            // target 8 blocks along +x.
            assertEquals(List.of("Nearest cave stalker using source DirectionBehaviour (1.00,0.00,0.00)."), world.run("cavestalker direction 2 0 0"));
            assertEquals(start.m_82520_(8.0, 0.0, 0.0), stalker.locomotionController().puppet().desiredTarget());
            world.tick(100);
            Vec3 end = stalker.m_20182_();
            assertTrue(end.f_82479_ - start.f_82479_ > 4.0, "did not walk toward +x: " + start + " -> " + end);
            // After 100 ticks it must have moved more than 4 blocks along +x while staying within
            // a block of its starting z.
            assertEquals(start.f_82481_, end.f_82481_, 1.0);
        }
    }

    @Test
    void comeHereGoesToWherePlayerStoodNotWhereItIsNow() {
        try (StandIn world = new StandIn()) {
            CaveStalkerEntity stalker = spawn(world);
            world.run("cavestalker freeze");
            // The player stands at (10, 1, 0) when comehere runs, and that spot becomes the goal.
            world.run("tp 10 1 0");
            assertEquals(List.of("Nearest cave stalker using source Come Here at distance 1.00."), world.run("cavestalker comehere 1"));
            // comehere also clears the freeze set above.
            assertFalse(stalker.frozen());
            // Moving the player to x -10 afterwards shows that the goal does not follow the
            // player.
            world.run("tp -10 1 0");
            world.tick(200);
            double left = horizontal(stalker.m_20182_(), 10.0, 0.0);
            assertTrue(left < 1.6, "stopped " + left + " from where the player stood: " + stalker.m_20182_());
        }
    }

    @Test
    void stopControlHandsTheStalkerBackToItsBrain() {
        try (StandIn world = new StandIn()) {
            CaveStalkerEntity stalker = spawn(world);
            world.run("cavestalker direction 1 0 0");
            world.tick(10);
            // While source control runs, the stalker holds no target.
            assertEquals(null, stalker.m_5448_());
            assertEquals(List.of("Nearest cave stalker source control cleared."), world.run("cavestalker stopcontrol"));
            assertFalse(stalker.sourceControlActive());
            world.tick(5);
            // Within five ticks of stopcontrol the brain takes the player as its target again.
            assertEquals(world.player, stalker.m_5448_());
        }
    }

    @Test
    void dustMarksTheSupportUnderTheBody() {
        try (StandIn world = new StandIn()) {
            CaveStalkerEntity stalker = spawn(world);
            world.run("cavestalker freeze");
            world.tick(20);
            assertEquals(List.of("Marked cave stalker Phase 1 contacts."), world.run("cavestalker dust"));
            // The support marker dust draws is the balance's support centre: on the floor, under the body.
            Vec3 support = stalker.locomotionController().balance().supportCenter();
            // A support y within 0.05 of 1 is the top of the grass floor, and it must lie within
            // half a block of the body horizontally.
            assertEquals(1.0, support.f_82480_, 0.05);
            assertTrue(horizontal(support, stalker.m_20185_(), stalker.m_20189_()) < 0.5, "support " + support + " body " + stalker.m_20182_());
        }
    }

    @Test
    void locomotionReportsFallAndRecoveryWithLiveSupport() {
        try (StandIn world = new StandIn()) {
            // Starting the client gives the stalker a client-side mirror, which is checked at the
            // end.
            world.client();
            CaveStalkerEntity stalker = spawn(world);
            world.run("cavestalker freeze");
            world.tick(20);
            List<String> lines = world.run("cavestalker locomotion");
            assertEquals(2, lines.size());
            // The first line opens with the balance state and the count of validly planted feet,
            // all 8 for a frozen standing body; the second lists the legs.
            assertTrue(lines.get(0).startsWith("state=grounded, validPlanted=8,"), lines.get(0));
            assertTrue(lines.get(1).startsWith("legs="), lines.get(1));
            Matcher m = VEC.matcher(lines.get(0));
            assertTrue(m.find() && m.group(1).equals("body"));
            assertEquals(stalker.m_20185_(), Double.parseDouble(m.group(2)), 0.01);
            assertEquals(stalker.m_20186_(), Double.parseDouble(m.group(3)), 0.01);
            assertTrue(m.find() && m.group(1).equals("support"));
            // Group 3 of the support match is its y, which must be the floor at 1.
            assertEquals(1.0, Double.parseDouble(m.group(3)), 0.01);

            // fall 6 lifts the body, and the report is then read once per tick for 60 ticks.
            world.run("cavestalker fall 6");
            List<String> states = new ArrayList<>();
            boolean tilted = false;
            for (int i = 0; i < 60; i++) {
                world.tick(1);
                String state = world.run("cavestalker locomotion").get(0).split(",")[0];
                // Only changes of state are appended, so the list holds the sequence of distinct
                // states without repeats.
                if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                    states.add(state);
                }
                // tilted becomes true if any falling tick shows an extra pitch above 1 at partial
                // tick 1.0.
                tilted |= state.equals("state=falling") && stalker.locomotionController().extraPitch(1.0F) > 1.0F;
            }
            // Under three airborne ticks it counts as a stumble, then a fall; grip passes through recovering.
            assertEquals(List.of("state=lost_balance", "state=falling", "state=recovering", "state=grounded"), states);
            assertTrue(tilted, "no fall pitch");
            // The client's mirror ticks its own balance too.
            CaveStalkerEntity mirror = (CaveStalkerEntity) world.client().minecraft.f_91073_.getEntities().stream()
                    .filter(e -> e instanceof CaveStalkerEntity).findFirst().orElseThrow();
            // The mirror's support centre must also be back on the floor at y=1 after the fall.
            assertEquals(1.0, mirror.locomotionController().balance().supportCenter().f_82480_, 0.05);
        }
    }
}
