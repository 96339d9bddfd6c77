// Stand-in for the game's TranslatableContents: a translation key with its arguments (shown as the mods' line for it, the game's line for the keys of /msg, or the key and the arguments).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Map;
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

    /** The game's English lines for the keys the stand-in's own commands send (the private lines of /msg). */
    private static final Map<String, String> JUEGO = Map.of(
            "commands.message.display.incoming", "%s whispers to you: %s",
            "commands.message.display.outgoing", "You whisper to %s: %s");

    /** The line with its arguments; a key with no line is the key, followed by the arguments in parentheses. */
    public String texto() {
        if (JUEGO.containsKey(key) && args.length == 2) return String.format(JUEGO.get(key), texto(args[0]), texto(args[1]));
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
