// Stand-in for the game's VillagerProfession: a villager's job.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession NITWIT = new VillagerProfession("nitwit");
}
