// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses, runs and completes lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last parsed node; throws if the line was not fully parsed or that node has no command. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        List<ParseResults.Step<S>> path = parse.getPath();
        if (parse.getEnd() < input.length()) {
            // Brigadier throws the parse error only when exactly one was recorded and a generic
            // message otherwise; this stub throws the first.
            if (parse.getError() != null) {
                throw parse.getError();
            }
            throw StringReader.error(path.isEmpty() ? "Unknown or incomplete command" : "Incorrect argument for command");
        }
        if (path.isEmpty() || path.get(path.size() - 1).node().getCommand() == null) {
            throw StringReader.error("Unknown or incomplete command");
        }
        // Unlike Brigadier, redirects and forks are not followed: only the last node's command
        // runs, once.
        return path.get(path.size() - 1).node().getCommand().run(parse.context(path.size()));
    }

    public ParseResults<S> parse(String input, S source) {
        return parseChildren(root, input, 0, new ArrayList<>(), source);
    }

    /**
     * Parses the children of {@code node}, whose text starts at {@code at}. A literal child matching the next word
     * exactly is the only one tried; otherwise the argument children are tried. A child must end at a space or at
     * the end of the input; parsing continues below it when a space and more text follow. The result reaching
     * furthest wins (the first one on a tie).
     */
    private ParseResults<S> parseChildren(CommandNode<S> node, String input, int at, List<ParseResults.Step<S>> path, S source) {
        StringReader reader = new StringReader(input);
        reader.setCursor(at);
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.matches(reader)) {
                candidates = List.of(child);
                break;
            }
            if (!(child instanceof LiteralCommandNode)) {
                candidates.add(child);
            }
        }
        int nodeEnd = path.isEmpty() ? at : at - 1;
        ParseResults<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader childReader = new StringReader(reader);
            Object value;
            try {
                value = child.parse(childReader);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw StringReader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException ex) {
                if (firstError == null) {
                    firstError = ex;
                }
                continue;
            }
            List<ParseResults.Step<S>> childPath = new ArrayList<>(path);
            childPath.add(new ParseResults.Step<>(child, at, childReader.getCursor(), value));
            ParseResults<S> result = childReader.canRead(2)
                ? parseChildren(child, input, childReader.getCursor() + 1, childPath, source)
                : new ParseResults<>(input, source, childPath, childReader.getCursor(), null);
            if (best == null || result.getEnd() > best.getEnd()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(input, source, path, nodeEnd, firstError);
    }

    /**
     * Completions at the end of the parsed line: for the children of the last parsed node when text (or a space)
     * follows it, otherwise for the siblings of the last node, replacing its text.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<ParseResults.Step<S>> path = parse.getPath();
        int depth = path.size();
        int start = path.isEmpty() ? 0 : parse.getEnd() + 1;
        if (!path.isEmpty() && parse.getEnd() == parse.getInput().length()) {
            depth--;
            start = path.get(depth).start();
        }
        CommandNode<S> parent = depth == 0 ? root : path.get(depth - 1).node();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(parse.getSource())) {
                futures.add(child.listSuggestions(parse.context(depth), new SuggestionsBuilder(parse.getInput(), start)));
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
            .thenApply(ignored -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
