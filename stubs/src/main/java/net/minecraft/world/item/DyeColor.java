// Stand-in for the game's DyeColor: the sixteen dyes, by id, each with its colour.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xF9FFFE),
    ORANGE(0xF9801D),
    MAGENTA(0xC74EBD),
    LIGHT_BLUE(0x3AB3DA),
    YELLOW(0xFED83D),
    LIME(0x80C71F),
    PINK(0xF38BAA),
    GRAY(0x474F52),
    LIGHT_GRAY(0x9D9D97),
    CYAN(0x169C9C),
    PURPLE(0x8932B8),
    BLUE(0x3C44AA),
    BROWN(0x835432),
    GREEN(0x5E7C16),
    RED(0xB02E26),
    BLACK(0x1D1D21);

    private final int color;

    DyeColor(int color) {
        this.color = color;
    }

    /** 0 (white) to 15 (black). */
    public int getId() {
        return ordinal();
    }

    /** The dye's colour as 0xRRGGBB. */
    public int getTextureDiffuseColor() {
        return color;
    }

    /** The dye with that id; out of range gives white. */
    public static DyeColor byId(int id) {
        DyeColor[] all = values();
        return id >= 0 && id < all.length ? all[id] : WHITE;
    }
}
