/*
 * Selects which debug particle groups are drawn; byName matches names in any case and throws
 * IllegalArgumentException for unknown names.
 */
package net.dorvavan.cavestalker.common;

import java.util.Locale;

public enum SpiderDebugMode {
    OFF,
    ANCHORS,
    GAIT,
    SUPPORT,
    ALL;

    public static SpiderDebugMode byName(String raw) {
        return SpiderDebugMode.valueOf(raw.toUpperCase(Locale.ROOT));
    }

    public boolean enabled() {
        return this != OFF;
    }
}
