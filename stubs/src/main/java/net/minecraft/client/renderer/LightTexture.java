// Stand-in for the game's LightTexture: packs block and sky light into one int.
package net.minecraft.client.renderer;

public class LightTexture {
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) { return (packed & 0xFFFF) >> 4; }

    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
}
