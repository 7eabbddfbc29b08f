// Stand-in for the brigadier API: the completions offered for a command line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<Suggestion> getList) {}
