// Stand-in for Brigadier's command syntax exception.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int cut = Math.min(input.length(), cursor);
        // The quoted context runs to the end of the input, while Brigadier's stops at the cursor.
        return rawMessage + " at position " + cursor + ": " + (cut > 10 ? "..." : "") + input.substring(Math.max(0, cut - 10)) + "<--[HERE]";
    }
}
