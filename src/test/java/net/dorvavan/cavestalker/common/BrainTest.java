package net.dorvavan.cavestalker.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.dorvavan.cavestalker.StandIn;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** The server brain, run by the stand-in's ticks against the logged-in player. */
class BrainTest {
    @Test
    void aStalkerWakesStalksChasesAndBitesWithinReach() {
        // Each test builds a fresh world and closes it at the end, so blocks and entities never
        // carry over into the next test.
        try (StandIn world = new StandIn()) {
            // This stone wall at z=-6 stands between the player and the stalker at z=-12.5 and
            // blocks its sight.
            world.run("fill -6 1 -6 6 5 -6 stone");
            // The stalker is placed without the spawn command's aggro, so only the brain decides
            // its state.
            CaveStalkerEntity stalker = CommandsTest.place(world, 0.5, 0.54, -12.5);
            world.tick(1);
            // Unseen behind the wall and not yet committed: dormant.
            assertEquals(StalkerState.DORMANT, stalker.state());

            // In sight but unspotted (the player faces away): it shadows the player from a lane about 10.5 blocks back.
            world.run("fill -6 1 -6 6 5 -6 air");
            world.tick(40);
            assertEquals(StalkerState.STALK, stalker.state());
            assertEquals(StalkerGait.STALK, stalker.gait());
            // The 9.0 bound leaves room for a stalker that has not quite reached its lane of about
            // 10.5 blocks.
            assertTrue(stalker.m_20270_(world.player) > 9.0);

            // The player turns to face it from about 9 blocks: spotted, it commits and chases at a crawl.
            world.run("tp 0.5 1 -2 180 0");
            world.tick(1);
            assertEquals(StalkerState.STALK, stalker.state());
            assertEquals(StalkerGait.CRAWL, stalker.gait());

            // The sound log is cleared so that the check below only sees sounds played during the
            // chase and the bite.
            world.level.playedSounds.clear();
            // The loop is capped at 120 ticks, so a stalker that never bites fails the assert
            // below instead of looping forever.
            for (int i = 0; i < 120 && stalker.state() != StalkerState.BITE; i++) {
                world.tick(1);
            }
            assertEquals(StalkerState.BITE, stalker.state());
            // The bite takes 18 of the player's 20 health, which leaves 2.
            assertEquals(20.0F - 18.0F, world.player.getHealth(), 1.0e-4F);
            assertTrue(world.player.hasEffect(MobEffects.f_19597_));
            assertTrue(world.level.playedSounds.contains(SoundEvents.f_12434_));
            // BITE lasts a single tick and then hands over to REPOSITION.
            world.tick(1);
            assertEquals(StalkerState.REPOSITION, stalker.state());
        }
    }

    @Test
    void hurtByThePlayerItAggroesAndAngersThePackAroundIt() {
        try (StandIn world = new StandIn()) {
            // This wider wall, from x=-12 to 12, also hides the mate at x=6.5.
            world.run("fill -12 1 -6 12 5 -6 stone");
            CaveStalkerEntity hurt = CommandsTest.place(world, 0.5, 0.54, -12.5);
            // The mate is about 7.2 blocks from the hurt stalker, at an offset of (6, -4).
            CaveStalkerEntity mate = CommandsTest.place(world, 6.5, 0.54, -16.5);
            world.tick(1);
            assertEquals(StalkerState.DORMANT, hurt.state());
            assertEquals(StalkerState.DORMANT, mate.state());

            world.level.playedSounds.clear();
            // The hit comes from a player attack source, so the stalker counts the player as its
            // attacker.
            assertTrue(hurt.m_6469_(world.player.m_269291_().playerAttack(world.player), 2.0F));
            assertTrue(world.level.playedSounds.contains(CSContent.HURT.get()));
            // Both switch to THREATENED during the damage call itself, before any tick runs.
            for (CaveStalkerEntity stalker : new CaveStalkerEntity[] {hurt, mate}) {
                assertEquals(StalkerState.THREATENED, stalker.state());
                assertSame(world.player, stalker.m_5448_());
            }
            // Still unseen, both now hunt the player instead of lying dormant.
            world.tick(1);
            assertEquals(StalkerState.STALK, hurt.state());
            assertEquals(StalkerState.STALK, mate.state());
        }
    }

    @Test
    void aCommittedStalkerAlertsAPackMateToItsTarget() {
        try (StandIn world = new StandIn()) {
            ServerPlayer other = new ServerPlayer(world.server, world.level,
                    new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes(StandardCharsets.UTF_8)), "Other"));
            // The other player stands 10 blocks from the mate and about 31 blocks from the first
            // player, so the mate picks the nearer one.
            other.m_7678_(0.5, 1.0, -40.5, 0.0F, 0.0F);
            world.server.m_6846_().placeNewPlayer(other);
            CaveStalkerEntity mate = CommandsTest.place(world, 0.5, 0.54, -30.5);
            world.tick(1);
            assertSame(other, mate.m_5448_());
            // The other player walks off, still within the 80-block aggro range: the mate keeps its target.
            other.m_7678_(0.5, 1.0, -100.5, 0.0F, 0.0F);
            world.tick(1);
            assertSame(other, mate.m_5448_());

            // A stalker within 5.75 blocks of the first player commits and alerts the pack around that player.
            CaveStalkerEntity leader = CommandsTest.place(world, 0.5, 0.54, 4.5);
            world.tick(1);
            assertSame(world.player, leader.m_5448_());
            // The alert moves the mate onto the leader's target, even though its old target is
            // still within range.
            assertSame(world.player, mate.m_5448_());
        }
    }
}
