/*
 * Runs in-game automated tests of Cave Stalker spider movement. It builds block courses around an
 * origin, spawns tagged spiders aimed at a live player or a fake-player target, samples their
 * locomotion controller every server tick and announces a verdict. The command entry points and
 * the autostart hooks create one of three runners held in static fields: Run for a player,
 * HeadlessRun for a pinned fake target, and HordeRun for crowds. onServerTick advances each
 * non-null runner and clears its field once tick() returns true. Phase runners walk PHASES in
 * order, collecting a fresh PhaseStats per phase and judging it with phaseStable and
 * phaseRoutePassed, while HordeRun feeds a single HordeStats for a fixed window.
 */
package net.dorvavan.cavestalker.common;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dorvavan.cavestalker.CaveStalkerMod;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class CaveStalkerTestRig {

    /**
     * Fixed profile handed to FakePlayerFactory in spawnTarget, so every headless phase requests
     * the same fake identity instead of a new one per phase.
     */
    private static final GameProfile HEADLESS_TARGET_PROFILE = new GameProfile(
            java.util.UUID.fromString("7d70b7ca-2852-4b8e-9473-3a242145d901"),
            "CaveStalkerTestTarget");

    /**
     * Argument order follows the Phase record: target offset (x, y, z), spider offset (x, y, z),
     * duration in ticks, reach distance, whether surface contact is required, then the
     * zero-grounded, sticky-weak and blocked tick limits. For Flat Reach the spider starts at x -8
     * and the target at x 8, 16 blocks apart, and it must come within 4.0 blocks in 160 ticks. The
     * flat commands and the flat autostart run only the first entry, so Flat Reach has to stay at
     * index 0. The offsets line up with the sections placed by buildCourse.
     */
    private static final Phase[] PHASES = {
            new Phase("Flat Reach", PhaseRoute.FLAT, 8, 1, 0, -8, 1, 0, 160, 4.0, false, 8, 12, 6),
            new Phase("Steps And Obstacles", PhaseRoute.OBSTACLES, 26, 3, 0, 12, 1, 0, 260, 5.0, false, 18, 18, 8),
            new Phase("Wall Climb", PhaseRoute.WALL, 39, 13, 0, 29, 1, 0, 420, 6.0, true, 28, 8, 10),
            new Phase("Overhang And Ceiling", PhaseRoute.CEILING, 76, 6, 0, 44, 1, 0, 700, 7.0, true, 48, 10, 72),
            new Phase("Clutter Navigation", PhaseRoute.CLUTTER, 24, 3, 9, 0, 1, 9, 320, 5.0, false, 24, 18, 8),
            new Phase("Fall Recovery", PhaseRoute.FALL, 8, 1, -8, 0, 13, -8, 220, 16.0, false, 35, 18, 8),
            new Phase("Climb To Trunk Target", PhaseRoute.CLIMB_TO_TARGET, -16, 6, -12, -16, 1, -6, 420, 3.0, true, 30, 10, 12)
    };

    /**
     * Player-driven phase run, or null. Each of the three runner fields is cleared by onServerTick
     * once its tick() reports completion, and by onServerStopped.
     */
    private static Run active;
    private static HeadlessRun activeHeadless;
    private static HordeRun activeHorde;
    /**
     * Player chosen at login for a delayed autostart. tickAutostart clears it on its first
     * attempt, whether or not the run actually starts.
     */
    private static UUID pendingAutostartPlayer;
    /**
     * Countdown for the player autostart, set to 60 on login and decremented once per server tick.
     */
    private static int pendingAutostartTicks;
    /**
     * -1 means the headless autostart is not yet armed. tickHeadlessAutostart sets it to 100 on
     * the first enabled tick and counts it down after that.
     */
    private static int pendingHeadlessAutostartTicks = -1;
    /**
     * These two flags limit each kind of autostart to one run per server lifetime. Only
     * onServerStopped resets them.
     */
    private static boolean autostartedThisServer;
    private static boolean headlessAutostartedThisServer;

    private CaveStalkerTestRig() {
    }

    /**
     * Starts the full phase sequence for the command's player. The origin is the player's block
     * position offset by (0, -1, 0). Spiders around the origin are swept before the new Run
     * replaces whatever was in active. Returns 1 as the command result.
     */
    public static int run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = player.m_20183_().m_7918_(0, -1, 0);

        buildCourse(level, origin);
        killTestSpiders(level, origin, true);
        active = new Run(level, player.m_20148_(), origin);
        announce(level, "Started Cave Stalker automated test rig at " + pos(origin) + ".");
        return 1;
    }

    /**
     * Same setup as run, but the phase limit of 1 restricts the Run to PHASES[0] only.
     */
    public static int flat(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = player.m_20183_().m_7918_(0, -1, 0);

        buildCourse(level, origin);
        killTestSpiders(level, origin, true);
        active = new Run(level, player.m_20148_(), origin, 1);
        announce(level, "Started Cave Stalker flat-ground test at " + pos(origin) + ".");
        return 1;
    }

    /**
     * Builds the course at the same (0, -1, 0) offset without starting any runner or spawning
     * anything, then sends feedback to the command source.
     */
    public static int buildOnly(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        buildCourse(context.getSource().m_81372_(), player.m_20183_().m_7918_(0, -1, 0));
        context.getSource().m_288197_(() -> Component.m_237113_("Built Cave Stalker test course."), true);
        return 1;
    }

    /**
     * Unlike the phase commands, the origin here is the player's own block position with no
     * offset. The return value is the number of spiders actually spawned, which can be lower than
     * the clamped count when entity creation yields null.
     */
    public static int horde(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = player.m_20183_();

        // All three runners are stopped and cleared so that only the new horde monitor is ticked
        // by onServerTick.
        if (active != null) {
            active.stop("Stopped previous automated test before horde monitor.");
            active = null;
        }
        if (activeHeadless != null) {
            activeHeadless.stop("Stopped previous headless test before horde monitor.");
            activeHeadless = null;
        }
        if (activeHorde != null) {
            activeHorde.stop("Restarted horde monitor.");
            activeHorde = null;
        }

        buildHordeCourse(level, origin);
        killTestSpiders(level, origin, true);
        // The requested count is clamped to 4..80, so 2 becomes 4, 100 becomes 80, and 30 stays
        // 30.
        int spawned = spawnHorde(level, player, origin, Math.max(4, Math.min(80, count)));
        activeHorde = new HordeRun(level, player.m_20148_(), origin, spawned, HordeKind.CAVE);
        announce(level, "Spawned Cave Stalker horde test: " + spawned + " spiders in a sealed cave lane at "
                + pos(origin) + ". Monitoring spread for 30 seconds.");
        return spawned;
    }

    /**
     * Same sequence as horde, but with the forest course, the forest spawn layout and
     * HordeKind.FOREST, which selects different sample bounds and pass rules.
     */
    public static int forest(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = player.m_20183_();

        if (active != null) {
            active.stop("Stopped previous automated test before forest monitor.");
            active = null;
        }
        if (activeHeadless != null) {
            activeHeadless.stop("Stopped previous headless test before forest monitor.");
            activeHeadless = null;
        }
        if (activeHorde != null) {
            activeHorde.stop("Restarted forest monitor.");
            activeHorde = null;
        }

        buildForestCourse(level, origin);
        killTestSpiders(level, origin, true);
        int spawned = spawnForestHorde(level, player, origin, Math.max(4, Math.min(80, count)));
        activeHorde = new HordeRun(level, player.m_20148_(), origin, spawned, HordeKind.FOREST);
        announce(level, "Spawned Cave Stalker forest rush test: " + spawned + " spiders in a bounded tree lane at "
                + pos(origin) + ". Monitoring pressure for 30 seconds.");
        return spawned;
    }

    /**
     * Runs the phase sequence against a fake-player target, so no player needs to be present. The
     * origin comes from the command source position with a (0, -1, 0) offset. active is cleared
     * without calling its stop().
     */
    public static int headless(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = BlockPos.m_274446_(context.getSource().m_81371_()).m_7918_(0, -1, 0);

        // The old run's stop() unforces the chunks around its own origin, so the new chunks must
        // be forced afterwards. With the same origin, the reverse order would leave the new course
        // unforced.
        if (activeHeadless != null) {
            activeHeadless.stop("Stopped previous headless test.");
        }
        // Chunks are forced before building so that every fill lands in loaded chunks and stays
        // loaded while no player is near.
        forceCourseChunks(level, origin, true);
        buildCourse(level, origin);
        killTestSpiders(level, origin, true);
        killTestTargets(level, origin);
        active = null;
        activeHeadless = new HeadlessRun(level, origin, false);
        announce(level, "Started headless Cave Stalker automated test rig at " + pos(origin) + ".");
        return 1;
    }

    /**
     * Headless counterpart of flat: identical to headless except that the phase limit is 1.
     */
    public static int headlessFlat(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        BlockPos origin = BlockPos.m_274446_(context.getSource().m_81371_()).m_7918_(0, -1, 0);

        if (activeHeadless != null) {
            activeHeadless.stop("Stopped previous headless test.");
        }
        forceCourseChunks(level, origin, true);
        buildCourse(level, origin);
        killTestSpiders(level, origin, true);
        killTestTargets(level, origin);
        active = null;
        activeHeadless = new HeadlessRun(level, origin, false, 1);
        announce(level, "Started headless Cave Stalker flat-ground test at " + pos(origin) + ".");
        return 1;
    }

    /**
     * Reports at most one runner, checked in the order headless, horde, then player run. If none
     * is running, it says so. Always returns 1.
     */
    public static int status(CommandContext<CommandSourceStack> context) {
        if (activeHeadless != null) {
            context.getSource().m_288197_(() -> Component.m_237113_(activeHeadless.status()), false);
            return 1;
        }
        if (activeHorde != null) {
            context.getSource().m_288197_(() -> Component.m_237113_(activeHorde.status()), false);
            return 1;
        }
        if (active == null) {
            context.getSource().m_288197_(() -> Component.m_237113_("No Cave Stalker test rig is running."), false);
            return 1;
        }
        context.getSource().m_288197_(() -> Component.m_237113_(active.status()), false);
        return 1;
    }

    /**
     * Stops only the first non-null runner, checked in the order player run, headless, horde. With
     * no runner active, it sweeps tagged test spiders and tagged targets around the source entity,
     * or around BlockPos.f_121853_ when the source has no entity. Passing false keeps untagged
     * Cave Stalkers alive in that case.
     */
    public static int stop(CommandContext<CommandSourceStack> context) {
        if (active != null) {
            active.stop("Stopped by command.");
            active = null;
        } else if (activeHeadless != null) {
            activeHeadless.stop("Stopped by command.");
            activeHeadless = null;
        } else if (activeHorde != null) {
            activeHorde.stop("Stopped by command.");
            activeHorde = null;
        } else {
            BlockPos center = context.getSource().m_81373_() == null ? BlockPos.f_121853_
                    : context.getSource().m_81373_().m_20183_();
            killTestSpiders(context.getSource().m_81372_(), center, false);
            killTestTargets(context.getSource().m_81372_(), center);
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Stopped Cave Stalker test rig."), true);
        return 1;
    }

    /**
     * Only the END phase is handled, so this work runs once per server tick. Autostarts run first,
     * so a runner they create is ticked in the same call.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickAutostart();
        tickHeadlessAutostart();
        if (active != null && active.tick()) {
            active = null;
        }
        if (activeHeadless != null && activeHeadless.tick()) {
            activeHeadless = null;
        }
        if (activeHorde != null && activeHorde.tick()) {
            activeHorde = null;
        }
    }

    /**
     * Arms the delayed autostart only when no phase runner is active, nothing is pending, no
     * autostart has happened on this server and the marker file exists. The 60-tick delay is
     * consumed by tickAutostart.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (active != null || activeHeadless != null || pendingAutostartPlayer != null || autostartedThisServer || !autostartEnabled()) {
            return;
        }

        pendingAutostartPlayer = player.m_20148_();
        pendingAutostartTicks = 60;
        CaveStalkerMod.LOGGER.info("[CaveStalkerTest] Autostart armed for {}.", player.m_36316_().getName());
    }

    /**
     * Resets every static field so the next server started in the same process can autostart
     * again. Runners are dropped without stop(), so no entity sweep or chunk unforcing happens
     * here.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        active = null;
        activeHeadless = null;
        activeHorde = null;
        pendingAutostartPlayer = null;
        pendingAutostartTicks = 0;
        pendingHeadlessAutostartTicks = -1;
        autostartedThisServer = false;
        headlessAutostartedThisServer = false;
    }

    /**
     * The pre-decrement means an armed value of 60 reaches 0, and fires, on the 60th call. The
     * pending player is cleared before the remaining checks, so a player who left or a run that
     * started in the meantime cancels the autostart rather than postponing it.
     */
    private static void tickAutostart() {
        if (pendingAutostartPlayer == null) {
            return;
        }
        if (--pendingAutostartTicks > 0) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            pendingAutostartPlayer = null;
            return;
        }

        ServerPlayer player = server.m_6846_().m_11259_(pendingAutostartPlayer);
        pendingAutostartPlayer = null;
        if (player == null || player.m_213877_() || active != null || activeHeadless != null || autostartedThisServer) {
            return;
        }

        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_().m_7918_(0, -1, 0);
        buildCourse(level, origin);
        killTestSpiders(level, origin, true);
        active = new Run(level, player.m_20148_(), origin);
        autostartedThisServer = true;
        announce(level, "Autostarted Cave Stalker automated test rig at " + pos(origin) + ".");
    }

    /**
     * Checked every tick, including the marker file lookups, until it either fires or is blocked.
     * The first enabled tick only arms the counter. The counter then reaches 0 one hundred calls
     * later. When both markers exist, the flat marker wins and the run is limited to one phase.
     * This is the only path that passes true for stopServerWhenDone.
     */
    private static void tickHeadlessAutostart() {
        boolean flatOnly = headlessFlatAutostartEnabled();
        if (active != null || activeHeadless != null || headlessAutostartedThisServer
                || (!headlessAutostartEnabled() && !flatOnly)) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        if (pendingHeadlessAutostartTicks < 0) {
            pendingHeadlessAutostartTicks = 100;
            CaveStalkerMod.LOGGER.info("[CaveStalkerTest] Headless autostart armed. FlatOnly={}", flatOnly);
            return;
        }
        if (--pendingHeadlessAutostartTicks > 0) {
            return;
        }

        ServerLevel level = server.m_129783_();
        // The origin is placed 4 blocks above the position returned by m_220360_() on the level
        // from m_129783_(); no player position is involved.
        BlockPos origin = level.m_220360_().m_7918_(0, 4, 0);
        forceCourseChunks(level, origin, true);
        buildCourse(level, origin);
        killTestSpiders(level, origin, true);
        killTestTargets(level, origin);
        activeHeadless = new HeadlessRun(level, origin, true, flatOnly ? 1 : PHASES.length);
        headlessAutostartedThisServer = true;
        announce(level, "Autostarted headless Cave Stalker " + (flatOnly ? "flat-ground " : "")
                + "automated test rig at " + pos(origin) + ".");
    }

    /**
     * Off in production environments. Otherwise, only the presence of the marker file under the
     * game directory's config folder matters; its contents are never read.
     */
    private static boolean autostartEnabled() {
        if (FMLEnvironment.production) {
            return false;
        }
        Path marker = FMLPaths.GAMEDIR.get().resolve("config").resolve("cavestalker_test_autostart.txt");
        return Files.exists(marker);
    }

    /**
     * Same marker check as autostartEnabled, with its own file name.
     */
    private static boolean headlessAutostartEnabled() {
        if (FMLEnvironment.production) {
            return false;
        }
        Path marker = FMLPaths.GAMEDIR.get().resolve("config").resolve("cavestalker_test_headless.txt");
        return Files.exists(marker);
    }

    /**
     * Also checked on its own by tickHeadlessAutostart, so this marker alone is enough to trigger
     * a headless flat run.
     */
    private static boolean headlessFlatAutostartEnabled() {
        if (FMLEnvironment.production) {
            return false;
        }
        Path marker = FMLPaths.GAMEDIR.get().resolve("config").resolve("cavestalker_test_headless_flat.txt");
        return Files.exists(marker);
    }

    /**
     * Builds the phase course around origin. Each fill overwrites earlier blocks, so order decides
     * the final shape. The first fill clears x -20..88, y -1..22, z -18..18, which is 109 × 24 ×
     * 37 = 96,792 block sets. A floor and four perimeter walls up to y 16 follow. Later sections
     * carve the lanes named by PHASES, such as the ledge at y 12 under the Wall Climb target (39,
     * 13, 0), and the trunk column at (-16, 0..5, -12) under the Climb To Trunk Target position
     * (-16, 6, -12).
     */
    private static void buildCourse(ServerLevel level, BlockPos origin) {
        // A game rule is set to false before any block is placed, so it also applies to everything
        // the fills below create.
        level.m_46469_().m_46170_(GameRules.f_46138_).m_46246_(false, level.m_7654_());

        // The clearing fill comes first so that a rebuild over an earlier course starts from the
        // same empty box; the floor fill after it then replaces the cleared bottom layer at y -1.
        fill(level, origin, -20, -1, -18, 88, 22, 18, Blocks.f_50016_);
        fill(level, origin, -20, -1, -18, 88, -1, 18, Blocks.f_50470_);
        fill(level, origin, -20, 0, -18, 88, 16, -18, Blocks.f_50497_);
        fill(level, origin, -20, 0, 18, 88, 16, 18, Blocks.f_50497_);
        fill(level, origin, -20, 0, -18, -20, 16, 18, Blocks.f_50497_);
        fill(level, origin, 88, 0, -18, 88, 16, 18, Blocks.f_50497_);

        set(level, origin, 0, 0, 0, Blocks.f_50495_);
        set(level, origin, 8, 0, 0, Blocks.f_50495_);

        // Obstacles lane, x 10..28, between side walls at z ±3..4. Step blocks up to y 2 sit
        // across z -2..2. The top step at x 23..24 is the height that the OBSTACLES check
        // maxRelativeY ≥ 2.65 is aimed at.
        fill(level, origin, 10, 0, -4, 28, 20, -3, Blocks.f_50222_);
        fill(level, origin, 10, 0, 3, 28, 20, 4, Blocks.f_50222_);
        fill(level, origin, 13, 0, -2, 13, 0, 2, Blocks.f_50494_);
        fill(level, origin, 15, 0, -2, 16, 0, 2, Blocks.f_50470_);
        fill(level, origin, 17, 0, -2, 18, 1, 2, Blocks.f_50470_);
        fill(level, origin, 19, 0, -2, 20, 0, 2, Blocks.f_50470_);
        fill(level, origin, 21, 0, -2, 22, 1, 2, Blocks.f_50470_);
        fill(level, origin, 23, 0, -2, 24, 2, 2, Blocks.f_50470_);
        fill(level, origin, 25, 0, -2, 25, 0, 2, Blocks.f_50470_);

        // Wall Climb chamber, x 27..43, with a full-height end wall at x 30 up to y 12 and a ledge
        // layer at y 12 from x 31 to 42. PhaseStats counts wall attachment only for relative x
        // 27.6..43.25, matching this box.
        fill(level, origin, 27, 0, -6, 43, 22, -3, Blocks.f_152589_);
        fill(level, origin, 27, 0, 3, 43, 22, 6, Blocks.f_152589_);
        fill(level, origin, 27, 0, -2, 27, 22, 2, Blocks.f_152589_);
        fill(level, origin, 43, 0, -2, 43, 22, 2, Blocks.f_152589_);
        fill(level, origin, 30, 0, -2, 30, 12, 2, Blocks.f_152589_);
        fill(level, origin, 31, 12, -2, 42, 12, 2, Blocks.f_152559_);
        fill(level, origin, 31, 13, -6, 42, 22, -3, Blocks.f_152589_);
        fill(level, origin, 31, 13, 3, 42, 22, 6, Blocks.f_152589_);

        // Ceiling chamber, x 43..80. Its x 43 end wall overwrites the wall chamber's x 43 fill
        // placed above. The layers at y 7..10 form the ceiling over z -2..2. The underside window
        // in PhaseStats (relative y 5.60..7.15, relative x 45.25..79.75) sits just below that
        // layer.
        fill(level, origin, 43, 0, -6, 80, 22, -3, Blocks.f_50735_);
        fill(level, origin, 43, 0, 3, 80, 22, 6, Blocks.f_50735_);
        fill(level, origin, 43, 0, -2, 43, 22, 2, Blocks.f_50735_);
        fill(level, origin, 80, 0, -2, 80, 22, 2, Blocks.f_50735_);
        fill(level, origin, 45, 0, -2, 45, 5, 2, Blocks.f_152589_);
        fill(level, origin, 45, 7, -2, 79, 7, 2, Blocks.f_50735_);
        fill(level, origin, 45, 8, -2, 79, 10, 2, Blocks.f_50735_);
        fill(level, origin, 46, 8, -6, 79, 22, -3, Blocks.f_50735_);
        fill(level, origin, 46, 8, 3, 79, 22, 6, Blocks.f_50735_);
        fill(level, origin, 46, 1, -2, 79, 1, 2, Blocks.f_50211_);

        // Clutter lane, z 5..13 from x -2 to 28. Walls at z 5..6 and 12..13 enclose trunks, a leaf
        // canopy and block lumps; the CLUTTER off-route window (z 7..11.85, x -2..28.5) matches
        // this interior.
        fill(level, origin, -2, 0, 5, 28, 22, 6, Blocks.f_50223_);
        fill(level, origin, -2, 0, 12, 28, 22, 13, Blocks.f_50223_);
        fill(level, origin, -2, 0, 7, -2, 22, 11, Blocks.f_50223_);
        fill(level, origin, 28, 0, 7, 28, 22, 11, Blocks.f_50223_);
        fill(level, origin, 5, 0, 8, 8, 4, 10, Blocks.f_49999_);
        fill(level, origin, 4, 4, 7, 9, 6, 11, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
        fill(level, origin, 12, 0, 7, 12, 4, 11, Blocks.f_50222_);
        fill(level, origin, 16, 0, 8, 16, 5, 10, Blocks.f_49999_);
        fill(level, origin, 20, 0, 7, 23, 3, 11, Blocks.f_50652_);

        set(level, origin, 4, 1, -12, Blocks.f_50386_);
        set(level, origin, 18, 1, -12, Blocks.f_50386_);
        set(level, origin, 34, 12, 0, Blocks.f_50386_);
        set(level, origin, 52, 8, 0, Blocks.f_50386_);
        // Single column for the Climb To Trunk Target phase; its top at y 5 puts the target at
        // (-16, 6, -12) just above it.
        fill(level, origin, -16, 0, -12, -16, 5, -12, Blocks.f_49999_);
    }

    /**
     * Sealed box from x -44 to 12 and z -11 to 11, with a ceiling layer at y 10 so spiders can use
     * floor, walls and ceiling. Side obstacles and ceiling-edge blocks are added in the loops
     * below.
     */
    private static void buildHordeCourse(ServerLevel level, BlockPos origin) {
        level.m_46469_().m_46170_(GameRules.f_46138_).m_46246_(false, level.m_7654_());

        fill(level, origin, -44, -1, -11, 12, 12, 11, Blocks.f_50016_);
        fill(level, origin, -44, -1, -11, 12, -1, 11, Blocks.f_152550_);
        fill(level, origin, -44, 10, -11, 12, 10, 11, Blocks.f_152589_);

        fill(level, origin, -44, 0, -11, 12, 10, -11, Blocks.f_152589_);
        fill(level, origin, -44, 0, 11, 12, 10, 11, Blocks.f_152589_);
        fill(level, origin, -44, 0, -11, -44, 10, 11, Blocks.f_152589_);
        fill(level, origin, 12, 0, -11, 12, 10, 11, Blocks.f_152589_);

        // Runs for x = -38, -32, …, -8, six blocks in all. For x = -38, floorMod(-38, 2) = 0 gives
        // side = -1, and floorMod(-38, 3) = 1 gives a top of y 2, so the block spans x -38..-37, y
        // 0..2, z -6..-8.
        for (int x = -38; x <= -8; x += 6) {
            int side = Math.floorMod(x, 2) == 0 ? -1 : 1;
            fill(level, origin, x, 0, side * 6, x + 1, 1 + Math.floorMod(x, 3), side * 8, Blocks.f_152551_);
        }

        // Runs for x = -36, -28, -20, -12, placing pairs of blocks at y 7..9 against the z = -10
        // and z = 10 walls, with the +z block shifted 3 further along x.
        for (int x = -36; x <= -10; x += 8) {
            fill(level, origin, x, 7, -10, x + 2, 9, -10, Blocks.f_152559_);
            fill(level, origin, x + 3, 7, 10, x + 5, 9, 10, Blocks.f_152559_);
        }

        set(level, origin, -36, 9, 0, Blocks.f_50386_);
        set(level, origin, -20, 9, -5, Blocks.f_50386_);
        set(level, origin, -8, 9, 5, Blocks.f_50386_);
        set(level, origin, 4, 1, 0, Blocks.f_50495_);
    }

    /**
     * Spawns count spiders in rows of 10, 3 blocks apart, starting 39 blocks west of origin; odd
     * rows are shifted 0.85. i % 3 selects ceiling, wall or floor placement. Example, i = 13:
     * column 3, row 1, x = origin - 39 + 9 + 0.85 = origin - 29.15. 13 % 3 = 1 makes it a wall
     * spider at y + 4 + (1 % 3) = y + 5, and odd i puts it at z + 9.35. Each spider gets the horde
     * tag that HordeStats filters on and killTestSpiders removes.
     */
    private static int spawnHorde(ServerLevel level, ServerPlayer player, BlockPos origin, int count) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            CaveStalkerEntity spider = CSContent.CAVE_STALKER.get().m_20615_(level);
            if (spider == null) {
                continue;
            }

            int column = i % 10;
            int row = i / 10;
            double x = origin.m_123341_() - 39.0 + column * 3.0 + (row % 2) * 0.85;
            // floorMod(i * 5, 9) - 4 spreads floor spiders over lanes -4..4, so z ranges over
            // ±7.4. For i = 2 the lane is 1 - 4 = -3, giving z - 5.55.
            double zLane = (Math.floorMod((i * 5), 9) - 4) * 1.85;
            boolean ceiling = i % 3 == 0;
            boolean wall = !ceiling && i % 3 == 1;
            // 0.54 is the same body clearance that spawnSpider uses on the floor, while 8.4 puts
            // ceiling spiders near the y 10 ceiling layer.
            double y = origin.m_123342_() + (ceiling ? 8.4 : wall ? 4.0 + (row % 3) : 0.54);
            double z = origin.m_123343_() + (wall ? (i % 2 == 0 ? -9.35 : 9.35) : zLane);

            spider.m_7678_(x, y, z, player.m_146908_() + 180.0F, 0.0F);
            spider.setVisualScale(1.0F);
            spider.m_21530_();
            spider.setDebugMode(SpiderDebugMode.OFF);
            spider.m_20049_("cavestalker_horde_test");
            spider.m_6710_(player);
            spider.forceAggroAt(player);
            spider.snapToNearbyCrawlSurface(ceiling || wall);
            level.m_7967_(spider);
            spawned++;
        }
        return spawned;
    }

    /**
     * Builds a grass-floored lane from x -56 to 16 and z -19 to 19, with a leaf perimeter up to y
     * 7. It then adds ten trees, a row of small blocks, and a raised leaf ring. The leaves use a
     * state with a property set true, shared by every leaf fill through the local variable.
     */
    private static void buildForestCourse(ServerLevel level, BlockPos origin) {
        level.m_46469_().m_46170_(GameRules.f_46138_).m_46246_(false, level.m_7654_());
        BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);

        fill(level, origin, -56, -1, -19, 16, 13, 19, Blocks.f_50016_);
        fill(level, origin, -56, -1, -19, 16, -1, 19, Blocks.f_50440_);
        fill(level, origin, -56, 0, -19, 16, 7, -18, leaves);
        fill(level, origin, -56, 0, 18, 16, 7, 19, leaves);
        fill(level, origin, -56, 0, -19, -55, 7, 19, leaves);
        fill(level, origin, 16, 0, -19, 16, 7, 19, leaves);

        // Tree i stands at x = -48 + 6i with z taken from this table. Trunks rise to 5 + i % 3,
        // capped by a 5×3×5 canopy. Even trees branch toward +x and odd trees toward -x. For i =
        // 1: x -42, z 7, height 6. The trunk spans y 0..6 and the canopy x -44..-40, y 5..7, z
        // 5..9. The branch is at x -46..-43, y 3, with leaves at x -47..-44, y 4..5, z 6..8.
        int[] zPattern = {-10, 7, -3, 12, -7, 4, -12, 10, 0, -5};
        for (int i = 0; i < zPattern.length; i++) {
            int x = -48 + i * 6;
            int z = zPattern[i];
            int height = 5 + Math.floorMod(i, 3);
            fill(level, origin, x, 0, z, x, height, z, Blocks.f_49999_);
            fill(level, origin, x - 2, height - 1, z - 2, x + 2, height + 1, z + 2, leaves);
            if ((i & 1) == 0) {
                fill(level, origin, x + 1, 3, z, x + 4, 3, z, Blocks.f_49999_);
                fill(level, origin, x + 2, 4, z - 1, x + 5, 5, z + 1, leaves);
            } else {
                fill(level, origin, x - 4, 3, z, x - 1, 3, z, Blocks.f_49999_);
                fill(level, origin, x - 5, 4, z - 1, x - 2, 5, z + 1, leaves);
            }
        }

        // x takes the values -50, -43, …, -8, seven blocks in all. For x = -50, floorMod(-150, 17)
        // = 3 gives z = -5, so a 2×2×2 block covers x -50..-49, y 0..1, z -5..-4.
        for (int x = -50; x <= -8; x += 7) {
            int z = Math.floorMod(x * 3, 17) - 8;
            fill(level, origin, x, 0, z, x + 1, 1, z + 1, Blocks.f_50079_);
        }

        // The leaf slab at y 5..6 is placed first and its interior (x -28..-8, z -8..8) is then
        // cleared. This leaves a ring at least 2 blocks wide; reversing the two fills would leave
        // a solid slab.
        fill(level, origin, -30, 5, -12, -6, 6, 12, leaves);
        fill(level, origin, -28, 5, -8, -8, 6, 8, Blocks.f_50016_);
        set(level, origin, 2, -1, 0, Blocks.f_50495_);
        set(level, origin, -48, 6, 0, Blocks.f_50386_);
        set(level, origin, -28, 6, -12, Blocks.f_50386_);
        set(level, origin, -10, 6, 12, Blocks.f_50386_);
    }

    /**
     * Forest layout: 12 columns 3.2 apart from 50 blocks west of origin, with odd rows shifted
     * 0.7. z = (floorMod(7i, 13) - 6) × 2.15 spans ±12.9. Example, i = 14: column 2, row 1, x =
     * origin - 50 + 6.4 + 0.7 = origin - 42.9. floorMod(98, 13) = 7 gives z + 2.15. 14 % 7 == 0
     * makes it elevated at y + 3.8 + 2 = y + 5.8. The horde tag is the same one the cave layout
     * uses.
     */
    private static int spawnForestHorde(ServerLevel level, ServerPlayer player, BlockPos origin, int count) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            CaveStalkerEntity spider = CSContent.CAVE_STALKER.get().m_20615_(level);
            if (spider == null) {
                continue;
            }

            int column = i % 12;
            int row = i / 12;
            double x = origin.m_123341_() - 50.0 + column * 3.2 + (row % 2) * 0.7;
            double z = origin.m_123343_() + (Math.floorMod(i * 7, 13) - 6) * 2.15;
            boolean elevated = i % 5 == 0 || i % 7 == 0;
            double y = origin.m_123342_() + (elevated ? 3.8 + (i % 3) : 0.54);

            spider.m_7678_(x, y, z, player.m_146908_() + 180.0F, 0.0F);
            spider.setVisualScale(1.0F);
            spider.m_21530_();
            spider.setDebugMode(SpiderDebugMode.OFF);
            spider.m_20049_("cavestalker_horde_test");
            spider.m_6710_(player);
            spider.forceAggroAt(player);
            spider.snapToNearbyCrawlSurface(elevated);
            level.m_7967_(spider);
            spawned++;
        }
        return spawned;
    }

    // Keeps every chunk covered by the course loaded while no player is nearby.
    private static void forceCourseChunks(ServerLevel level, BlockPos origin, boolean forced) {
        // The block bounds, -24..92 on x and ±24 on z relative to origin, cover the buildCourse
        // box (-20..88, ±18) with a margin. The horde and forest courses are not part of this
        // range.
        int minChunkX = SectionPos.m_123171_(origin.m_123341_() - 24);
        int maxChunkX = SectionPos.m_123171_(origin.m_123341_() + 92);
        int minChunkZ = SectionPos.m_123171_(origin.m_123343_() - 24);
        int maxChunkZ = SectionPos.m_123171_(origin.m_123343_() + 24);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                level.m_8602_(chunkX, chunkZ, forced);
            }
        }
    }

    private static void fill(ServerLevel level, BlockPos origin, int x1, int y1, int z1, int x2, int y2, int z2,
                             Block block) {
        fill(level, origin, x1, y1, z1, x2, y2, z2, block.m_49966_());
    }

    /**
     * Corners are sorted first, so the arguments may come in any order. Both ends are inclusive,
     * so (0,0,0)-(1,1,1) sets 8 blocks. Every block is set individually with flag 3, so cost grows
     * with the box volume.
     */
    private static void fill(ServerLevel level, BlockPos origin, int x1, int y1, int z1, int x2, int y2, int z2,
                             BlockState state) {
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2);
        int maxY = Math.max(y1, y2);
        int maxZ = Math.max(z1, z2);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.m_7731_(origin.m_7918_(x, y, z), state, 3);
                }
            }
        }
    }

    /**
     * Places the block's default state at one offset from origin, using the same flag 3 as fill.
     */
    private static void set(ServerLevel level, BlockPos origin, int x, int y, int z, Block block) {
        level.m_7731_(origin.m_7918_(x, y, z), block.m_49966_(), 3);
    }

    // With includeCourseSpiders set, every Cave Stalker in range is removed, not only tagged test spiders.
    private static void killTestSpiders(ServerLevel level, BlockPos center, boolean includeCourseSpiders) {
        // The search box extends 96 blocks horizontally and 64 vertically from the centre block.
        AABB bounds = new AABB(center).m_82377_(96.0, 64.0, 96.0);
        for (CaveStalkerEntity spider : level.m_45976_(CaveStalkerEntity.class, bounds)) {
            if (includeCourseSpiders
                    || spider.m_19880_().contains("cavestalker_test_rig")
                    || spider.m_19880_().contains("cavestalker_horde_test")) {
                spider.m_146870_();
            }
        }
    }

    /**
     * Only entities tagged as test targets are examined. Tagged entities that are ServerPlayer
     * instances are left in place.
     */
    private static void killTestTargets(ServerLevel level, BlockPos center) {
        AABB bounds = new AABB(center).m_82377_(96.0, 64.0, 96.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                entity -> entity.m_19880_().contains("cavestalker_test_target"))) {
            if (!(target instanceof ServerPlayer)) {
                target.m_146870_();
            }
        }
    }

    /**
     * Returns null when the factory yields no fake player; HeadlessRun then spawns no spider for
     * that phase. The target is positioned through pinHeadlessTarget before the state flags and
     * the test-target tag are applied.
     */
    private static LivingEntity spawnTarget(ServerLevel level, BlockPos origin, Phase phase) {
        FakePlayer player = FakePlayerFactory.get(level, HEADLESS_TARGET_PROFILE);
        if (player == null) {
            return null;
        }

        pinHeadlessTarget(player, origin, phase);
        player.f_19794_ = true;
        player.m_20242_(true);
        player.m_20331_(true);
        player.m_6842_(true);
        player.m_20225_(true);
        player.m_20049_("cavestalker_test_target");
        return player;
    }

    // Holds the headless target in place at the phase's player position.
    private static void pinHeadlessTarget(LivingEntity target, BlockPos origin, Phase phase) {
        // Centres the target on the phase block (x + 0.5, y, z + 0.5), zeroes its velocity and
        // faces yaw 0. HeadlessRun calls this every tick, so any drift between ticks is undone
        // before sampling.
        BlockPos pos = origin.m_7918_(phase.playerX, phase.playerY, phase.playerZ);
        target.f_19794_ = true;
        target.m_20256_(Vec3.f_82478_);
        target.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
    }

    /**
     * Body height is the phase block's y minus 1, plus 0.54. For Flat Reach, spiderY 1 gives
     * origin y + 0.54, which is 0.54 above the top of the floor layer at y -1. For Fall Recovery,
     * spiderY 13 gives origin y + 12.54, high enough for the FALL check maxRelativeY ≥ 10. The
     * test-rig tag and full debug mode set here differ from horde spiders, which use the horde tag
     * and debug OFF.
     */
    private static CaveStalkerEntity spawnSpider(ServerLevel level, LivingEntity target, BlockPos origin, Phase phase) {
        CaveStalkerEntity spider = CSContent.CAVE_STALKER.get().m_20615_(level);
        if (spider == null) {
            return null;
        }

        BlockPos pos = origin.m_7918_(phase.spiderX, phase.spiderY, phase.spiderZ);
        double bodyClearance = 0.54;
        double bodyY = pos.m_123342_() - 1.0 + bodyClearance;
        spider.m_7678_(pos.m_123341_() + 0.5, bodyY, pos.m_123343_() + 0.5, target.m_146908_() + 180.0F, 0.0F);
        spider.snapToNearbyCrawlSurface(false);
        spider.m_21530_();
        spider.m_20049_("cavestalker_test_rig");
        spider.setDebugMode(SpiderDebugMode.ALL);
        spider.m_6710_(target);
        spider.forceAggroAt(target);
        level.m_7967_(spider);
        return spider;
    }

    /**
     * Every message goes to the log and, in dark red, to each online player passing the
     * m_20310_(2) check.
     */
    private static void announce(ServerLevel level, String message) {
        CaveStalkerMod.LOGGER.info("[CaveStalkerTest] {}", message);
        Component line = Component.m_237113_("[Cave Stalker Test] " + message).m_130940_(ChatFormatting.DARK_RED);
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_20310_(2)) {
                player.m_213846_(line);
            }
        }
    }

    /**
     * Formats as "x y z", the same spacing a command would take.
     */
    private static String pos(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * One test stage. Player and spider offsets are relative to the course origin. passDistance is
     * the closest approach needed for "reached". expectsSurface requires at least 12 surface
     * ticks. The last three fields are the per-phase limits read by phaseStable.
     */
    private record Phase(String name, PhaseRoute route, int playerX, int playerY, int playerZ, int spiderX, int spiderY,
                         int spiderZ, int durationTicks, double passDistance, boolean expectsSurface,
                         int maxZeroGroundedTicks, int maxStickyWeakTicks, int maxBlockedTicks) {
    }

    /**
     * Selects the off-route window and the extra counters used in PhaseStats.sample, plus the
     * per-route thresholds in phaseStable and phaseRoutePassed.
     */
    private enum PhaseRoute {
        FLAT,
        OBSTACLES,
        WALL,
        CEILING,
        CLUTTER,
        FALL,
        CLIMB_TO_TARGET
    }

    /**
     * Per-phase accumulator, replaced at every phase start. Min fields start at their highest
     * value so the first sample replaces them. If no sample is taken, minDistance stays
     * Double.MAX_VALUE and the reach check fails.
     */
    private static final class PhaseStats {
        double minDistance = Double.MAX_VALUE;
        double maxRelativeY = Double.NEGATIVE_INFINITY;
        double minRelativeY = Double.POSITIVE_INFINITY;
        double maxDownwardSpeed;
        int ticks;
        int surfaceTicks;
        int wallSurfaceTicks;
        int ceilingSurfaceTicks;
        int wallAttachmentTicks;
        int undersideCeilingTicks;
        int roofTopTicks;
        int zeroGroundedTicks;
        int blockedTicks;
        int stickyWeakTicks;
        int floorSurfaceTicks;
        int aheadClimbTicks;
        int aheadTicks;
        int nearbyWallTicks;
        int stickyWallTicks;
        int offRouteTicks;
        /**
         * Both minimums start at 8, so a phase with no samples reports 8 for them.
         */
        int minRawGrounded = 8;
        int minGrounded = 8;
        int maxStranded;
        int physicallyDetachedTicks;
        int routeAttachedTicks;
        int routeAttachedWithoutSupportTicks;
        int gripBelowRequirementTicks;
        int detachCooldownTicks;
        int recoveredTicks;
        int transitionTicks;
        int headingLockTicks;
        int reverseHeadingTicks;
        /**
         * Starts at 1.0; only transition ticks lower it.
         */
        double minTransitionHeading = 1.0;
        double maxSwingLag;
        int maxMovementLockTicks;
        double maxUnsupportedProgressGap;
        int directFloorTicks;
        int directFloorMoveTicks;
        int directFloorClearTicks;
        int directFloorBodyTicks;
        int directFloorStepTicks;
        int directFloorSideTicks;
        int directFloorBlockedTicks;
        double maxForwardProgress;
        double maxHorizontalSpeed;

        /**
         * Each call adds one tick to every counter that applies. Positions are measured relative
         * to the origin block's centre on x and z and to its bottom on y, so a spider at origin x
         * + 20.5 has relativeX 20. Several counters only apply to certain routes or require both
         * physical grip and route attachment.
         */
        void sample(CaveStalkerEntity spider, LivingEntity target, BlockPos origin, Phase phase) {
            ticks++;
            minDistance = Math.min(minDistance, spider.m_20270_(target));
            double relativeX = spider.m_20185_() - (origin.m_123341_() + 0.5);
            double relativeY = spider.m_20186_() - origin.m_123342_();
            double relativeZ = spider.m_20189_() - (origin.m_123343_() + 0.5);
            maxRelativeY = Math.max(maxRelativeY, relativeY);
            minRelativeY = Math.min(minRelativeY, relativeY);

            SpiderLocomotionController locomotion = spider.locomotionController();
            Vec3 bodyVelocity = locomotion.proceduralBodyVelocity(spider);
            maxDownwardSpeed = Math.max(maxDownwardSpeed, Math.max(0.0, -bodyVelocity.f_82480_));
            maxHorizontalSpeed = Math.max(maxHorizontalSpeed,
                    Math.sqrt(bodyVelocity.f_82479_ * bodyVelocity.f_82479_ + bodyVelocity.f_82481_ * bodyVelocity.f_82481_));
            // Forward progress is measured along x toward the target. For Flat Reach the sign is
            // +1 (8 - (-8) = 16), so a spider at relativeX 0 has progressed 8. Climb To Trunk
            // Target has equal x offsets, giving sign 0, so its progress stays 0.
            double routeSign = Math.signum(phase.playerX - phase.spiderX);
            if (routeSign != 0.0) {
                maxForwardProgress = Math.max(maxForwardProgress,
                        (relativeX - phase.spiderX) * routeSign);
            }

            boolean physicalGrip = locomotion.proceduralPhysicalGrip(spider);
            boolean routeAttached = locomotion.proceduralHasSurfaceRoute(spider);
            int requiredGrip = locomotion.proceduralRequiredGripFeet(spider);
            String moveSource = locomotion.proceduralMoveSource(spider);
            if (locomotion.proceduralDirectFloorDriving(spider)) {
                directFloorTicks++;
            }
            // This prefix match does not include "blocked-direct-floor-body", which is counted on
            // its own below.
            if (moveSource.startsWith("direct-floor")) {
                directFloorMoveTicks++;
            }
            if ("direct-floor-clear".equals(moveSource)) {
                directFloorClearTicks++;
            }
            if ("direct-floor-body".equals(moveSource)) {
                directFloorBodyTicks++;
            }
            if ("direct-floor-step".equals(moveSource)) {
                directFloorStepTicks++;
            }
            if ("direct-floor-side".equals(moveSource)) {
                directFloorSideTicks++;
            }
            if ("blocked-direct-floor-body".equals(moveSource)) {
                directFloorBlockedTicks++;
            }
            if (!physicalGrip) {
                physicallyDetachedTicks++;
            }
            if (routeAttached) {
                routeAttachedTicks++;
            }
            if (locomotion.proceduralDetachCooldownTicks(spider) > 0) {
                detachCooldownTicks++;
            }
            int rawGrounded = locomotion.proceduralGroundedFeet(spider);
            int grounded = locomotion.proceduralSupportingFeet(spider);
            int stranded = locomotion.proceduralStrandedFeet(spider);
            maxSwingLag = Math.max(maxSwingLag, locomotion.proceduralWorstSwingLag(spider));
            maxMovementLockTicks = Math.max(maxMovementLockTicks, locomotion.proceduralMovementLockTicks(spider));
            // Heading and progress-gap values are recorded only during transitions; a negative
            // heading alignment also counts as a reverse tick.
            if (locomotion.proceduralTransitioning(spider)) {
                transitionTicks++;
                double heading = locomotion.proceduralHeadingAlignment(spider);
                minTransitionHeading = Math.min(minTransitionHeading, heading);
                if (locomotion.proceduralHeadingLocked(spider)) {
                    headingLockTicks++;
                }
                if (heading < 0.0) {
                    reverseHeadingTicks++;
                }
                double progressGap = locomotion.proceduralTransitionProgress(spider)
                        - locomotion.proceduralSupportedTransitionProgress(spider);
                // Only a positive gap counts, where progress runs ahead of the supported progress;
                // a negative gap is clamped to 0.
                maxUnsupportedProgressGap = Math.max(maxUnsupportedProgressGap, Math.max(0.0, progressGap));
            }
            if (routeAttached && grounded == 0) {
                routeAttachedWithoutSupportTicks++;
            }
            if (physicalGrip && grounded < requiredGrip) {
                gripBelowRequirementTicks++;
            }
            minRawGrounded = Math.min(minRawGrounded, rawGrounded);
            minGrounded = Math.min(minGrounded, grounded);
            maxStranded = Math.max(maxStranded, stranded);
            if (grounded == 0) {
                zeroGroundedTicks++;
            }
            // Recovery means being back in grip with at least the required feet while the body is
            // within 1.35 of origin y. That is about 11 blocks below the Fall Recovery spawn
            // height of 12.54.
            if (phase.route == PhaseRoute.FALL
                    && physicalGrip
                    && grounded >= requiredGrip
                    && relativeY <= 1.35) {
                recoveredTicks++;
            }
            if (locomotion.proceduralMoveBlocked(spider)) {
                blockedTicks++;
            }

            // Surface classification needs both physical grip and route attachment. A normal with
            // |y| ≤ 0.55 counts as wall and one below -0.55 as ceiling. Floor contact is counted
            // through proceduralSurfaceNormalIsFloor instead. Exactly -0.55 therefore counts as
            // wall, not ceiling.
            if (physicalGrip && routeAttached) {
                surfaceTicks++;
                Vec3 surfaceNormal = locomotion.proceduralSurfaceNormal(spider);
                String surfaceSource = locomotion.proceduralSurfaceSource(spider);
                if (Math.abs(surfaceNormal.f_82480_) <= 0.55) {
                    wallSurfaceTicks++;
                }
                if (surfaceNormal.f_82480_ < -0.55) {
                    ceilingSurfaceTicks++;
                }
                // Wall attachment uses the stricter |y| < 0.35 and requires the body above 1.75
                // inside the wall chamber's x span. WALL needs 28 such ticks to pass.
                if (phase.route == PhaseRoute.WALL
                        && Math.abs(surfaceNormal.f_82480_) < 0.35
                        && relativeY > 1.75
                        && relativeX >= 27.6
                        && relativeX <= 43.25) {
                    wallAttachmentTicks++;
                }
                if (phase.route == PhaseRoute.CEILING) {
                    // The chamber interior is x 45.25..79.75, |z| ≤ 2.65. Underside ticks need a
                    // strongly downward normal (y < -0.72) at heights 5.60..7.15, just below the y
                    // 7 ceiling layer. Ticks above 7.20 count as being on top of that layer.
                    boolean insideChamber = relativeX >= 45.25
                            && relativeX <= 79.75
                            && Math.abs(relativeZ) <= 2.65;
                    if (insideChamber && surfaceNormal.f_82480_ < -0.72 && relativeY >= 5.60 && relativeY < 7.15) {
                        undersideCeilingTicks++;
                    }
                    if (insideChamber && relativeY > 7.20) {
                        roofTopTicks++;
                    }
                }
                if (locomotion.proceduralSurfaceNormalIsFloor(spider)) {
                    floorSurfaceTicks++;
                }
                if ("ahead-climb".equals(surfaceSource)) {
                    aheadClimbTicks++;
                }
                if ("ahead".equals(surfaceSource)) {
                    aheadTicks++;
                }
                if ("nearby".equals(surfaceSource)) {
                    nearbyWallTicks++;
                }
                if ("sticky".equals(surfaceSource) || "surface-sticky".equals(surfaceSource)) {
                    stickyWallTicks++;
                }
                if ("surface-sticky".equals(surfaceSource) && grounded < 2) {
                    stickyWeakTicks++;
                }
            }

            // Each route has a box it must stay inside. FLAT, FALL and CLIMB_TO_TARGET have none
            // and never add off-route ticks.
            if (phase.route == PhaseRoute.OBSTACLES
                    && (Math.abs(relativeZ) > 2.15 || relativeX < 10.0 || relativeX > 28.5)) {
                offRouteTicks++;
            } else if (phase.route == PhaseRoute.WALL
                    && (Math.abs(relativeZ) > 1.95 || relativeX < 27.0 || relativeX > 43.75)) {
                offRouteTicks++;
            } else if (phase.route == PhaseRoute.CEILING
                    && (Math.abs(relativeZ) > 2.75 || relativeX < 43.0 || relativeX > 80.75)) {
                offRouteTicks++;
            } else if (phase.route == PhaseRoute.CLUTTER
                    && (relativeZ < 7.0 || relativeZ > 11.85 || relativeX < -2.0 || relativeX > 28.5
                    || relativeY > 8.25)) {
                offRouteTicks++;
            }
        }

        /**
         * Locale.ROOT keeps '.' as the decimal separator regardless of the server locale.
         */
        String summary() {
            return String.format(Locale.ROOT,
                    "minDistance=%.2f, forward=%.2f, maxSpeed=%.2f, maxRelY=%.2f, minRelY=%.2f, maxFallSpeed=%.2f, detached=%d, cooldown=%d, recovered=%d, directFloor=%d, directMove=%d, directClear=%d, directBody=%d, directStep=%d, directSide=%d, directBlocked=%d, routeTicks=%d, routeZeroSupport=%d, gripWeak=%d, transitionTicks=%d, headingLock=%d, reverseHeading=%d, minHeading=%.2f, maxSwingLag=%.2f, maxMoveLock=%d, maxProgressGap=%.2f, surfaceTicks=%d, wallTicks=%d, ceilingTicks=%d, wallAttached=%d, underside=%d, roofTop=%d, zeroGrounded=%d, blocked=%d, stickyWeak=%d, floorSurface=%d, aheadClimb=%d, ahead=%d, nearby=%d, sticky=%d, offRoute=%d, minRawGrounded=%d, minSupporting=%d, maxStranded=%d",
                    minDistance, maxForwardProgress, maxHorizontalSpeed, maxRelativeY, minRelativeY, maxDownwardSpeed,
                    physicallyDetachedTicks, detachCooldownTicks, recoveredTicks, directFloorTicks, directFloorMoveTicks,
                    directFloorClearTicks, directFloorBodyTicks, directFloorStepTicks, directFloorSideTicks,
                    directFloorBlockedTicks, routeAttachedTicks, routeAttachedWithoutSupportTicks,
                    gripBelowRequirementTicks, transitionTicks, headingLockTicks, reverseHeadingTicks, minTransitionHeading,
                    maxSwingLag, maxMovementLockTicks, maxUnsupportedProgressGap, surfaceTicks,
                    wallSurfaceTicks, ceilingSurfaceTicks, wallAttachmentTicks, undersideCeilingTicks, roofTopTicks,
                    zeroGroundedTicks, blockedTicks, stickyWeakTicks, floorSurfaceTicks, aheadClimbTicks, aheadTicks,
                    nearbyWallTicks, stickyWallTicks, offRouteTicks, minRawGrounded, minGrounded, maxStranded);
        }
    }

    /**
     * Judges stability in two stages. First, the counters are compared with the phase's own limits
     * plus per-route limits for route-without-support and grip-weak ticks. Then minimum supporting
     * feet and maximum stranded feet are checked. Example, Wall Climb: zeroGrounded ≤ 28,
     * stickyWeak ≤ 8, blocked ≤ 10, routeZeroSupport ≤ 3, gripWeak ≤ 12, then minGrounded ≥ 3 and
     * maxStranded ≤ 5. FALL sets both limits to its duration (220) and waives minGrounded > 0. It
     * returns early on its own detach and recovery thresholds instead.
     */
    private static boolean phaseStable(Phase phase, PhaseStats stats) {
        int maxRouteZeroSupport = switch (phase.route) {
            case FLAT -> 1;
            case OBSTACLES, CLUTTER -> 2;
            case WALL, CEILING, CLIMB_TO_TARGET -> 3;
            case FALL -> phase.durationTicks;
        };
        int maxGripWeak = switch (phase.route) {
            case FLAT -> 3;
            case OBSTACLES, CLUTTER -> 8;
            case WALL, CEILING, CLIMB_TO_TARGET -> 12;
            case FALL -> phase.durationTicks;
        };

        boolean counters = stats.zeroGroundedTicks <= phase.maxZeroGroundedTicks
                && (phase.route == PhaseRoute.FALL || stats.minGrounded > 0)
                && stats.stickyWeakTicks <= phase.maxStickyWeakTicks
                && stats.blockedTicks <= phase.maxBlockedTicks
                && stats.routeAttachedWithoutSupportTicks <= maxRouteZeroSupport
                && stats.gripBelowRequirementTicks <= maxGripWeak;
        if (!counters) {
            return false;
        }

        if (phase.route == PhaseRoute.FALL) {
            return stats.physicallyDetachedTicks >= 6
                    && stats.detachCooldownTicks >= 4
                    && stats.maxDownwardSpeed >= 0.40
                    && stats.recoveredTicks >= 8;
        }

        int minimumGrounded = switch (phase.route) {
            case FLAT -> 5;
            case OBSTACLES, CLUTTER, WALL, CLIMB_TO_TARGET -> 3;
            case CEILING -> 4;
            // FALL has already returned above; its arms here keep the switch expressions
            // exhaustive over the enum.
            case FALL -> 0;
        };
        int maximumStranded = switch (phase.route) {
            case FLAT -> 3;
            case OBSTACLES, CLUTTER, WALL, CLIMB_TO_TARGET -> 5;
            case CEILING -> 4;
            case FALL -> 8;
        };
        return stats.minGrounded >= minimumGrounded
                && stats.maxStranded <= maximumStranded;
    }

    /**
     * Route-specific success, checked alongside reach, surface and stability in finishPhase. FLAT
     * always passes here and relies on the reach check alone. FALL repeats the detach, speed and
     * recovery conditions from phaseStable and adds the height window: it must start above 10 and
     * end at or below 1.35.
     */
    private static boolean phaseRoutePassed(Phase phase, PhaseStats stats) {
        return switch (phase.route) {
            case OBSTACLES -> stats.maxRelativeY >= 2.65
                    && stats.offRouteTicks <= 3;
            case CLUTTER -> stats.offRouteTicks <= 3;
            case WALL -> stats.maxRelativeY >= 11.25
                    && stats.wallAttachmentTicks >= 28
                    && stats.offRouteTicks <= 6;
            case CEILING -> stats.undersideCeilingTicks >= 24
                    && stats.roofTopTicks <= 2
                    && stats.offRouteTicks <= 6;
            case CLIMB_TO_TARGET -> stats.maxRelativeY >= 3.0
                    && stats.wallSurfaceTicks >= 10;
            case FALL -> stats.maxRelativeY >= 10.0
                    && stats.minRelativeY <= 1.35
                    && stats.physicallyDetachedTicks >= 6
                    && stats.maxDownwardSpeed >= 0.40
                    && stats.recoveredTicks >= 8;
            case FLAT -> true;
        };
    }

    /**
     * Runs phases 0..phaseLimit-1 against a live player looked up by UUID each tick. phaseIndex -1
     * means the first tick has not yet started phase 0.
     */
    private static final class Run {
        final ServerLevel level;
        final UUID playerId;
        final BlockPos origin;
        final int phaseLimit;
        int phaseIndex = -1;
        int phaseTick;
        int pass;
        int fail;
        CaveStalkerEntity spider;
        PhaseStats stats = new PhaseStats();

        Run(ServerLevel level, UUID playerId, BlockPos origin) {
            this(level, playerId, origin, PHASES.length);
        }

        Run(ServerLevel level, UUID playerId, BlockPos origin, int phaseLimit) {
            this.level = level;
            this.playerId = playerId;
            this.origin = origin;
            // Clamped to 1..PHASES.length, so 0 runs one phase and 99 runs all seven.
            this.phaseLimit = Math.max(1, Math.min(PHASES.length, phaseLimit));
        }

        /**
         * Returns true once the run is over, either because the player left or the last phase
         * finished. For Flat Reach (160 ticks), the first call starts the phase and phaseTick then
         * counts 1..160. Samples are taken at ticks 16..160, 145 in all. The 161st call finishes
         * the phase. FALL samples from tick 1 because its height check needs the early drop from
         * the spawn. A spider that dies stops contributing samples.
         */
        boolean tick() {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null || player.m_213877_()) {
                stop("Player left.");
                return true;
            }

            if (phaseIndex < 0 || phaseTick >= PHASES[phaseIndex].durationTicks) {
                if (phaseIndex >= 0) {
                    finishPhase(player);
                }
                phaseIndex++;
                if (phaseIndex >= phaseLimit) {
                    stop("Finished automated test rig. Pass=" + pass + " Fail=" + fail + ".");
                    return true;
                }
                startPhase(player);
            }

            phaseTick++;
            if (spider != null && spider.m_6084_()
                    && (PHASES[phaseIndex].route == PhaseRoute.FALL || phaseTick > 15)) {
                stats.sample(spider, player, origin, PHASES[phaseIndex]);
            }
            return false;
        }

        /**
         * Resets stats and sweeps spiders before moving the player. The spider is spawned only
         * after the player has been moved and turned, since spawnSpider takes its facing from the
         * target's yaw.
         */
        void startPhase(ServerPlayer player) {
            Phase phase = PHASES[phaseIndex];
            phaseTick = 0;
            stats = new PhaseStats();
            killTestSpiders(level, origin, true);

            BlockPos playerPos = origin.m_7918_(phase.playerX, phase.playerY, phase.playerZ);
            player.m_6021_(playerPos.m_123341_() + 0.5, playerPos.m_123342_(), playerPos.m_123343_() + 0.5);
            player.m_146922_(phase.expectsSurface ? -90.0F : 90.0F);
            player.m_146926_(phase.expectsSurface ? 20.0F : 0.0F);

            spider = spawnSpider(level, player, origin, phase);
            announce(level, "Phase " + (phaseIndex + 1) + "/" + phaseLimit + ": " + phase.name + ".");
        }

        /**
         * A phase passes only if the spider reached within passDistance, met the 12-tick surface
         * requirement where expected, passed the route check and stayed stable. The result goes to
         * the general announcement and, coloured by verdict, to the player.
         */
        void finishPhase(ServerPlayer player) {
            Phase phase = PHASES[phaseIndex];
            boolean reached = stats.minDistance <= phase.passDistance;
            boolean surface = !phase.expectsSurface || stats.surfaceTicks >= 12;
            boolean route = phaseRoutePassed(phase, stats);
            boolean stable = phaseStable(phase, stats);
            boolean ok = reached && surface && route && stable;
            if (ok) {
                pass++;
            } else {
                fail++;
            }
            String verdict = ok ? "PASS" : "FAIL";
            announce(level, phase.name + ": " + verdict + " (" + stats.summary() + ")");
            if (player != null) {
                player.m_213846_(Component.m_237113_("[Cave Stalker Test] " + phase.name + ": " + verdict
                        + " - " + stats.summary()).m_130940_(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
        }

        String status() {
            // Guards both ends of phaseIndex: -1 before the first tick, and the past-the-end value
            // left after the final increment.
            String phaseName = phaseIndex >= 0 && phaseIndex < PHASES.length ? PHASES[phaseIndex].name : "not started";
            return "Cave Stalker test rig: phase=" + phaseName + ", tick=" + phaseTick + ", pass=" + pass
                    + ", fail=" + fail + ", " + stats.summary();
        }

        /**
         * Sweeps spiders around the course origin; the player is not moved.
         */
        void stop(String reason) {
            killTestSpiders(level, origin, true);
            announce(level, reason);
        }
    }

    /**
     * Besides supplying the title, the kind picks the sample bounds in HordeStats.sample and the
     * rule set in passed.
     */
    private enum HordeKind {
        CAVE("Horde spread monitor"),
        FOREST("Forest rush monitor");

        final String title;

        HordeKind(String title) {
            this.title = title;
        }
    }

    /**
     * Monitors a spawned horde for 600 ticks. The first 40 are skipped, so at most 560 samples are
     * taken. The result is PASS or CHECK, never FAIL. The spiders stay in the world after the
     * verdict.
     */
    private static final class HordeRun {
        private static final int DURATION_TICKS = 20 * 30;
        private static final int WARMUP_TICKS = 40;

        final ServerLevel level;
        final UUID playerId;
        final BlockPos origin;
        final int expectedCount;
        final HordeKind kind;
        int ticks;
        final HordeStats stats = new HordeStats();

        HordeRun(ServerLevel level, UUID playerId, BlockPos origin, int expectedCount, HordeKind kind) {
            this.level = level;
            this.playerId = playerId;
            this.origin = origin;
            // Kept at least 1 so the thresholds derived from it in HordeStats never start from
            // zero.
            this.expectedCount = Math.max(1, expectedCount);
            this.kind = kind;
        }

        /**
         * ticks is incremented first, so sampling starts on tick 41 and the verdict is produced on
         * tick 600.
         */
        boolean tick() {
            ticks++;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            if (player == null || player.m_213877_()) {
                stop("Horde monitor stopped because the player left.");
                return true;
            }
            if (ticks > WARMUP_TICKS) {
                stats.sample(level, origin, expectedCount, player, kind);
            }
            if (ticks >= DURATION_TICKS) {
                boolean ok = stats.passed(expectedCount, kind);
                announce(level, kind.title + ": " + (ok ? "PASS" : "CHECK") + " (" + stats.summary(expectedCount) + ")");
                player.m_213846_(Component.m_237113_("[Cave Stalker Test] " + kind.title + ": "
                        + (ok ? "PASS" : "CHECK") + " - " + stats.summary(expectedCount))
                        .m_130940_(ok ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                return true;
            }
            return false;
        }

        String status() {
            return "Cave Stalker " + kind.title.toLowerCase(Locale.ROOT) + ": tick=" + ticks + "/"
                    + DURATION_TICKS + ", " + stats.summary(expectedCount);
        }

        void stop(String reason) {
            announce(level, reason + " (" + stats.summary(expectedCount) + ")");
        }
    }

    /**
     * Aggregates over all samples of one horde run. Min/max fields keep extremes across samples.
     * The *Ticks fields count samples in which a condition held, not individual spiders.
     */
    private static final class HordeStats {
        int samples;
        int minCount = Integer.MAX_VALUE;
        int maxCount;
        int maxFloor;
        int maxWall;
        int maxCeiling;
        int wallOfSpidersTicks;
        int clumpTicks;
        int blockedTicks;
        int zeroSupportTicks;
        int routeZeroSupportTicks;
        int pressureTicks;
        int verticalSpreadTicks;
        double minPairDistance = Double.MAX_VALUE;
        double worstAverageNearest = Double.MAX_VALUE;
        double bestAverageNearest;
        double closestTargetDistance = Double.MAX_VALUE;
        double bestAverageTargetDistance = Double.MAX_VALUE;
        double maxYSpread;
        double maxZSpread;

        /**
         * Takes one snapshot of living spiders carrying the horde tag inside a box 72 blocks wide
         * on x (88 for FOREST), 36 vertical (40 for FOREST) and 36 on z. It classifies gripping
         * spiders by surface normal and records spread and distances. It also counts per-sample
         * conditions. Nearest-neighbour search compares every pair, so 80 spiders cost 80 × 79 =
         * 6,320 distance calls per tick.
         */
        void sample(ServerLevel level, BlockPos origin, int expectedCount, ServerPlayer player, HordeKind kind) {
            double xRange = kind == HordeKind.FOREST ? 88.0 : 72.0;
            double verticalRange = kind == HordeKind.FOREST ? 40.0 : 36.0;
            AABB bounds = new AABB(origin).m_82377_(xRange, verticalRange, 36.0);
            List<CaveStalkerEntity> spiders = level.m_6443_(CaveStalkerEntity.class, bounds,
                    spider -> spider.m_6084_() && spider.m_19880_().contains("cavestalker_horde_test"));
            int count = spiders.size();
            samples++;
            minCount = Math.min(minCount, count);
            maxCount = Math.max(maxCount, count);
            // An empty snapshot counts as a clump tick and leaves all spread and distance
            // aggregates untouched.
            if (count == 0) {
                clumpTicks++;
                return;
            }

            int floor = 0;
            int wall = 0;
            int ceiling = 0;
            int blocked = 0;
            int zeroSupport = 0;
            int routeZeroSupport = 0;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            double nearestSum = 0.0;
            double targetDistanceSum = 0.0;
            double sampleClosestTarget = Double.MAX_VALUE;
            int closePairs = 0;
            double sampleMinPair = Double.MAX_VALUE;

            for (int i = 0; i < spiders.size(); i++) {
                CaveStalkerEntity spider = spiders.get(i);
                SpiderLocomotionController locomotion = spider.locomotionController();
                Vec3 normal = locomotion.proceduralSurfaceNormal(spider);
                // Only gripping spiders are classified: normal y above 0.55 is floor, below -0.55
                // ceiling, and anything in between is wall.
                if (locomotion.proceduralPhysicalGrip(spider)) {
                    if (normal.f_82480_ > 0.55) {
                        floor++;
                    } else if (normal.f_82480_ < -0.55) {
                        ceiling++;
                    } else {
                        wall++;
                    }
                }
                if (locomotion.proceduralMoveBlocked(spider)) {
                    blocked++;
                }
                int supporting = locomotion.proceduralSupportingFeet(spider);
                if (supporting == 0) {
                    zeroSupport++;
                }
                if (locomotion.proceduralHasSurfaceRoute(spider) && supporting == 0) {
                    routeZeroSupport++;
                }
                minY = Math.min(minY, spider.m_20186_());
                maxY = Math.max(maxY, spider.m_20186_());
                minZ = Math.min(minZ, spider.m_20189_());
                maxZ = Math.max(maxZ, spider.m_20189_());

                double targetDistance = spider.m_20270_(player);
                targetDistanceSum += targetDistance;
                sampleClosestTarget = Math.min(sampleClosestTarget, targetDistance);

                double nearest = Double.MAX_VALUE;
                for (int j = 0; j < spiders.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    double distance = spider.m_20270_(spiders.get(j));
                    nearest = Math.min(nearest, distance);
                    // The j > i half counts each pair once, so closePairs is not doubled.
                    if (j > i) {
                        sampleMinPair = Math.min(sampleMinPair, distance);
                        if (distance < 1.15) {
                            closePairs++;
                        }
                    }
                }
                if (nearest < Double.MAX_VALUE) {
                    nearestSum += nearest;
                }
            }

            maxFloor = Math.max(maxFloor, floor);
            maxWall = Math.max(maxWall, wall);
            maxCeiling = Math.max(maxCeiling, ceiling);
            // A tick counts as blocked when more than max(2, count / 8) spiders are blocked. With
            // 50 live spiders the limit is 6, so 7 blocked spiders mark the tick.
            blockedTicks += blocked > Math.max(2, count / 8) ? 1 : 0;
            zeroSupportTicks += zeroSupport > 0 ? 1 : 0;
            routeZeroSupportTicks += routeZeroSupport > 0 ? 1 : 0;
            if (sampleMinPair < Double.MAX_VALUE) {
                minPairDistance = Math.min(minPairDistance, sampleMinPair);
            }
            // A lone spider has no neighbour, so the average becomes 999. This can never trigger
            // the averageNearest clump condition, and it raises bestAverageNearest.
            double averageNearest = count <= 1 ? 999.0 : nearestSum / count;
            worstAverageNearest = Math.min(worstAverageNearest, averageNearest);
            bestAverageNearest = Math.max(bestAverageNearest, averageNearest);
            double averageTargetDistance = targetDistanceSum / count;
            bestAverageTargetDistance = Math.min(bestAverageTargetDistance, averageTargetDistance);
            closestTargetDistance = Math.min(closestTargetDistance, sampleClosestTarget);
            maxYSpread = Math.max(maxYSpread, maxY - minY);
            maxZSpread = Math.max(maxZSpread, maxZ - minZ);

            // The thresholds use expectedCount rather than the live count. For 50 expected, a
            // wall-of-spiders tick needs ≥ 6 on floors, ≥ 8 on walls and ≥ 7 on ceilings, plus a Y
            // spread of at least 5 and a Z spread of at least 12.
            int minimumFloor = Math.max(2, expectedCount / 8);
            int minimumWall = Math.max(2, expectedCount / 6);
            int minimumCeiling = Math.max(2, expectedCount / 7);
            boolean usesSurfaces = floor >= minimumFloor && wall >= minimumWall && ceiling >= minimumCeiling;
            boolean broadShape = maxY - minY >= 5.0 && maxZ - minZ >= 12.0;
            if (usesSurfaces && broadShape) {
                wallOfSpidersTicks++;
            }
            // Vertical spread holds when enough spiders are on walls or the heights span 2.5,
            // together with a Z spread of at least 9.
            if ((wall >= Math.max(1, expectedCount / 12) || (maxY - minY) >= 2.5)
                    && (maxZ - minZ) >= 9.0) {
                verticalSpreadTicks++;
            }
            // Pressure needs a spider within 7 blocks of the player or an average player distance
            // of 20 or less.
            if (sampleClosestTarget <= 7.0 || averageTargetDistance <= 20.0) {
                pressureTicks++;
            }
            // A tick is a clump if any pair is closer than 0.70, there are too many pairs under
            // 1.15, or the average nearest distance is below 1.10.
            if (sampleMinPair < 0.70 || closePairs > Math.max(4, count / 3) || averageNearest < 1.10) {
                clumpTicks++;
            }
        }

        /**
         * With no samples, the verdict is false. Limits scale with samples. For 50 expected and
         * 560 samples, the cave rules need maxCount ≥ 35, maxWall ≥ 8, maxCeiling ≥ 7 and
         * wallTicks ≥ 70, with clump ≤ 140 and routeZeroSupport ≤ 112. The forest rules need
         * pressure ≥ 56 and vertical ≥ 31, with clump and blocked ≤ 186 and routeZeroSupport ≤
         * 140.
         */
        boolean passed(int expectedCount, HordeKind kind) {
            if (samples <= 0) {
                return false;
            }
            int neededCount = Math.max(1, (int) Math.floor(expectedCount * 0.70));
            if (kind == HordeKind.FOREST) {
                return maxCount >= neededCount
                        && pressureTicks >= Math.max(16, samples / 10)
                        && verticalSpreadTicks >= Math.max(6, samples / 18)
                        && clumpTicks <= Math.max(12, samples / 3)
                        && blockedTicks <= Math.max(18, samples / 3)
                        && routeZeroSupportTicks <= Math.max(12, samples / 4);
            }
            int neededWall = Math.max(2, expectedCount / 6);
            int neededCeiling = Math.max(2, expectedCount / 7);
            int neededWallTicks = Math.max(20, samples / 8);
            return maxCount >= neededCount
                    && maxWall >= neededWall
                    && maxCeiling >= neededCeiling
                    && wallOfSpidersTicks >= neededWallTicks
                    && clumpTicks <= Math.max(10, samples / 4)
                    && routeZeroSupportTicks <= Math.max(8, samples / 5);
        }

        /**
         * Sentinel start values are reported as 0 (count) or -1 (distances), so an unsampled run
         * prints readable numbers.
         */
        String summary(int expectedCount) {
            int safeMinCount = minCount == Integer.MAX_VALUE ? 0 : minCount;
            double safeMinPair = minPairDistance == Double.MAX_VALUE ? -1.0 : minPairDistance;
            double safeWorstAverageNearest = worstAverageNearest == Double.MAX_VALUE ? -1.0 : worstAverageNearest;
            double safeClosestTarget = closestTargetDistance == Double.MAX_VALUE ? -1.0 : closestTargetDistance;
            double safeBestAverageTarget = bestAverageTargetDistance == Double.MAX_VALUE ? -1.0 : bestAverageTargetDistance;
            return String.format(Locale.ROOT,
                    "samples=%d, count=%d-%d/%d, maxSurfaces=f%d/w%d/c%d, wallTicks=%d, pressureTicks=%d, verticalTicks=%d, clumpTicks=%d, blockedTicks=%d, zeroSupport=%d, routeZeroSupport=%d, minPair=%.2f, worstAvgNearest=%.2f, bestAvgNearest=%.2f, closestTarget=%.2f, bestAvgTarget=%.2f, maxYSpread=%.2f, maxZSpread=%.2f",
                    samples, safeMinCount, maxCount, expectedCount, maxFloor, maxWall, maxCeiling,
                    wallOfSpidersTicks, pressureTicks, verticalSpreadTicks, clumpTicks, blockedTicks, zeroSupportTicks,
                    routeZeroSupportTicks, safeMinPair, safeWorstAverageNearest, bestAverageNearest,
                    safeClosestTarget, safeBestAverageTarget, maxYSpread, maxZSpread);
        }
    }

    /**
     * Phase runner against a pinned fake-player target, needing no live player. stopServerWhenDone
     * is true only on the autostart path. In that case m_7570_(false) is called on the server
     * after the final stop().
     */
    private static final class HeadlessRun {
        final ServerLevel level;
        final BlockPos origin;
        final boolean stopServerWhenDone;
        final int phaseLimit;
        int phaseIndex = -1;
        int phaseTick;
        int pass;
        int fail;
        CaveStalkerEntity spider;
        LivingEntity target;
        PhaseStats stats = new PhaseStats();

        HeadlessRun(ServerLevel level, BlockPos origin, boolean stopServerWhenDone) {
            this(level, origin, stopServerWhenDone, PHASES.length);
        }

        HeadlessRun(ServerLevel level, BlockPos origin, boolean stopServerWhenDone, int phaseLimit) {
            this.level = level;
            this.origin = origin;
            this.stopServerWhenDone = stopServerWhenDone;
            this.phaseLimit = Math.max(1, Math.min(PHASES.length, phaseLimit));
        }

        /**
         * Follows the same phase timing as Run.tick but never checks for a player. The target is
         * re-pinned before sampling each tick, and sampling also requires the target to be alive.
         */
        boolean tick() {
            if (phaseIndex < 0 || phaseTick >= PHASES[phaseIndex].durationTicks) {
                if (phaseIndex >= 0) {
                    finishPhase();
                }
                phaseIndex++;
                if (phaseIndex >= phaseLimit) {
                    stop("Finished headless automated test rig. Pass=" + pass + " Fail=" + fail + ".");
                    if (stopServerWhenDone) {
                        level.m_7654_().m_7570_(false);
                    }
                    return true;
                }
                startPhase();
            }

            phaseTick++;
            if (target != null && target.m_6084_()) {
                pinHeadlessTarget(target, origin, PHASES[phaseIndex]);
            }
            if (spider != null && spider.m_6084_() && target != null && target.m_6084_()
                    && (PHASES[phaseIndex].route == PhaseRoute.FALL || phaseTick > 15)) {
                stats.sample(spider, target, origin, PHASES[phaseIndex]);
            }
            return false;
        }

        /**
         * The target is spawned first because the spider aims at it. If spawnTarget returns null,
         * the phase has no spider, takes no samples and fails on reach.
         */
        void startPhase() {
            Phase phase = PHASES[phaseIndex];
            phaseTick = 0;
            stats = new PhaseStats();
            killTestSpiders(level, origin, true);
            killTestTargets(level, origin);

            target = spawnTarget(level, origin, phase);
            spider = target == null ? null : spawnSpider(level, target, origin, phase);
            announce(level, "Headless phase " + (phaseIndex + 1) + "/" + phaseLimit + ": "
                    + phase.name + ".");
        }

        /**
         * Uses the same four criteria as Run.finishPhase; the verdict is only announced, since
         * there is no player to message.
         */
        void finishPhase() {
            Phase phase = PHASES[phaseIndex];
            boolean reached = stats.minDistance <= phase.passDistance;
            boolean surface = !phase.expectsSurface || stats.surfaceTicks >= 12;
            boolean route = phaseRoutePassed(phase, stats);
            boolean stable = phaseStable(phase, stats);
            boolean ok = reached && surface && route && stable;
            if (ok) {
                pass++;
            } else {
                fail++;
            }
            announce(level, "Headless " + phase.name + ": " + (ok ? "PASS" : "FAIL")
                    + " (" + stats.summary() + ")");
        }

        String status() {
            String phaseName = phaseIndex >= 0 && phaseIndex < PHASES.length ? PHASES[phaseIndex].name : "not started";
            return "Headless Cave Stalker test rig: phase=" + phaseName + ", tick=" + phaseTick + ", pass=" + pass
                    + ", fail=" + fail + ", " + stats.summary();
        }

        /**
         * Besides sweeping spiders and targets, this releases the chunks forced by headless or the
         * autostart, so every path that ends a HeadlessRun through stop() unforces its course.
         */
        void stop(String reason) {
            killTestSpiders(level, origin, true);
            killTestTargets(level, origin);
            forceCourseChunks(level, origin, false);
            announce(level, reason);
        }
    }
}
