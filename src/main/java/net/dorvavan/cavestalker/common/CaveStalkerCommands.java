/*
 * Builds the "cavestalker" Brigadier command tree when Forge fires RegisterCommandsEvent, and
 * implements each branch as a static handler. Most handlers first call nearest to pick the closest
 * living CaveStalkerEntity within 48 units of the command source, apply one change to it, and send
 * a confirmation. spawn and swarm instead create new entities around the executing player, and the
 * test branches pass their context straight to CaveStalkerTestRig. Presets, debug modes and
 * options are resolved by helper types, and a failed lookup becomes one of four shared command
 * exceptions. No mutable state is kept between calls.
 */
package net.dorvavan.cavestalker.common;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.dorvavan.cavestalker.common.procedural.ProceduralPivotMode;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderPreset;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Each handler returns the integer Brigadier reports as the command result: 1 for a single applied
 * change, 0 for a soft failure such as cling finding no surface, and swarm's actual spawn count.
 */
public final class CaveStalkerCommands {
    /**
     * The four exception types are built once and reused; handlers call create() to raise a fresh
     * CommandSyntaxException with the fixed message. The 48 in this text is only prose, so it must
     * be kept in step with the 48.0 used in nearest.
     */
    private static final SimpleCommandExceptionType NO_STALKER = new SimpleCommandExceptionType(Component.m_237113_("No cave stalker within 48 blocks."));
    private static final SimpleCommandExceptionType BAD_DEBUG = new SimpleCommandExceptionType(Component.m_237113_("Unknown cave stalker debug mode."));
    private static final SimpleCommandExceptionType BAD_PRESET = new SimpleCommandExceptionType(Component.m_237113_("Unknown procedural spider preset."));
    /**
     * BAD_OPTION is also the error for a direction vector that fails the 1.0E-6 check in
     * applySourceDirection, not only for unknown options.
     */
    private static final SimpleCommandExceptionType BAD_OPTION = new SimpleCommandExceptionType(Component.m_237113_("Unknown cave stalker option or invalid option value."));

    private CaveStalkerCommands() {}

    /**
     * Runs per registration event and only wires parsing and defaults; behaviour lives in the
     * handlers below. The argument bounds here are the only checks on numbers: scale is limited to
     * 0.70–1.85 wherever it appears, swarm count to 1–64, swarm radius to 2.0–24.0, segment_count
     * to 1–8, segment_length to 0.25–3.0 and test counts to 4–80. Target coordinates, direction
     * components and fall height are unbounded.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Optional arguments nest, so shorter forms fill in defaults: swarm alone uses 12 stalkers
        // at radius 7.0 and scale 1.0f, and radius can only be given after count. target and
        // comehere pass -1.0 when distance is omitted, a sentinel the handlers can tell apart
        // because the distance argument cannot go below 0.0. The requires predicate sits on the
        // root, so it applies to every branch alike.
        dispatcher.register(Commands.m_82127_("cavestalker")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(context -> spawn(context, 1.0f))
                        .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.70f, 1.85f))
                                .executes(context -> spawn(context, FloatArgumentType.getFloat(context, "scale")))))
                .then(Commands.m_82127_("swarm")
                        .executes(context -> swarm(context, 12, 7.0, 1.0f))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                .executes(context -> swarm(context, IntegerArgumentType.getInteger(context, "count"), 7.0, 1.0f))
                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(2.0, 24.0))
                                        .executes(context -> swarm(context, IntegerArgumentType.getInteger(context, "count"), DoubleArgumentType.getDouble(context, "radius"), 1.0f))
                                        .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.70f, 1.85f))
                                                .executes(context -> swarm(context, IntegerArgumentType.getInteger(context, "count"), DoubleArgumentType.getDouble(context, "radius"), FloatArgumentType.getFloat(context, "scale")))))))
                .then(Commands.m_82127_("freeze")
                        .executes(context -> freeze(context, true)))
                .then(Commands.m_82127_("unfreeze")
                        .executes(context -> freeze(context, false)))
                .then(Commands.m_82127_("cling")
                        .executes(CaveStalkerCommands::cling))
                .then(Commands.m_82127_("aggro")
                        .executes(CaveStalkerCommands::aggro))
                .then(Commands.m_82127_("walk")
                        .executes(context -> gallop(context, false)))
                .then(Commands.m_82127_("gallop")
                        .executes(context -> gallop(context, true)))
                .then(Commands.m_82127_("target")
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                                .executes(context -> sourceTarget(context, -1.0))
                                                .then(Commands.m_82129_("distance", DoubleArgumentType.doubleArg(0.0))
                                                        .executes(context -> sourceTarget(context, DoubleArgumentType.getDouble(context, "distance"))))))))
                .then(Commands.m_82127_("direction")
                        .then(Commands.m_82127_("look")
                                .executes(CaveStalkerCommands::sourceDirectionLook))
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                                .executes(CaveStalkerCommands::sourceDirection)))))
                .then(Commands.m_82127_("comehere")
                        .executes(context -> sourceComeHere(context, -1.0))
                        .then(Commands.m_82129_("distance", DoubleArgumentType.doubleArg(0.0))
                                .executes(context -> sourceComeHere(context, DoubleArgumentType.getDouble(context, "distance")))))
                .then(Commands.m_82127_("stopcontrol")
                        .executes(CaveStalkerCommands::stopSourceControl))
                .then(Commands.m_82127_("preset")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(ProceduralSpiderPreset.names(), builder))
                                .executes(CaveStalkerCommands::presetDefault)
                                .then(Commands.m_82129_("segment_count", IntegerArgumentType.integer(1, 8))
                                        .executes(CaveStalkerCommands::presetWithCount)
                                        .then(Commands.m_82129_("segment_length", DoubleArgumentType.doubleArg(0.25, 3.0))
                                                .executes(CaveStalkerCommands::presetWithCountAndLength)))))
                .then(Commands.m_82127_("surface")
                        .then(Commands.m_82127_("source")
                                .executes(context -> surface(context, ProceduralPivotMode.Y_AXIS, ProceduralPivotMode.SPIDER_ORIENTATION, "source")))
                        .then(Commands.m_82127_("flat")
                                .executes(context -> surface(context, ProceduralPivotMode.Y_AXIS, ProceduralPivotMode.SPIDER_ORIENTATION, "flat")))
                        .then(Commands.m_82127_("spider")
                                .executes(context -> surface(context, ProceduralPivotMode.SPIDER_ORIENTATION, ProceduralPivotMode.SPIDER_ORIENTATION, "spider")))
                        .then(Commands.m_82127_("ground")
                                .executes(context -> surface(context, ProceduralPivotMode.GROUND_ORIENTATION, ProceduralPivotMode.GROUND_ORIENTATION, "ground")))
                        .then(Commands.m_82127_("pillar")
                                .executes(context -> surface(context, ProceduralPivotMode.GROUND_ORIENTATION, ProceduralPivotMode.SPIDER_ORIENTATION, "pillar"))))
                .then(Commands.m_82127_("options")
                        .then(Commands.m_82129_("target", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(SpiderLocomotionController.optionTargets(), builder))
                                .then(Commands.m_82129_("option", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(SpiderLocomotionController.optionNames(), builder))
                                        .executes(CaveStalkerCommands::optionGet)
                                        .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> optionValueSuggestions(StringArgumentType.getString(context, "option"), builder))
                                                .executes(CaveStalkerCommands::optionSet)))))
                .then(Commands.m_82127_("pose")
                        .then(Commands.m_82127_("neutral")
                                .executes(CaveStalkerCommands::neutralPose)))
                .then(Commands.m_82127_("splay")
                        .executes(CaveStalkerCommands::splay))
                .then(Commands.m_82127_("fall")
                        .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg())
                                .executes(CaveStalkerCommands::fall)))
                .then(Commands.m_82127_("scale")
                        .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.70f, 1.85f))
                                .executes(CaveStalkerCommands::scaleNearest)))
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82127_("run")
                                .executes(CaveStalkerTestRig::run))
                        .then(Commands.m_82127_("flat")
                                .executes(CaveStalkerTestRig::flat))
                        .then(Commands.m_82127_("headless")
                                .executes(CaveStalkerTestRig::headless))
                        .then(Commands.m_82127_("headless_flat")
                                .executes(CaveStalkerTestRig::headlessFlat))
                        .then(Commands.m_82127_("build")
                                .executes(CaveStalkerTestRig::buildOnly))
                        .then(Commands.m_82127_("horde")
                                .executes(context -> CaveStalkerTestRig.horde(context, 50))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(4, 80))
                                        .executes(context -> CaveStalkerTestRig.horde(context, IntegerArgumentType.getInteger(context, "count")))))
                        .then(Commands.m_82127_("forest")
                                .executes(context -> CaveStalkerTestRig.forest(context, 32))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(4, 80))
                                        .executes(context -> CaveStalkerTestRig.forest(context, IntegerArgumentType.getInteger(context, "count")))))
                        .then(Commands.m_82127_("status")
                                .executes(CaveStalkerTestRig::status))
                        .then(Commands.m_82127_("stop")
                                .executes(CaveStalkerTestRig::stop)))
                .then(Commands.m_82127_("debug")
                        .executes(context -> debug(context, SpiderDebugMode.ALL))
                        .then(Commands.m_82127_("off").executes(context -> debug(context, SpiderDebugMode.OFF)))
                        .then(Commands.m_82127_("anchors").executes(context -> debug(context, SpiderDebugMode.ANCHORS)))
                        .then(Commands.m_82127_("gait").executes(context -> debug(context, SpiderDebugMode.GAIT)))
                        .then(Commands.m_82127_("support").executes(context -> debug(context, SpiderDebugMode.SUPPORT)))
                        .then(Commands.m_82127_("all").executes(context -> debug(context, SpiderDebugMode.ALL)))
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(Arrays.stream(SpiderDebugMode.values()).map(mode -> mode.name().toLowerCase(Locale.ROOT)), builder))
                                .executes(CaveStalkerCommands::debugNamed)))
                .then(Commands.m_82127_("dust")
                        .executes(CaveStalkerCommands::dust))
                .then(Commands.m_82127_("locomotion")
                        .executes(CaveStalkerCommands::locomotion)));
    }

    /**
     * Places one stalker 5.0 units from the player along look, at the player's height plus
     * bodyClearance. It then snaps the stalker to a crawl surface, sets pivot modes and debug off,
     * aims it at the player and finally adds it to the level. Returns 0 without feedback if the
     * entity type yields null.
     */
    private static int spawn(CommandContext<CommandSourceStack> context, float scale) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        CaveStalkerEntity stalker = CSContent.CAVE_STALKER.get().m_20615_(level);
        if (stalker == null) {
            return 0;
        }

        // When the first candidate for look fails the 1.0E-3 threshold, a replacement is built
        // from the player's m_146908_ value, so spawning still has a heading to use.
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() < 1.0E-3) {
            look = Vec3.m_82498_(0.0f, player.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        look = look.m_82541_();
        // Only spawn.f_82479_ and spawn.f_82481_ are used below; the middle coordinate comes from
        // player.m_20186_() plus bodyClearance instead.
        Vec3 spawn = player.m_20182_().m_82549_(look.m_82490_(5.0));
        stalker.setVisualScale(scale);
        // Clearance grows with the visual scale: 0.54 at scale 1.0, about 0.378 at the 0.70
        // minimum and 0.999 at the 1.85 maximum.
        double bodyClearance = 0.54 * scale;
        stalker.m_7678_(spawn.f_82479_, player.m_20186_() + bodyClearance, spawn.f_82481_, player.m_146908_() + 180.0f, 0.0f);
        // Passing false here contrasts with cling, which passes true and reports the boolean
        // result; spawn ignores whether a surface was found.
        stalker.snapToNearbyCrawlSurface(false);
        stalker.setProceduralPivotModes(ProceduralPivotMode.Y_AXIS, ProceduralPivotMode.SPIDER_ORIENTATION);
        stalker.m_21530_();
        stalker.setDebugMode(SpiderDebugMode.OFF);
        stalker.m_6710_(player);
        stalker.forceAggroAt(player);
        // Adding to the level is the last step, so every setting above is already on the entity
        // when it joins the world.
        level.m_7967_(stalker);
        source.m_288197_(() -> Component.m_237113_("Spawned cave stalker spider."), true);
        return 1;
    }

    /**
     * Lays count stalkers on a fan around the player and returns how many were actually created.
     * Null results from the entity type are skipped without counting, so the return value and the
     * feedback can be lower than count, down to 0, and feedback is still sent.
     */
    private static int swarm(CommandContext<CommandSourceStack> context, int count, double radius, float scale) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() < 1.0E-3) {
            look = Vec3.m_82498_(0.0f, player.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        look = look.m_82541_();
        // side is look with its first and third fields swapped, one negated and the middle set to
        // 0, which makes its dot product with look zero: for look (0.6, 0, 0.8), side is (-0.8, 0,
        // 0.6).
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        double bodyClearance = 0.54 * scale;

        // spawned counts only stalkers that reached the level. The loop index i still advances on
        // a skip, so each stalker's slot on the fan stays fixed.
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            CaveStalkerEntity stalker = CSContent.CAVE_STALKER.get().m_20615_(level);
            if (stalker == null) {
                continue;
            }
            // fraction runs from 0.0 to 1.0 across the loop; a lone stalker gets 0.5, which
            // centres it, and the count <= 1 guard avoids dividing by zero in count - 1.
            double fraction = count <= 1 ? 0.5 : (double) i / (count - 1);
            // The fan spans 230 degrees, from -115 to +115: with count 12, i = 0 sits at -115, i =
            // 11 at +115, and neighbours are about 20.9 degrees apart. A fraction of 0.5 gives 0
            // degrees.
            double arc = Math.toRadians(-115.0 + 230.0 * fraction);
            // Distances cycle in lanes of five to stagger the ring. The multiplier is 0.66 + 0.34
            // * (i % 5) / 4, so with radius 7.0, i = 0 and i = 5 sit at 4.62, i = 2 at 5.81 and i
            // = 4 at the full 7.0. The 4.0 literal keeps the division in floating point.
            double laneRadius = radius * (0.66 + 0.34 * ((i % 5) / 4.0));
            // cos(arc) weights look and sin(arc) weights side, so arc 0 lies straight along look
            // and ±90 degrees lie along side in either direction. Past 90 the cosine turns
            // negative, so the two ends of the fan curl back past the player.
            Vec3 offset = look.m_82490_(Math.cos(arc) * laneRadius).m_82549_(side.m_82490_(Math.sin(arc) * laneRadius));
            Vec3 spawn = player.m_20182_().m_82549_(offset);
            stalker.setVisualScale(scale);

            stalker.setProceduralPivotModes(ProceduralPivotMode.Y_AXIS, ProceduralPivotMode.SPIDER_ORIENTATION);
            stalker.m_21530_();
            stalker.setDebugMode(SpiderDebugMode.OFF);
            stalker.m_6710_(player);
            stalker.forceAggroAt(player);
            // Only swarm members receive the string cavestalker_swarm_test through m_20049_;
            // stalkers made by spawn do not.
            stalker.m_20049_("cavestalker_swarm_test");

            // Try a few heights around the player until the body fits without collision.
            boolean placed = false;
            // Heights are tried closest first, alternating below and above (0, -1, 1, -2, 2, 3),
            // and the first one for which level.m_45756_ returns true is kept. bodyClearance is
            // added on top of each offset.
            for (int yOffset : new int[] { 0, -1, 1, -2, 2, 3 }) {
                stalker.m_7678_(spawn.f_82479_, player.m_20186_() + yOffset + bodyClearance, spawn.f_82481_, player.m_146908_() + 180.0f, 0.0f);
                if (level.m_45756_(stalker, stalker.m_20191_())) {
                    placed = true;
                    break;
                }
            }
            // If no candidate height passes, the stalker falls back to the player's height plus
            // bodyClearance, the same placement spawn uses. It is still snapped and added, not
            // discarded.
            if (!placed) {
                stalker.m_7678_(spawn.f_82479_, player.m_20186_() + bodyClearance, spawn.f_82481_, player.m_146908_() + 180.0f, 0.0f);
            }
            stalker.snapToNearbyCrawlSurface(false);
            level.m_7967_(stalker);
            spawned++;
        }

        // The feedback lambda can only capture an effectively final local, hence this copy of
        // spawned. radius and scale are printed through fmt with two decimals.
        final int result = spawned;
        source.m_288197_(() -> Component.m_237113_("Spawned cave stalker swarm: " + result + " at radius " + fmt(radius) + ", scale " + fmt(scale) + "."), true);
        return spawned;
    }

    /**
     * freeze and unfreeze share this handler; the boolean picks both the value passed to setFrozen
     * and the feedback wording.
     */
    private static int freeze(CommandContext<CommandSourceStack> context, boolean frozen) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setFrozen(frozen);
        context.getSource().m_288197_(() -> Component.m_237113_(frozen ? "Frozen nearest cave stalker." : "Unfrozen nearest cave stalker."), true);
        return 1;
    }

    /**
     * Unlike the other handlers, cling returns 0 when snapToNearbyCrawlSurface(true) reports no
     * surface, so the command counts as failed even though feedback is still sent.
     */
    private static int cling(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        boolean ok = stalker.snapToNearbyCrawlSurface(true);
        context.getSource().m_288197_(() -> Component.m_237113_(ok ? "Stuck nearest cave stalker to the nearest wall/ceiling (cling test)." : "No wall/ceiling crawl surface within reach."), true);
        return ok ? 1 : 0;
    }

    /**
     * setFrozen(false) runs first, so a stalker left frozen by freeze or pose neutral is released
     * when aggro is forced. forceAggro takes no target here, unlike spawn, which passes the player
     * to forceAggroAt.
     */
    private static int aggro(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setFrozen(false);
        stalker.forceAggro();
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker forced to aggro the nearest player, including creative."), true);
        return 1;
    }

    /**
     * walk and gallop both land here; walk passes false to setForceGallop and gallop passes true.
     */
    private static int gallop(CommandContext<CommandSourceStack> context, boolean gallop) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setForceGallop(gallop);
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker procedural gait: " + (gallop ? "gallop" : "walk") + "."), true);
        return 1;
    }

    /**
     * Reads x, y and z as an absolute target point. When distance is the -1.0 sentinel, the stop
     * distance becomes the stalker's current procedural body height. The stalker is unfrozen
     * before the target is handed over.
     */
    private static int sourceTarget(CommandContext<CommandSourceStack> context, double distance) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        Vec3 target = new Vec3(
            DoubleArgumentType.getDouble(context, "x"),
            DoubleArgumentType.getDouble(context, "y"),
            DoubleArgumentType.getDouble(context, "z"));
        // Example: target 10 64 10 with no distance and a body height of 0.6 sets stopDistance to
        // 0.6. An explicit 0 stays 0, because only negative values trigger the fallback.
        double stopDistance = distance >= 0.0 ? distance : stalker.currentProceduralBodyHeight();
        stalker.setFrozen(false);
        stalker.setSourceTarget(target, stopDistance);
        context.getSource().m_288197_(() -> Component.m_237113_(
            "Nearest cave stalker using source TargetBehaviour toward ("
                + fmt(target.f_82479_) + "," + fmt(target.f_82480_) + "," + fmt(target.f_82481_)
                + ") at distance " + fmt(stopDistance) + "."), true);
        return 1;
    }

    /**
     * Starts from the player's m_20154_ vector with the same (1.0, 0.0, 1.0) multiply and
     * m_146908_ fallback as spawn, but with a tighter 1.0E-6 threshold.
     */
    private static int sourceDirectionLook(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        Vec3 direction = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (direction.m_82556_() < 1.0E-6) {
            direction = Vec3.m_82498_(0.0f, player.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        return applySourceDirection(context, direction);
    }

    /**
     * Takes the three components exactly as typed. They are unbounded, so a zero vector reaches
     * applySourceDirection and is rejected there.
     */
    private static int sourceDirection(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Vec3 direction = new Vec3(
            DoubleArgumentType.getDouble(context, "x"),
            DoubleArgumentType.getDouble(context, "y"),
            DoubleArgumentType.getDouble(context, "z"));
        return applySourceDirection(context, direction);
    }

    /**
     * Shared by both direction forms. The threshold test runs before nearest, so a degenerate
     * vector fails with BAD_OPTION even when no stalker is in range.
     */
    private static int applySourceDirection(CommandContext<CommandSourceStack> context, Vec3 direction) throws CommandSyntaxException {
        if (direction.m_82556_() < 1.0E-6) {
            throw BAD_OPTION.create();
        }
        CaveStalkerEntity stalker = nearest(context.getSource());
        Vec3 normalized = direction.m_82541_();
        stalker.setFrozen(false);
        // The normalised vector is passed as both arguments of setSourceDirection.
        stalker.setSourceDirection(normalized, normalized);
        context.getSource().m_288197_(() -> Component.m_237113_(
            "Nearest cave stalker using source DirectionBehaviour ("
                + fmt(normalized.f_82479_) + "," + fmt(normalized.f_82480_) + "," + fmt(normalized.f_82481_) + ")."), true);
        return 1;
    }

    /**
     * Hands the player's m_146892_ point to setSourceTarget, the same call target uses. comehere
     * is therefore target with that point filled in and a different default stop distance.
     */
    private static int sourceComeHere(CommandContext<CommandSourceStack> context, double distance) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        CaveStalkerEntity stalker = nearest(context.getSource());
        double bodyHeight = stalker.currentProceduralBodyHeight();
        // Without an explicit distance, the stop distance is twice the body height: a body height
        // of 0.6 gives 1.2. An explicit 0 is kept as 0.
        double stopDistance = distance >= 0.0 ? distance : bodyHeight * 2.0;
        stalker.setFrozen(false);
        stalker.setSourceTarget(player.m_146892_(), stopDistance);
        context.getSource().m_288197_(() -> Component.m_237113_(
            "Nearest cave stalker using source Come Here at distance " + fmt(stopDistance) + "."), true);
        return 1;
    }

    /**
     * Calls clearSourceControl on the nearest stalker; it is the counterpart of target, direction
     * and comehere, which all set source control.
     */
    private static int stopSourceControl(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.clearSourceControl();
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker source control cleared."), true);
        return 1;
    }

    /**
     * The three preset entries differ only in which values come from arguments. Without
     * segment_count the preset's own defaultSegmentCount is used, and segment_length is 1.0
     * whenever it is omitted.
     */
    private static int presetDefault(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ProceduralSpiderPreset preset = readPreset(context);
        return applyPreset(context, preset, preset.defaultSegmentCount(), 1.0);
    }

    private static int presetWithCount(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ProceduralSpiderPreset preset = readPreset(context);
        return applyPreset(context, preset, IntegerArgumentType.getInteger(context, "segment_count"), 1.0);
    }

    private static int presetWithCountAndLength(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ProceduralSpiderPreset preset = readPreset(context);
        return applyPreset(context, preset, IntegerArgumentType.getInteger(context, "segment_count"), DoubleArgumentType.getDouble(context, "segment_length"));
    }

    /**
     * Suggestions come from ProceduralSpiderPreset.names(), but word() accepts any token, so
     * unknown names reach byName. Its IllegalArgumentException is turned into BAD_PRESET, so the
     * player sees a command error.
     */
    private static ProceduralSpiderPreset readPreset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        try {
            return ProceduralSpiderPreset.byName(StringArgumentType.getString(context, "name"));
        } catch (IllegalArgumentException ex) {
            throw BAD_PRESET.create();
        }
    }

    /**
     * segmentLength is narrowed to float for setProceduralPreset, while the feedback prints the
     * double through fmt, so 1.5 shows as 1.50.
     */
    private static int applyPreset(CommandContext<CommandSourceStack> context, ProceduralSpiderPreset preset, int segmentCount, double segmentLength) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setProceduralPreset(preset, segmentCount, (float) segmentLength);
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker preset: " + preset.id + " " + segmentCount + " " + fmt(segmentLength) + "."), true);
        return 1;
    }

    /**
     * scanPivot and chainPivot are passed in that order to setProceduralPivotModes. source and
     * flat send the same pair, Y_AXIS then SPIDER_ORIENTATION, which is also the pair spawn and
     * swarm set, and they differ only in the echoed name. spider uses SPIDER_ORIENTATION twice,
     * ground uses GROUND_ORIENTATION twice, and pillar uses GROUND_ORIENTATION then
     * SPIDER_ORIENTATION.
     */
    private static int surface(CommandContext<CommandSourceStack> context, ProceduralPivotMode scanPivot, ProceduralPivotMode chainPivot, String name) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setProceduralPivotModes(scanPivot, chainPivot);
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker procedural surface mode: " + name + "."), true);
        return 1;
    }

    /**
     * The locomotion controller both checks and formats the option. A null reply is treated as
     * failure and becomes BAD_OPTION; any other text is sent as it is.
     */
    private static int optionGet(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        String target = StringArgumentType.getString(context, "target");
        String option = StringArgumentType.getString(context, "option");
        String message = stalker.locomotionController().proceduralOption(stalker, target, option);
        if (message == null) {
            throw BAD_OPTION.create();
        }
        // Reads pass false as the second argument of m_288197_, while optionSet passes true.
        context.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /**
     * value comes from a greedyString argument, so it takes the rest of the input line, spaces
     * included, and goes unchanged to setProceduralOption. A null reply again becomes BAD_OPTION.
     */
    private static int optionSet(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        String target = StringArgumentType.getString(context, "target");
        String option = StringArgumentType.getString(context, "option");
        String value = StringArgumentType.getString(context, "value");
        String message = stalker.locomotionController().setProceduralOption(stalker, target, option, value);
        if (message == null) {
            throw BAD_OPTION.create();
        }
        context.getSource().m_288197_(() -> Component.m_237113_(message), true);
        return 1;
    }

    /**
     * Offers values based on the option name alone and never validates them; anything typed still
     * goes to setProceduralOption.
     */
    private static CompletableFuture<Suggestions> optionValueSuggestions(String option, SuggestionsBuilder builder) {
        // Underscores and hyphens are dropped and case is folded with Locale.ROOT, so
        // leg_scan-Alternative_Ground and LegScanAlternativeGround both become
        // legscanalternativeground.
        String normalized = option.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        // Any option whose normalised name ends in pivotmode, such as chain_pivot_mode, is offered
        // the three pivot names in this spelling.
        if (normalized.endsWith("pivotmode")) {
            return SharedSuggestionProvider.m_82970_(List.of("YAxis", "SpiderOrientation", "GroundOrientation"), builder);
        }
        // These four normalised names are offered true and false.
        if (normalized.equals("legscanalternativeground")
            || normalized.equals("uselegacynormalforce")
            || normalized.equals("disableadvancedrotation")
            || normalized.equals("straightenlegs")) {
            return SharedSuggestionProvider.m_82970_(List.of("true", "false"), builder);
        }
        // Every other option falls through to an empty suggestion list.
        return SharedSuggestionProvider.m_82970_(List.of(), builder);
    }

    /**
     * Freezes the nearest stalker, passes null to m_6710_ and switches debug off. m_6710_ is the
     * same call spawn makes with the player. The feedback points to unfreeze, which clears the
     * frozen flag through the same setFrozen.
     */
    private static int neutralPose(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setFrozen(true);
        stalker.m_6710_(null);
        stalker.setDebugMode(SpiderDebugMode.OFF);
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker frozen in neutral pose. Use /cavestalker unfreeze to resume."), true);
        return 1;
    }

    /**
     * Delegates to splayProceduralLegs on the nearest stalker; the frozen flag is not touched
     * here.
     */
    private static int splay(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.splayProceduralLegs();
        context.getSource().m_288197_(() -> Component.m_237113_("Nearest cave stalker legs splayed and re-solving."), true);
        return 1;
    }

    /**
     * height is unbounded, so negative values are accepted. It goes only into the middle argument
     * of m_82520_ on the stalker's m_20182_ value, and the result is passed to teleportProcedural
     * rather than the m_7678_ call spawn uses.
     */
    private static int fall(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        double height = DoubleArgumentType.getDouble(context, "height");
        stalker.teleportProcedural(stalker.m_20182_().m_82520_(0.0, height, 0.0));
        context.getSource().m_288197_(() -> Component.m_237113_("Teleported nearest cave stalker up by " + fmt(height) + " blocks."), true);
        return 1;
    }

    /**
     * Uses the same 0.70–1.85 range as spawn. The feedback concatenates the raw float instead of
     * using fmt, so 1.2 prints as 1.2, not 1.20.
     */
    private static int scaleNearest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        float scale = FloatArgumentType.getFloat(context, "scale");
        stalker.setVisualScale(scale);
        context.getSource().m_288197_(() -> Component.m_237113_("Set nearest cave stalker scale to " + scale + "."), true);
        return 1;
    }

    /**
     * Turns an IllegalArgumentException from SpiderDebugMode.byName into BAD_DEBUG. The
     * suggestions list every enum constant lowercased with Locale.ROOT, alongside the separately
     * declared off, anchors, gait, support and all branches.
     */
    private static int debugNamed(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String raw = StringArgumentType.getString(context, "mode");
        try {
            return debug(context, SpiderDebugMode.byName(raw));
        } catch (IllegalArgumentException ex) {
            throw BAD_DEBUG.create();
        }
    }

    /**
     * debug with no argument reaches here with ALL. The feedback lowercases the enum name, so
     * SUPPORT shows as support.
     */
    private static int debug(CommandContext<CommandSourceStack> context, SpiderDebugMode mode) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.setDebugMode(mode);
        context.getSource().m_288197_(() -> Component.m_237113_("Cave stalker debug mode: " + mode.name().toLowerCase(Locale.ROOT) + "."), true);
        return 1;
    }

    /**
     * Calls spawnDebugDust on the nearest stalker and reports with false as the second m_288197_
     * argument.
     */
    private static int dust(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        stalker.spawnDebugDust();
        context.getSource().m_288197_(() -> Component.m_237113_("Marked cave stalker Phase 1 contacts."), false);
        return 1;
    }

    /**
     * Gathers values from the locomotion controller, its balance controller and puppet, and the
     * leg rig, then sends two lines: a comma-separated state summary and a separate per-leg
     * summary.
     */
    private static int locomotion(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CaveStalkerEntity stalker = nearest(context.getSource());
        SpiderBalanceController balance = stalker.locomotionController().balance();
        SpiderLegRig rig = stalker.legController();
        LivingEntity target = stalker.m_5448_();
        Vec3 body = stalker.locomotionController().puppet().bodyWorldPosition();
        Vec3 support = balance.supportCenter();
        // The state name is lowercased with Locale.ROOT, target prints none when m_5448_ returned
        // null, the body and support vectors are printed component by component through fmt, and
        // the remaining fields are the helpers' own values joined in this order.
        context.getSource().m_288197_(() -> Component.m_237113_(
            "state=" + stalker.locomotionController().state().name().toLowerCase(Locale.ROOT)
                + ", validPlanted=" + balance.validFeet()
                + ", moving=" + rig.movingFeet()
                + ", searching=" + rig.searchingFeet()
                + ", gaitPhase=" + rig.gaitPhase()
                + ", body=(" + fmt(body.f_82479_) + "," + fmt(body.f_82480_) + "," + fmt(body.f_82481_) + ")"
                + ", support=(" + fmt(support.f_82479_) + "," + fmt(support.f_82480_) + "," + fmt(support.f_82481_) + ")"
                + ", bodyHeightError=" + fmt(balance.bodyHeightError())
                + ", target=" + (target == null ? "none" : target.m_7755_().getString())
                + ", biteCooldown=" + stalker.biteCooldownForDebug()
                + ", " + stalker.hordeDiagnosticsForDebug()
                + ", probe={" + rig.probeSummary() + "}"
                + ", recovery=" + rig.lastRecoveryNeeded()
                + ", gaitDecision=" + rig.lastGaitDecision()
                + ", " + stalker.locomotionController().puppet().diagnosticSummary()), false);
        // The per-leg summary is sent as a second message with the same false flag.
        context.getSource().m_288197_(() -> Component.m_237113_("legs=" + rig.legDiagnosticSummary(stalker)), false);
        return 1;
    }

    /**
     * Searches a box around the source position widened by m_82400_(48.0), keeps the entities that
     * pass Entity::m_6084_, and returns the one with the smallest m_20238_ value measured from
     * that position.
     */
    private static CaveStalkerEntity nearest(CommandSourceStack source) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        Vec3 pos = source.m_81371_();
        // This 48.0 and the 48 in NO_STALKER's text describe the same reach.
        AABB area = new AABB(pos, pos).m_82400_(48.0);
        List<CaveStalkerEntity> stalkers = level.m_6443_(CaveStalkerEntity.class, area, Entity::m_6084_);
        // An empty list leaves min empty, so orElseThrow raises NO_STALKER. Every handler calls
        // nearest before changing any stalker, so with nothing in range the command aborts without
        // effect.
        return stalkers.stream()
                .min(Comparator.comparingDouble(stalker -> stalker.m_20238_(pos)))
                .orElseThrow(NO_STALKER::create);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. Values are
     * rounded to two places, so 7.0 gives 7.00 and -0.456 gives -0.46.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
