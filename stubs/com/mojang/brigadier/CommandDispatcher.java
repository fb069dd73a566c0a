package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in of Brigadier's dispatcher: runs a command line word by word down the registered tree,
 * and lists the completions of a partly typed one.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Splits on spaces, so each argument is exactly one word. Brigadier reads with a
        // StringReader, where quoted and greedy strings can span several words.
        String[] words = input.strip().split(" +");
        CommandNode<S> node = walk(words, words.length, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.strip());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Takes the raw line and source, unlike Brigadier's version, which takes ParseResults.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        String[] words = input.split(" ", -1);
        SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
        Map<String, Object> arguments = new HashMap<>();
        try {
            CommandNode<S> node = walk(words, words.length - 1, source, arguments);
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.getType() == null) {
                    builder.suggest(child.getName());
                } else if (child.getSuggestions() != null) {
                    child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), builder);
                }
            }
        } catch (CommandSyntaxException e) {
            // A word before the cursor does not parse: nothing to complete
        }
        return builder.buildFuture();
    }

    /** Follows the first count words: a literal child by its name first, else the first argument child that parses. */
    private CommandNode<S> walk(String[] words, int count, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (int i = 0; i < count; i++) {
            CommandNode<S> literal = node.getChild(words[i]);
            if (literal != null && literal.getType() == null && literal.canUse(source)) {
                node = literal;
                continue;
            }
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            // Keeps the first argument child that parses, while Brigadier parses every relevant
            // child and picks the best result.
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null || !child.canUse(source)) continue;
                try {
                    arguments.put(child.getName(), child.getType().parse(words[i]));
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException(
                        (node == root ? "Unknown command: " : "Incorrect argument for command: ") + words[i]);
            }
            node = next;
        }
        return node;
    }
}
