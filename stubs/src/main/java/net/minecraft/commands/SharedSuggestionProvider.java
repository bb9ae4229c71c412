// Stand-in for Minecraft 1.20.1's net.minecraft.commands.SharedSuggestionProvider: filtered suggestions for names.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Offers only two static suggestion helpers; Minecraft's interface also declares abstract lookups,
 * such as online player names, that implementers must provide.
 */
public interface SharedSuggestionProvider {
    /** suggest(names): the names matching what is typed, at their start or after a '_', '.', '/' or ':'. */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> names, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (matchesSubStr(typed, name.toLowerCase(Locale.ROOT))) {
                builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    /** suggest(stream). */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> names, SuggestionsBuilder builder) {
        return m_82970_(names::iterator, builder);
    }

    private static boolean matchesSubStr(String typed, String name) {
        int from = 0;
        while (!name.startsWith(typed, from)) {
            int next = -1;
            for (char separator : new char[] {'_', '.', '/', ':'}) {
                int at = name.indexOf(separator, from);
                if (at >= 0 && (next < 0 || at < next)) {
                    next = at;
                }
            }
            if (next < 0) {
                return false;
            }
            from = next + 1;
        }
        return true;
    }
}
