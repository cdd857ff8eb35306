// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input; this.cursor = cursor;
    }

    @Override public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) return message;
        // Omits the "..." Brigadier puts before the excerpt when cursor exceeds ten.
        return message + " at position " + cursor + ": " + input.substring(Math.max(0, cursor - 10), Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
