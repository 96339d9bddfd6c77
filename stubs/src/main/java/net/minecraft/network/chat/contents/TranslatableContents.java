// Stand-in for the game's TranslatableContents: a translation key with its arguments (shown as its English line from Language, or as the key and the arguments).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The line with its arguments; a key with no line is the key, followed by the arguments in parentheses. */
    public String texto() {
        if (Language.getInstance().has(key))
            return String.format(Language.getInstance().getOrDefault(key), Arrays.stream(args).map(TranslatableContents::texto).toArray());
        if (args.length == 0) return key;
        StringBuilder b = new StringBuilder(key).append(" (");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) b.append(", ");
            b.append(texto(args[i]));
        }
        return b.append(')').toString();
    }

    private static String texto(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, texto());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }
}
