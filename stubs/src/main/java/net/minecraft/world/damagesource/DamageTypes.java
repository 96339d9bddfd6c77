// Stand-in for the game's DamageTypes: the kinds of damage the stand-in knows.
package net.minecraft.world.damagesource;

import java.util.Set;

/**
 * The game keeps registry keys here, whereas this stub holds the damage types themselves.
 */
public final class DamageTypes {
    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of("minecraft:bypasses_invulnerability"));
    public static final DamageType MAGIC = new DamageType("magic");
    public static final DamageType MOB_ATTACK = new DamageType("mob");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType EXPLOSION = new DamageType("explosion");

    private DamageTypes() {}
}
