// Stand-in for the game API: completions from a list of words (those containing the typed text, case-insensitive).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String string : strings) if (matchesSubStr(remaining, string.toLowerCase(Locale.ROOT))) builder.suggest(string);
        return builder.buildFuture();
    }

    /** The input starts the word, or starts one of its parts after '_', '/', ':' or '.'. */
    static boolean matchesSubStr(String input, String word) {
        for (int i = 0; !word.startsWith(input, i); i++) {
            int next = -1;
            for (char c : new char[] {'_', '/', ':', '.'}) {
                int at = word.indexOf(c, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }
}
