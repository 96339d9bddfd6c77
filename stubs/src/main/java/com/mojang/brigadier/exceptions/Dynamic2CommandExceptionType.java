// Stand-in for Brigadier's Dynamic2CommandExceptionType: exceptions whose message depends on two values.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

import java.util.function.BiFunction;

/**
 * Unlike Brigadier, its exceptions keep no link to this type.
 */
public class Dynamic2CommandExceptionType {
    private final BiFunction<Object, Object, Message> function;

    public Dynamic2CommandExceptionType(BiFunction<Object, Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object a, Object b) {
        return new CommandSyntaxException(function.apply(a, b), reader.getString(), reader.getCursor());
    }
}
