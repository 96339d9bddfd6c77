// Stand-in for the game's Stats: the custom statistics the mod reads (play time, deaths, kills).
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");
    public static final ResourceLocation MOB_KILLS = ResourceLocation.withDefaultNamespace("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = ResourceLocation.withDefaultNamespace("player_kills");

    private Stats() {}
}
