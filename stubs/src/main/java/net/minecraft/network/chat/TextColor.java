// Stand-in for the game's TextColor: an RGB chat colour, possibly named after a ChatFormatting colour.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f != null && f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** "#RRGGBB" or a colour name such as "gold". */
    public static DataResult<TextColor> parseColor(String s) {
        if (s != null && s.startsWith("#")) {
            try {
                // A value above 0xFFFFFF, such as "#1000000", is cut to its low 24 bits in this
                // stub; the game's TextColor returns an out-of-range error result instead.
                return DataResult.success(fromRgb(Integer.parseInt(s.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + s);
            }
        }
        ChatFormatting f = s == null ? null : ChatFormatting.getByName(s);
        if (f == null || !f.isColor()) return DataResult.error(() -> "Invalid color name: " + s);
        return DataResult.success(fromLegacyFormat(f));
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
