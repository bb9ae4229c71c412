package net.dorvavan.cavestalker.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import net.dorvavan.cavestalker.StandIn;
import net.dorvavan.cavestalker.common.procedural.ChainSegment;
import net.dorvavan.cavestalker.common.procedural.PVec;
import net.dorvavan.cavestalker.common.procedural.ProceduralPivotMode;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderRuntime;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

/** /cavestalker options reads and sets the walk and gallop gait settings of the nearest stalker. */
class OptionsCommandTest {
    /**
     * Every rejected line gives this one reply: an unknown option name, an unknown target such as
     * trot, a mode not among the pivot modes, or a boolean written other than true or false.
     */
    private static final String BAD_OPTION = "Unknown cave stalker option or invalid option value.";

    @Test
    void optionsReadAndSetGaitSettingsAndRejectUnknownNames() throws ReflectiveOperationException {
        try (StandIn world = new StandIn()) {
            world.run("cavestalker spawn");
            world.run("cavestalker freeze");
            world.run("cavestalker gallop");
            world.tick(40);
            CaveStalkerEntity stalker = world.entities(CaveStalkerEntity.class).get(0);
            assertEquals(List.of("Nearest cave stalker walk scanPivotMode: SURFACE_ORIENTATION"), world.run("cavestalker options walk scanPivotMode"));
            // Matching ignores case, underscores and hyphens, so Gallop, leg_chain-pivotmode and
            // YAxis resolve to gallop, legChainPivotMode and Y_AXIS. The reply echoes the
            // canonical spellings.
            assertEquals(List.of("Nearest cave stalker gallop legChainPivotMode: Y_AXIS"), world.run("cavestalker options Gallop leg_chain-pivotmode YAxis"));
            assertEquals(List.of("Nearest cave stalker gallop straightenLegs: true"), world.run("cavestalker options gallop straightenLegs true"));
            // With no value the command only reads, so it reports the true that was just set.
            assertEquals(List.of("Nearest cave stalker gallop straightenLegs: true"), world.run("cavestalker options gallop straightenLegs"));
            ProceduralSpiderRuntime runtime = runtime(stalker);
            assertEquals(ProceduralPivotMode.Y_AXIS, runtime.gallopGait.legChainPivotMode);
            // Setting the gallop gait left the walk gait alone: walk keeps SURFACE_ORIENTATION and
            // its straightenLegs stays false.
            assertEquals(ProceduralPivotMode.SURFACE_ORIENTATION, runtime.walkGait.legChainPivotMode);
            assertTrue(runtime.gallopGait.straightenLegs && !runtime.walkGait.straightenLegs);
            // Straightened before each solve, a leg comes out the same whatever pose it was left in.
            world.tick(1);
            List<PVec> solved = runtime.chainPoints(0);
            for (ChainSegment segment : runtime.body.legs.get(0).chain.segments) {
                // Each segment of leg 0 moves by (0, 0.6, 0.3), so the next solve starts from a
                // different pose than the one recorded in solved.
                segment.position.add(0.0, 0.6, 0.3);
            }
            world.tick(1);
            // chainPoints(0) is fetched again on every pass, after the second tick, and each point
            // must match the recorded one within 1e-9.
            for (int i = 0; i < solved.size(); i++) {
                assertEquals(0.0, solved.get(i).distance(runtime.chainPoints(0).get(i)), 1.0e-9);
            }
            assertEquals(List.of(BAD_OPTION), world.run("cavestalker options walk nosuch"));
            assertEquals(List.of(BAD_OPTION), world.run("cavestalker options trot scanPivotMode"));
            assertEquals(List.of(BAD_OPTION), world.run("cavestalker options walk scanPivotMode sideways"));
            assertEquals(List.of(BAD_OPTION), world.run("cavestalker options walk straightenLegs yes"));
        }
    }

    @Test
    void suggestionsOfferTheTargetsThenTheOptionNamesThenTheirValues() {
        try (StandIn world = new StandIn()) {
            // suggest sorts the texts, so these lists are alphabetical whatever order the command
            // registers them in.
            assertEquals(List.of("gallop", "walk"), suggest(world, "cavestalker options "));
            assertEquals(List.of("disableAdvancedRotation", "legChainPivotMode", "legScanAlternativeGround", "scanPivotMode", "straightenLegs", "useLegacyNormalForce"),
                    suggest(world, "cavestalker options walk "));
            // The loose spelling scan_pivot-mode is accepted in the option position too, and mode
            // values are offered in CamelCase rather than as enum constant names.
            assertEquals(List.of("GroundOrientation", "SpiderOrientation", "YAxis"), suggest(world, "cavestalker options walk scan_pivot-mode "));
            assertEquals(List.of("false", "true"), suggest(world, "cavestalker options gallop straightenLegs "));
        }
    }

    /**
     * Parses the line as the player's command source, asks the server's dispatcher for
     * completions, blocks on the future with join and returns the sorted texts.
     */
    private static List<String> suggest(StandIn world, String line) {
        CommandDispatcher<CommandSourceStack> dispatcher = world.server.m_129892_().m_82094_();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, world.player.createCommandSourceStack())).join()
                .getList().stream().map(Suggestion::getText).sorted().toList();
    }

    /**
     * If the field named runtime is renamed or removed, getDeclaredField throws
     * NoSuchFieldException and the test fails instead of passing silently.
     */
    private static ProceduralSpiderRuntime runtime(CaveStalkerEntity stalker) throws ReflectiveOperationException {
        Field field = SpiderLocomotionController.class.getDeclaredField("runtime");
        field.setAccessible(true);
        return (ProceduralSpiderRuntime) field.get(stalker.locomotionController());
    }
}
