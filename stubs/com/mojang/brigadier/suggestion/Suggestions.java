package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in of Brigadier's Suggestions: the completions found, in order. */
public record Suggestions(List<String> getList) {
}
