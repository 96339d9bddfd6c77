/*
 * Keeps infected mobs topping up around each focus returned by Zonas.focos(), checking once every
 * 200 ticks. For each focus, the nearest survival player in the overworld must be 10–80 blocks
 * away and the focus centre must be loaded. The mobs already tagged welvatec_foco in a box around the
 * focus are then counted against a cap that grows with the focus level and at night. Up to two new
 * mobs are placed by lugar, typed by tipoAzar from a weighted table, and given that tag, which is
 * how later counts recognise them.
 */
package com.welvatec.core.zonas;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Distritos infectados: cada foco (Zonas.Foco) es un hervidero con nivel 0–3.
 *
 * Circuito lento (cada ~10 s): si el jugador más cercano está a distancia
 * razonable (entre 10 y 80 bloques) y el foco está por debajo de su cupo,
 * spawnea 1–2 infectados de una tabla ponderada por nivel, o de la tabla de
 * laboratorio si el foco está en uno. La etiqueta welvatec_foco marca los
 * infectados de los focos.
 */
public final class Focos {

    private Focos() {
    }

    private static final Random AZAR = new Random();

    // tabla ponderada {tipo, peso} por nivel
    private static final Object[][] POOL_0 = {
            {"minecraft:zombie", 48}, {"undeadnights:horde_zombie", 16}, {"minecraft:husk", 4},
            {"eggszombies:crawler_zombie", 6}, {"eggszombies:flayed_zombie", 3},
            {"eggszombies:bulldog_zombie", 3}, {"spore:inf_human", 7}, {"spore:inf_villager", 3},
            {"mutantszombies:crawler", 5}, {"mutantszombies:blister_zombie", 3}};

    /**
     * Weights are relative only within their own table. Higher tables move weight from the vanilla
     * zombie to tougher types: POOL_0 sums to 98 with 48 for the zombie, while POOL_3 sums to 99
     * with only 8.
     */
    private static final Object[][] POOL_1 = {
            {"minecraft:zombie", 32}, {"undeadnights:horde_zombie", 14}, {"minecraft:husk", 4},
            {"eggszombies:crawler_zombie", 6}, {"eggszombies:flayed_zombie", 5},
            {"eggszombies:bulldog_zombie", 5}, {"eggszombies:puker_zombie", 4},
            {"eggszombies:firefighter_zombie", 4}, {"spore:inf_human", 7}, {"spore:inf_villager", 3},
            {"spore:inf_husk", 2}, {"spore:inf_wanderer", 2}, {"mutantszombies:crawler", 4},
            {"mutantszombies:blister_zombie", 3}, {"mutantszombies:split_head_zombie", 3},
            {"mutantszombies:spitter", 2}};

    private static final Object[][] POOL_2 = {
            {"minecraft:zombie", 18}, {"undeadnights:horde_zombie", 11},
            {"eggszombies:crawler_zombie", 5}, {"eggszombies:flayed_zombie", 6},
            {"eggszombies:bulldog_zombie", 6}, {"eggszombies:puker_zombie", 5},
            {"eggszombies:firefighter_zombie", 6}, {"eggszombies:riot_zombie", 5},
            {"eggszombies:rusher_zombie", 4}, {"eggszombies:hazmat_zombie", 4},
            {"undeadnights:elite_zombie", 3}, {"spore:inf_human", 5}, {"spore:inf_pillager", 2},
            {"spore:knight", 3}, {"spore:slasher", 3}, {"spore:howler", 2}, {"spore:leaper", 2},
            {"mutantszombies:split_head_zombie", 3}, {"mutantszombies:spitter", 3},
            {"mutantszombies:zombie_brute", 2}};

    private static final Object[][] POOL_3 = {
            {"minecraft:zombie", 8}, {"undeadnights:horde_zombie", 8},
            {"eggszombies:flayed_zombie", 6}, {"eggszombies:bulldog_zombie", 6},
            {"eggszombies:puker_zombie", 5}, {"eggszombies:riot_zombie", 8},
            {"eggszombies:rusher_zombie", 7}, {"eggszombies:military_zombie", 10},
            {"eggszombies:hazmat_zombie", 6}, {"undeadnights:elite_zombie", 5},
            {"spore:knight", 4}, {"spore:brute", 3}, {"spore:slasher", 4},
            {"spore:stalker", 2}, {"spore:volatile", 2}, {"spore:bloater", 2},
            {"spore:spitter", 3}, {"spore:scavenger", 2}, {"spore:inf_vindicator", 2},
            {"mutantszombies:zombie_brute", 3}, {"mutantszombies:rotten_mutant", 2},
            {"mutantszombies:mutant_brute", 1}};

    /**
     * Used whenever the focus lies in a laboratory, whatever its level.
     */
    private static final Object[][] POOL_LAB = { // laboratorios
            {"eggszombies:hazmat_zombie", 25}, {"spore:inf_hazmat", 12},
            {"eggszombies:flayed_zombie", 12}, {"eggszombies:puker_zombie", 10},
            {"eggszombies:military_zombie", 8}, {"spore:braiomil", 5}, {"spore:knight", 4},
            {"spore:volatile", 4}, {"spore:mephitic", 4}, {"spore:stalker", 3},
            {"mutantszombies:blister_zombie", 5}, {"mutantszombies:rotten_mutant", 3},
            {"minecraft:zombie", 5}};

    /**
     * A laboratory overrides the level. Levels other than 1–3, including negative ones, use
     * POOL_0.
     */
    public static String tipoAzar(int nivel, boolean lab) {
        Object[][] pool = lab ? POOL_LAB : switch (nivel) {
            case 1 -> POOL_1;
            case 2 -> POOL_2;
            case 3 -> POOL_3;
            default -> POOL_0;
        };
        int total = 0;
        for (Object[] o : pool) {
            total += (int) o[1];
        }
        // r falls in [0, total) and each entry's weight is subtracted until r goes negative. In
        // POOL_0, r = 50 becomes 2 after the zombie's 48, then −14 after 16, so the horde zombie
        // is chosen; r from 0 to 47 picks the zombie.
        int r = AZAR.nextInt(total);
        for (Object[] o : pool) {
            r -= (int) o[1];
            if (r < 0) {
                return (String) o[0];
            }
        }
        // With all weights positive, r < total guarantees the loop returns before reaching this
        // line.
        return "minecraft:zombie";
    }

    /**
     * A position counts as free when it has no collision shape and no fluid.
     */
    private static boolean libre(ServerLevel l, BlockPos p) {
        return l.getBlockState(p).getCollisionShape(l, p).isEmpty() && l.getFluidState(p).isEmpty();
    }

    /** Lugar libre, con suelo sólido debajo, cerca del centro del foco. */
    private static BlockPos lugar(ServerLevel l, Zonas.Foco f) {
        // Tries up to 8 random columns within ±8 blocks of the focus, since nextInt(17) - 8 spans
        // −8..8. Within each column, heights closest to the focus y are tried first, down to ±4. A
        // spot needs a sturdy top face below it and two free blocks for a two-tall mob. An
        // unloaded position ends that column, and null is returned if every attempt fails.
        for (int intento = 0; intento < 8; intento++) {
            int x = f.x() + AZAR.nextInt(17) - 8;
            int z = f.z() + AZAR.nextInt(17) - 8;
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                BlockPos p = new BlockPos(x, f.y() + dy, z);
                if (!l.isLoaded(p)) break;
                BlockPos suelo = p.below();
                if (l.getBlockState(suelo).isFaceSturdy(l, suelo, Direction.UP)
                        && libre(l, p) && libre(l, p.above())) {
                    return p;
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Fires when the tick count leaves remainder 37 by 200, once every 10 s at 20 TPS.
        if (e.getServer().getTickCount() % 200 != 37) return; // cada 10 s
        ServerLevel ow = e.getServer().overworld();
        // The day time modulo 24000 gives the time of day, and 13000–23000 counts as night.
        long hora = ow.getDayTime() % 24000;
        boolean noche = hora >= 13000 && hora <= 23000;

        for (Zonas.Foco f : Zonas.focos()) {
            // distancia al jugador más cercano (sin creativos ni espectadores)
            double mejor = Double.MAX_VALUE;
            // Only overworld players count. If none qualify, mejor stays at MAX_VALUE and the
            // focus is skipped.
            for (ServerPlayer p : ow.players()) {
                if (p.isSpectator() || p.isCreative()) continue;
                mejor = Math.min(mejor, p.distanceToSqr(f.x() + 0.5, f.y(), f.z() + 0.5));
            }
            // Squared distances are compared, so this keeps players between 10 and 80 blocks from
            // the focus centre.
            if (mejor > 80 * 80 || mejor < 10 * 10) continue; // demasiado lejos o demasiado cerca

            if (!ow.isLoaded(new BlockPos(f.x(), f.y(), f.z()))) continue;
            // The box spans 56×32×56 blocks around the focus.
            AABB caja = new AABB(f.x() - 28, f.y() - 16, f.z() - 28, f.x() + 28, f.y() + 16, f.z() + 28);
            int hay = ow.getEntitiesOfClass(Mob.class, caja,
                    m -> m.getTags().contains("welvatec_foco")).size();
            // For example, a level-2 focus at night has a cap of 3 + 4 + 2 = 9.
            int tope = 3 + 2 * f.nivel() + (noche ? 2 : 0); // más hervidero con el nivel y de noche
            if (hay >= tope) continue;

            // Spawns 1 or 2, never more than the room left; with 8 present and a cap of 9, only 1
            // spawns.
            int cuantos = Math.min(tope - hay, 1 + AZAR.nextInt(2));
            boolean lab = Zonas.esLaboratorio(f.x(), f.z());
            for (int i = 0; i < cuantos; i++) {
                BlockPos pos = lugar(ow, f);
                // A failed placement drops that mob for this cycle without retrying.
                if (pos == null) continue;
                // An unparsable or unregistered id spawns a vanilla zombie instead, so the cap
                // still fills.
                ResourceLocation id = ResourceLocation.tryParse(tipoAzar(f.nivel(), lab));
                EntityType<?> t = id == null ? EntityType.ZOMBIE
                        : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(EntityType.ZOMBIE);
                // The tag is added only if spawn returned an entity; an untagged mob would never
                // count toward the cap.
                Entity en = t.spawn(ow, pos, MobSpawnType.SPAWNER);
                if (en != null) {
                    en.addTag("welvatec_foco");
                }
            }
        }
    }
}
