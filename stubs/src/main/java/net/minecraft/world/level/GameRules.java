// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules: boolean rules kept as plain values.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    /** RULE_COMMANDBLOCKOUTPUT. */
    public static final GameRules.Key<GameRules.BooleanValue> f_46138_ = new Key<>("commandBlockOutput", () -> new BooleanValue(true));
    /** RULE_DAYLIGHT (doDaylightCycle). */
    public static final GameRules.Key<GameRules.BooleanValue> f_46140_ = new Key<>("doDaylightCycle", () -> new BooleanValue(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /** getRule. */
    @SuppressWarnings("unchecked")
    public <T extends GameRules.Value<T>> T m_46170_(GameRules.Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public static final class Key<T extends GameRules.Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends GameRules.Value<T>> {
    }

    public static class BooleanValue extends GameRules.Value<GameRules.BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /** set(value, server). */
        public void m_46246_(boolean value, MinecraftServer server) {
            // The server argument is ignored and nothing else runs here, unlike Minecraft, where
            // set also calls the rule's change callback with the server.
            this.value = value;
        }

        /** Stand-in plumbing: the current value. */
        public boolean get() {
            return value;
        }
    }
}
