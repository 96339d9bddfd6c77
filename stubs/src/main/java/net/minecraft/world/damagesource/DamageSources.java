// Stand-in for the game's DamageSources: makes the damage sources the mod asks for.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final DamageSource generic = new DamageSource(DamageTypes.GENERIC);
    private final DamageSource genericKill = new DamageSource(DamageTypes.GENERIC_KILL);
    private final DamageSource magic = new DamageSource(DamageTypes.MAGIC);

    /**
     * The game's DamageSources is built from registry access; this stub takes none and uses fixed
     * damage types.
     */
    public DamageSources() {}

    public DamageSource generic() { return generic; }

    public DamageSource genericKill() { return genericKill; }

    public DamageSource magic() { return magic; }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }
}
