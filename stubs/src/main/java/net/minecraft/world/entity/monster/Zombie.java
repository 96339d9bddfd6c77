// Stand-in for the game's Zombie: a plain hostile mob that chases and hits players.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        if (!net.minecraft.world.entity.ai.attributes.DefaultAttributes.hasSupplier(type)) {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0);
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(35.0);
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Only players are sought; the game's zombie also targets villagers, iron golems and baby
        // turtles.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Only a flag here; in the game a baby zombie is also smaller and faster.
     */
    public void setBaby(boolean b) { this.baby = b; }
}
