// Stand-in for Brigadier's suggestion list.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * Plain strings here, unlike Brigadier's Suggestions, which holds Suggestion objects with a
     * text range.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
