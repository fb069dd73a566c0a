package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Stand-in of Brigadier's SuggestionsBuilder: keeps the suggestions that start with what is typed. */
public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining.toLowerCase();
    }

    public SuggestionsBuilder suggest(String text) {
        // Filters by the typed prefix and skips duplicates. Brigadier's suggest adds any text that
        // differs from what is typed.
        if (text.toLowerCase().startsWith(remaining) && !result.contains(text)) result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
