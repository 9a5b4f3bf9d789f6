// Stand-in of the host (Brigadier): the words offered for the part being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> words) {}
