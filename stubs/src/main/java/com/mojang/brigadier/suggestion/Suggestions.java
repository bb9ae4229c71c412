// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions: a sorted list of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /** All suggestions of the parts, without repeated texts, sorted case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> parts) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions part : parts) {
            for (Suggestion suggestion : part.list) {
                // Duplicates are judged by text alone, and the first is kept. Brigadier compares
                // whole suggestions, range included.
                if (all.stream().noneMatch(s -> s.getText().equals(suggestion.getText()))) {
                    all.add(suggestion);
                }
            }
        }
        all.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(all);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
