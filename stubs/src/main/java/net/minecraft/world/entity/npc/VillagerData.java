// Stand-in for the game's VillagerData: a villager's profession and level.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession profession, int level) {
    public VillagerData setProfession(VillagerProfession p) { return new VillagerData(p, level); }
}
