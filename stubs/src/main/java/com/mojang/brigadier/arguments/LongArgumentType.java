// Stand-in for Brigadier's LongArgumentType: a long whole number within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < minimum) {
            reader.setCursor(start);
            // Bound first, found value second, as this stub's exception types expect; Brigadier's
            // order is the reverse.
            throw BuiltInExceptions.LONG_TOO_LOW.createWithContext(reader, minimum, value);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw BuiltInExceptions.LONG_TOO_HIGH.createWithContext(reader, maximum, value);
        }
        return value;
    }
}
