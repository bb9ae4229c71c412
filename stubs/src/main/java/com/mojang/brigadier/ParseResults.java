// Stand-in for brigadier's com.mojang.brigadier.ParseResults: how far a command line was parsed, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    /** One parsed node: its text is input[start, end); value is the argument value (null for literals). */
    public record Step<S>(CommandNode<S> node, int start, int end, Object value) {}

    private final String input;
    private final S source;
    private final List<Step<S>> path;
    private final int end;
    private final CommandSyntaxException error;

    public ParseResults(String input, S source, List<Step<S>> path, int end, CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.path = List.copyOf(path);
        this.end = end;
        this.error = error;
    }

    public String getInput() {
        return input;
    }

    public S getSource() {
        return source;
    }

    /** The nodes parsed below the root, in order. */
    public List<Step<S>> getPath() {
        return path;
    }

    /** Position where parsing stopped; equals the input length when all of it was parsed. */
    public int getEnd() {
        return end;
    }

    /** The first argument error met where parsing stopped, or null. */
    public CommandSyntaxException getError() {
        return error;
    }

    /** The context holding the arguments of the first {@code depth} parsed nodes. */
    public CommandContext<S> context(int depth) {
        Map<String, Object> arguments = new HashMap<>();
        for (Step<S> step : path.subList(0, depth)) {
            if (step.node() instanceof ArgumentCommandNode) {
                arguments.put(step.node().getName(), step.value());
            }
        }
        return new CommandContext<>(source, arguments);
    }
}
