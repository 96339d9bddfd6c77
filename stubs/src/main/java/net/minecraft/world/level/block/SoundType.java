// Stand-in for the game's SoundType: the sounds a block makes when broken, placed and hit.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = of("metal");
    public static final SoundType WOOL = of("wool");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType SCAFFOLDING = of("scaffolding");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GLASS = of("glass");

    private final SoundEvent breakSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;

    /**
     * Only break, place and hit sounds; the game's SoundType also takes volume, pitch, step and
     * fall sounds.
     */
    public SoundType(SoundEvent breakSound, SoundEvent placeSound, SoundEvent hitSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
    }

    private static SoundType of(String material) {
        return new SoundType(event(material, "break"), event(material, "place"), event(material, "hit"));
    }

    private static SoundEvent event(String material, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + material + "." + what));
    }

    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
