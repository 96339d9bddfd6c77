// Stand-in for the game's Villager: a villager that walks to the walk target in its brain.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob {
    private final Brain<Villager> brain = new Brain<>();
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.5);
    }

    public Brain<Villager> getBrain() { return brain; }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData d) { this.villagerData = d; }

    /** Looks at the look target and walks to the walk target, forgetting it once close enough. */
    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        if (isNoAi()) return;
        brain.getMemory(MemoryModuleType.LOOK_TARGET).ifPresent((EntityTracker t) ->
                getLookControl().setLookAt(t.getEntity().getX(), t.y(), t.getEntity().getZ()));
        // In the game the villager's brain behaviours walk it along a path; here the walk target
        // goes straight to the navigation each tick and is erased once within closeEnoughDist
        // blocks.
        brain.getMemory(MemoryModuleType.WALK_TARGET).ifPresent((WalkTarget w) -> {
            double c = w.getCloseEnoughDist();
            if (w.getTarget().isRemoved() || distanceToSqr(w.getTarget()) <= c * c) {
                brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                getNavigation().stop();
            } else {
                getNavigation().moveTo(w.getTarget(), w.getSpeedModifier());
            }
        });
    }
}
