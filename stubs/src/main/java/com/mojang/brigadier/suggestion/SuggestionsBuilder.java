// Stand-in of the host (Brigadier): collects the words offered for what is typed so far.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {

    private final String remaining;
    private final List<String> words = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() { return remaining; }

    public String getRemainingLowerCase() { return remaining.toLowerCase(java.util.Locale.ROOT); }

    public SuggestionsBuilder suggest(String word) {
        // Adds every word, even one equal to what is typed; Brigadier skips that case.
        words.add(word);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(words)));
    }
}
