// Stand-in for the game's Goal: one behaviour of a mob, started and stopped by its GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    /** What a goal takes control of; two running goals never share a flag. */
    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() {}

    public void stop() {}

    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {}

    public void setFlags(EnumSet<Flag> f) {
        flags.clear();
        flags.addAll(f);
    }

    public EnumSet<Flag> getFlags() { return flags; }
}
