// Stand-in for the game's ChatFormatting: the sixteen chat colours and the text formats, with their '§x' codes.
package net.minecraft;

import java.util.Locale;

/**
 * Colours have ids 0 to 15 and an RGB value, while the formats and RESET have id -1 and no colour.
 */
public enum ChatFormatting {
    BLACK('0', 0, 0x000000),
    DARK_BLUE('1', 1, 0x0000AA),
    DARK_GREEN('2', 2, 0x00AA00),
    DARK_AQUA('3', 3, 0x00AAAA),
    DARK_RED('4', 4, 0xAA0000),
    DARK_PURPLE('5', 5, 0xAA00AA),
    GOLD('6', 6, 0xFFAA00),
    GRAY('7', 7, 0xAAAAAA),
    DARK_GRAY('8', 8, 0x555555),
    BLUE('9', 9, 0x5555FF),
    GREEN('a', 10, 0x55FF55),
    AQUA('b', 11, 0x55FFFF),
    RED('c', 12, 0xFF5555),
    LIGHT_PURPLE('d', 13, 0xFF55FF),
    YELLOW('e', 14, 0xFFFF55),
    WHITE('f', 15, 0xFFFFFF),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', -1, null);

    private static final char PREFIX_CODE = '\u00a7';

    private final char code;
    private final int id;
    private final Integer color;
    private final boolean format;

    ChatFormatting(char code, int id, Integer color) {
        this.code = code;
        this.id = id;
        this.color = color;
        this.format = false;
    }

    ChatFormatting(char code, boolean format) {
        this.code = code;
        this.id = -1;
        this.color = null;
        this.format = format;
    }

    public int getId() {
        return id;
    }

    public boolean isColor() {
        return !format && this != RESET;
    }

    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }

    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        // Only case, outer blanks and spaces are forgiven here, so "Dark Red" finds DARK_RED but
        // "darkred" gives null; the game's lookup drops every non-letter and finds both.
        String n = name.trim().toLowerCase(Locale.ROOT).replace(" ", "_");
        for (ChatFormatting f : values()) if (f.getName().equals(n)) return f;
        return null;
    }

    public static ChatFormatting getById(int id) {
        if (id < 0) return RESET;
        for (ChatFormatting f : values()) if (f.id == id) return f;
        return null;
    }

    public static ChatFormatting getByCode(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) if (f.code == c) return f;
        return null;
    }
}
