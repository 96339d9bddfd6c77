// Stand-in for the game's MobEffects: the effects the mod names, as holders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = bueno("speed");
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = malo("slowness");
    public static final Holder<MobEffect> DIG_SPEED = bueno("haste");
    public static final Holder<MobEffect> DAMAGE_BOOST = bueno("strength");
    public static final Holder<MobEffect> JUMP = bueno("jump_boost");
    public static final Holder<MobEffect> CONFUSION = malo("nausea");
    public static final Holder<MobEffect> REGENERATION = bueno("regeneration");
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = bueno("resistance");
    public static final Holder<MobEffect> NIGHT_VISION = bueno("night_vision");
    public static final Holder<MobEffect> HUNGER = malo("hunger");
    public static final Holder<MobEffect> WEAKNESS = malo("weakness");
    public static final Holder<MobEffect> POISON = malo("poison");
    public static final Holder<MobEffect> WITHER = malo("wither");
    public static final Holder<MobEffect> ABSORPTION = bueno("absorption");
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect("glowing", MobEffectCategory.NEUTRAL));
    public static final Holder<MobEffect> LUCK = bueno("luck");
    public static final Holder<MobEffect> BAD_OMEN = Holder.direct(new MobEffect("bad_omen", MobEffectCategory.NEUTRAL));
    public static final Holder<MobEffect> BLINDNESS = malo("blindness");
    public static final Holder<MobEffect> DARKNESS = malo("darkness");

    private MobEffects() {}

    /**
     * The game registers each effect with a colour and, for some, attribute modifiers; here each
     * one is just an id and a category.
     */
    private static Holder<MobEffect> bueno(String id) { return Holder.direct(new MobEffect(id, MobEffectCategory.BENEFICIAL)); }

    private static Holder<MobEffect> malo(String id) { return Holder.direct(new MobEffect(id, MobEffectCategory.HARMFUL)); }
}
