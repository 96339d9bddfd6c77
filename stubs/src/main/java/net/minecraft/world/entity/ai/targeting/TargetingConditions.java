// Stand-in for the game's TargetingConditions: the plain test of whether a mob may pick an entity as target.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = new TargetingConditions();

    /** Alive, not the mob itself, and not a creative or spectating player. */
    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (target == null || target == attacker || !target.isAlive()) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return attacker == null || attacker.canAttack(target);
    }
}
