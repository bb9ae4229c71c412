// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestion: a text replacing input[start, end).
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final int end;
    private final String text;

    public Suggestion(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The input with this suggestion applied. */
    public String apply(String input) {
        return input.substring(0, start) + text + input.substring(end);
    }

    @Override
    public String toString() {
        return text;
    }
}
