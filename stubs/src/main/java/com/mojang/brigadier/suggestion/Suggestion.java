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

    @Override
    public String toString() {
        // Text only; brigadier also prints the range and tooltip.
        return text;
    }
}
