// Stand-in for the game's ParticleTypes: the particle kinds the mod spawns, known by name.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType BUBBLE_POP = simple("bubble_pop");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke");
    public static final SimpleParticleType CHERRY_LEAVES = simple("cherry_leaves");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType EFFECT = simple("effect");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType FLASH = simple("flash");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType HEART = simple("heart");
    public static final SimpleParticleType ITEM_SLIME = simple("item_slime");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType NOTE = simple("note");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SNEEZE = simple("sneeze");
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = simple("spore_blossom_air");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final SimpleParticleType WAX_OFF = simple("wax_off");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    public static final SimpleParticleType WHITE_ASH = simple("white_ash");

    private ParticleTypes() {}

    /**
     * Each kind is a bare named object entered in no registry, whereas the game registers every
     * particle type in BuiltInRegistries.PARTICLE_TYPE.
     */
    private static SimpleParticleType simple(String name) { return new SimpleParticleType(name); }
}
