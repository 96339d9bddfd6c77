// Stand-in for the game's BlockSetType: the material family of doors (sounds chosen by name).
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name) {
    public static final BlockSetType IRON = new BlockSetType("iron");
    public static final BlockSetType SPRUCE = new BlockSetType("spruce");
}
