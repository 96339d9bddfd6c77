// Stand-in for Brigadier's built-in exceptions: the messages of the reader, the number types and the dispatcher.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Exposes the types as static fields that callers read directly; Brigadier gives them through
 * instance methods such as integerTooLow() on CommandSyntaxException.BUILT_IN_EXCEPTIONS.
 */
public final class BuiltInExceptions {
    private BuiltInExceptions() {
    }

    private static SimpleCommandExceptionType fixed(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType one(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    /** Format args are (limit, found). */
    private static Dynamic2CommandExceptionType two(String format) {
        // The lambda takes (limit, found), the reverse of Brigadier's two-argument types, which
        // take the found value first; the message text comes out the same.
        return new Dynamic2CommandExceptionType((limit, found) -> new LiteralMessage(String.format(format, limit, found)));
    }

    public static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = two("Integer must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = two("Integer must not be more than %s, found %s");
    public static final Dynamic2CommandExceptionType LONG_TOO_LOW = two("Long must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType LONG_TOO_HIGH = two("Long must not be more than %s, found %s");
    public static final Dynamic2CommandExceptionType FLOAT_TOO_LOW = two("Float must not be less than %s, found %s");
    public static final Dynamic2CommandExceptionType FLOAT_TOO_HIGH = two("Float must not be more than %s, found %s");

    public static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = fixed("Expected quote to start a string");
    public static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = fixed("Unclosed quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_ESCAPE = one("Invalid escape sequence '\\%s' in quoted string");
    public static final SimpleCommandExceptionType READER_EXPECTED_INT = fixed("Expected integer");
    public static final DynamicCommandExceptionType READER_INVALID_INT = one("Invalid integer '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_LONG = fixed("Expected long");
    public static final DynamicCommandExceptionType READER_INVALID_LONG = one("Invalid long '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = fixed("Expected float");
    public static final DynamicCommandExceptionType READER_INVALID_FLOAT = one("Invalid float '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = fixed("Expected double");
    public static final DynamicCommandExceptionType READER_INVALID_DOUBLE = one("Invalid double '%s'");

    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = fixed("Unknown or incomplete command");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = fixed("Incorrect argument for command");
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
        fixed("Expected whitespace to end one argument, but found trailing data");
}
