// Stand-in for Brigadier's StringArgumentType: one word, a possibly quoted string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** Letters, digits and _ - . + only, up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** A word, or a text in double or single quotes that may hold spaces. */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    /** Everything left on the line. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE -> reader.readString();
            case GREEDY -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
    }
}
