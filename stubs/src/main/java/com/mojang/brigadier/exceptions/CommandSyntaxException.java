// Stand-in for Brigadier's CommandSyntaxException: a typed line or a command could not be carried out.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_WIDTH = 10;

    private final String text;
    private final String input;
    private final int cursor;

    /** A failure with only a message (no position in a typed line). */
    public CommandSyntaxException(String text) {
        this(text, null, -1);
    }

    public CommandSyntaxException(Message message) {
        this(message.getString(), null, -1);
    }

    /** A failure at a position of the typed line {@code input}. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        this(message.getString(), input, cursor);
    }

    private CommandSyntaxException(String text, String input, int cursor) {
        super(text, null, false, false);
        this.text = text;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by where in the line it went wrong when that is known. */
    @Override
    public String getMessage() {
        String where = getContext();
        return where == null ? text : text + " at position " + cursor + ": " + where;
    }

    /** Up to ten characters of the line before the failing spot, marked with {@code <--[HERE]}. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder out = new StringBuilder();
        if (at > CONTEXT_WIDTH) out.append("...");
        out.append(input, Math.max(0, at - CONTEXT_WIDTH), at);
        out.append("<--[HERE]");
        return out.toString();
    }
}
