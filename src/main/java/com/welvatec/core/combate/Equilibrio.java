/*
 * Reduces damage that zombies deal to players according to the victim's play time, and caps every
 * hit. Tagged bosses are not adjusted. esZombi decides which attackers qualify, horas converts the
 * play-time statistic to hours, and the damage handler applies both.
 */
package com.welvatec.core.combate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Ajusta el daño que los zombis hacen a los jugadores:
 *
 *  - daño máximo de cualquier zombi por golpe: 6
 *  - menos de 2 h jugadas: los zombis pegan la mitad
 *  - menos de 6 h jugadas: pegan tres cuartos
 *
 * Los jefes (etiqueta welvatec_jefe) no se ajustan.
 */
public final class Equilibrio {
    /** tope de daño por golpe de zombi */
    static final float TOPE = 6f;

    /** namespaces de mods cuyos mobs cuentan como zombis */
    private static final String[] NS = {"mutantszombies", "undeadnights", "undead_revamp2", "eggszombies"};

    private Equilibrio() {}

    /**
     * An attacker qualifies only if it is an Enemy and also a Zombie subclass, has zombie in its
     * id path, or belongs to an NS namespace; a null attacker fails the first test.
     */
    public static boolean esZombi(net.minecraft.world.entity.Entity e) {
        if (!(e instanceof net.minecraft.world.entity.monster.Enemy) ) return false;
        if (e instanceof net.minecraft.world.entity.monster.Zombie) return true;
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        if (id.getPath().contains("zombie")) return true;
        for (String n : NS) if (id.getNamespace().equals(n)) return true;
        return false;
    }

    public static double horas(ServerPlayer p) {
        // PLAY_TIME counts ticks at 20 per second, so 72000 ticks is one hour and 9000 ticks is
        // 0.125 h.
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 72000.0;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void alRecibir(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        var atacante = e.getSource().getEntity();
        // los jefes no se ajustan
        if (!esZombi(atacante) || atacante.getTags().contains("welvatec_jefe")) return;
        float d = e.getAmount();
        double h = horas(p);
        // Example: an 8-point hit at 1 h becomes 4 and at 3 h becomes 6. At 10 h it stays 8 and is
        // then capped to 6, because the cap applies after scaling.
        if (h < 2.0) d *= 0.5f;
        else if (h < 6.0) d *= 0.75f;
        e.setAmount(Math.min(d, TOPE));
    }
}
