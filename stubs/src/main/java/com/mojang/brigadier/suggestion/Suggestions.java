// Stand-in for Mojang's Brigadier (com.mojang.brigadier): an immutable list of suggested strings.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }
}
