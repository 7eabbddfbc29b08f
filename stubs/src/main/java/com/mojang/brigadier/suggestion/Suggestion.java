// Stand-in for the brigadier API: one completion offered for the text from a position.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String getText) {}
