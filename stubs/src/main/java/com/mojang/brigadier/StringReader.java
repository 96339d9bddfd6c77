// Stand-in for Brigadier's StringReader: a cursor over a typed command line, used by argument parsers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    private static boolean isNumberChar(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == '-';
    }

    /** Reads the run of number characters; empty if none. */
    private String readNumberText() {
        int start = cursor;
        while (canRead() && isNumberChar(peek())) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw BuiltInExceptions.READER_EXPECTED_INT.createWithContext(this);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BuiltInExceptions.READER_INVALID_INT.createWithContext(this, text);
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw BuiltInExceptions.READER_EXPECTED_LONG.createWithContext(this);
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BuiltInExceptions.READER_INVALID_LONG.createWithContext(this, text);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw BuiltInExceptions.READER_EXPECTED_FLOAT.createWithContext(this);
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BuiltInExceptions.READER_INVALID_FLOAT.createWithContext(this, text);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw BuiltInExceptions.READER_EXPECTED_DOUBLE.createWithContext(this);
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw BuiltInExceptions.READER_INVALID_DOUBLE.createWithContext(this, text);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw BuiltInExceptions.READER_EXPECTED_START_OF_QUOTE.createWithContext(this);
        skip();
        return readStringUntil(quote);
    }

    /** Reads up to the closing quote, honouring backslash escapes of the quote and of the backslash. */
    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c == terminator || c == '\\') {
                    out.append(c);
                    escaped = false;
                } else {
                    cursor--;
                    throw BuiltInExceptions.READER_INVALID_ESCAPE.createWithContext(this, String.valueOf(c));
                }
            } else if (c == '\\') {
                escaped = true;
            } else if (c == terminator) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw BuiltInExceptions.READER_EXPECTED_END_OF_QUOTE.createWithContext(this);
    }

    /** A quoted string if it starts with a quote, otherwise an unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }
}
