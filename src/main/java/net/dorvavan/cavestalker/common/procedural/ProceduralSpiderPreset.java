/*
 * Lists the named body-plan presets; each one pairs a lookup id and a bot flag with a
 * ProceduralBodyPlan factory that takes a segment count and a segment length. Callers resolve a
 * preset by name or by ordinal, then call create to build a plan.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiFunction;

public enum ProceduralSpiderPreset {
    BIPED("biped", false, ProceduralBodyPlan::biped),
    QUADRUPED("quadruped", false, ProceduralBodyPlan::quadruped),
    HEXAPOD("hexapod", false, ProceduralBodyPlan::hexapod),
    OCTOPOD("octopod", false, ProceduralBodyPlan::octopod),
    QUADBOT("quadbot", true, ProceduralBodyPlan::quadBot),
    HEXBOT("hexbot", true, ProceduralBodyPlan::hexBot),
    OCTOBOT("octobot", true, ProceduralBodyPlan::octoBot);

    public final String id;
    public final boolean bot;
    private final BiFunction<Integer, Double, ProceduralBodyPlan> factory;

    ProceduralSpiderPreset(String id, boolean bot, BiFunction<Integer, Double, ProceduralBodyPlan> factory) {
        this.id = id;
        this.bot = bot;
        this.factory = factory;
    }

    public ProceduralBodyPlan create(int segmentCount, double segmentLength) {
        return factory.apply(segmentCount, segmentLength);
    }

    public int defaultSegmentCount() {
        // Bot presets default to 4 segments and the rest default to 3.
        return bot ? 4 : 3;
    }

    public static ProceduralSpiderPreset byName(String raw) {
        // Matching ignores case, so "HexBot" lowers to "hexbot" and equals HEXBOT's id. A null
        // argument fails here, before the loop starts.
        String needle = raw.toLowerCase(Locale.ROOT);
        for (ProceduralSpiderPreset preset : values()) {
            if (preset.id.equals(needle) || preset.name().toLowerCase(Locale.ROOT).equals(needle)) {
                return preset;
            }
        }
        throw new IllegalArgumentException(raw);
    }

    public static ProceduralSpiderPreset byOrdinal(int index) {
        // An out-of-range index such as -1 or 7 returns OCTOBOT instead of throwing.
        return index >= 0 && index < values().length ? values()[index] : OCTOBOT;
    }

    public static Iterable<String> names() {
        // Yields the ids in declaration order, and byName accepts each of them.
        return Arrays.stream(values()).map(preset -> preset.id).toList();
    }
}
