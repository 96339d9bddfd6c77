// Stand-in for the game's Component: a chat text with its contents, style and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style st = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, st);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer, st);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** A copy with the same contents and style, and the same siblings. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    /** The text, piece by piece with styles, as a sequence of characters (left to right). */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> partes = new ArrayList<>();
        visit((st, s) -> {
            partes.add(FormattedCharSequence.forward(s, st));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(partes);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, args));
    }

    /** Writes a component as JSON text (text or translate, colour and formats, click/hover, extra). */
    class Serializer {
        private Serializer() {}

        public static String toJson(Component c, HolderLookup.Provider registries) {
            return aJson(c).toString();
        }

        static JsonObject aJson(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) with.add(aJson(ac));
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else if (c.getContents() instanceof PlainTextContents p) {
                o.addProperty("text", p.text());
            } else {
                o.addProperty("text", "");
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
            if (s.getClickEvent() != null) {
                JsonObject ce = new JsonObject();
                ce.addProperty("action", s.getClickEvent().getAction().getSerializedName());
                ce.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", ce);
            }
            if (s.getHoverEvent() != null) {
                Component texto = s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
                if (texto != null) {
                    JsonObject he = new JsonObject();
                    he.addProperty("action", "show_text");
                    he.add("contents", aJson(texto));
                    o.add("hoverEvent", he);
                }
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s2 : c.getSiblings()) extra.add(aJson(s2));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
