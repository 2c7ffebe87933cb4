// Stand-in for Mojang's Brigadier (com.mojang.brigadier): collects suggested strings for the text being completed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        if (!suggestions.contains(text)) suggestions.add(text);
        return this;
    }

    public Suggestions build() { return new Suggestions(suggestions); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
