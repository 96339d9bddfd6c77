/*
 * Handles the /curar command, by which a player with the medico trade heals another player nearby.
 * curar runs a chain of checks (trade level, not self, same level within 4 blocks, patient alive,
 * per-healer cooldown, one bandage spent), then heals, adds level-based extras and may pay the
 * healer. Two static maps keep state between calls: ESPERA holds each healer's last successful
 * cure and PAGO the last paid cure per healer and patient pair. gastarVenda is the only step that
 * changes the inventory, and it runs after every free check, so a refused attempt costs nothing.
 */
package com.welvatec.core.oficios;

import com.welvatec.core.compat.Lso;
import com.welvatec.core.contenido.FinDeSemana;
import com.welvatec.core.contenido.Logros;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.extras.Salud;
import com.welvatec.core.secciones.BolsaReal;
import com.welvatec.core.social.Karma;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Médico: /curar &lt;jugador&gt; (cercanía obligatoria). */
public final class Medico {

    /** Vendas válidas (ids raw). */
    private static final List<String> VENDAS = List.of(
            "legendarysurvivaloverhaul:bandage", "legendarysurvivaloverhaul:plaster",
            "legendarysurvivaloverhaul:healing_herbs", "firstaid:bandage", "firstaid:plaster",
            "marbledsfirstaid:bandages", "marbledsfirstaid:bandaid", "marbledsfirstaid:cloth");
    /**
     * These effects are removed from level 2 up; any other effect whose category is HARMFUL is
     * removed too, except BAD_OMEN.
     */
    private static final Set<Holder<MobEffect>> MALOS = Set.of(
            MobEffects.POISON, MobEffects.HUNGER, MobEffects.WEAKNESS, MobEffects.CONFUSION,
            MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DARKNESS, MobEffects.BLINDNESS);

    /**
     * Healer UUID to the wall-clock time of the last cure that spent a bandage; read for the 10 or
     * 20 second cooldown.
     */
    private static final Map<UUID, Long> ESPERA = new HashMap<>();
    /**
     * The key joins healer and patient UUIDs, so the one-minute pay limit is per pair and the same
     * healer can be paid for another patient at once.
     */
    private static final Map<String, Long> PAGO = new HashMap<>();   // médico>paciente -> última recompensa

    private Medico() {}

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("curar")
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> curar(c.getSource(), EntityArgument.getPlayer(c, "jugador")))));
    }

    /**
     * Returns 1 on a finished cure and 0 on any refusal; a refusal leaves cooldown, inventory and
     * pay untouched.
     */
    private static int curar(CommandSourceStack src, ServerPlayer pac) {
        ServerPlayer med = src.getPlayer();
        if (med == null) return 0;
        int n = Oficios.nivel(med, "medico");
        if (n <= 0) {
            med.sendSystemMessage(Msg.error("Solo los Médicos pueden curar a otros. Habla con la Dra. Elena Ríos en el Refugio."));
            return 0;
        }
        if (pac == med) {
            med.sendSystemMessage(Msg.error("Un médico no se cura a sí mismo: usa tus vendas normalmente."));
            return 0;
        }
        // 16.0 is a squared distance, so the limit is 4 blocks; the level comparison stops a
        // patient in another dimension from passing on coordinates alone.
        if (pac.level() != med.level() || pac.distanceToSqr(med) > 16.0) {
            med.sendSystemMessage(Msg.error(pac.getGameProfile().getName() + " tiene que estar a 4 bloques o menos."));
            return 0;
        }
        if (!pac.isAlive()) return 0;
        long ahora = System.currentTimeMillis();
        // Level 5 and up halves the cooldown. The wait shown rounds up: with 20000 ms of cooldown
        // and 12500 ms gone, 7500 / 1000 + 1 gives 8 s.
        long espera = n >= 5 ? 10_000 : 20_000;
        long ult = ESPERA.getOrDefault(med.getUUID(), 0L);
        if (ahora - ult < espera) {
            med.sendSystemMessage(Msg.error("Espera " + ((espera - (ahora - ult)) / 1000 + 1) + " s para volver a curar."));
            return 0;
        }
        if (!gastarVenda(med)) {
            med.sendSystemMessage(Msg.error("Necesitas una venda en el inventario (vendas, curitas o tela)."));
            return 0;
        }
        // The cooldown is stamped only after a bandage was really spent.
        ESPERA.put(med.getUUID(), ahora);

        // Missing health is read before heal so the pay check sees the wound as it was; the heal
        // is 4 + 2n, so 6 at level 1 and 14 at level 5.
        float faltaba = pac.getMaxHealth() - pac.getHealth();
        pac.heal(4 + 2 * n);
        Lso.curarCuerpo(pac, 4 + 2 * n);          // también las heridas del cuerpo (LSO)

        // extras por nivel
        StringBuilder extra = new StringBuilder();
        if (n >= 2) {
            boolean quito = false;
            // Loops over a copy because removeEffect changes the active effect collection during
            // the loop.
            for (MobEffectInstance ef : List.copyOf(pac.getActiveEffects())) {
                if (MALOS.contains(ef.getEffect())
                        || (ef.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                        && ef.getEffect() != MobEffects.BAD_OMEN)) {
                    pac.removeEffect(ef.getEffect());
                    quito = true;
                }
            }
            if (quito) extra.append(" · quitó efectos malos");
        }
        if (n >= 3) {
            pac.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
            extra.append(" · regeneración");
        }
        if (n >= 4 && Salud.diabetes(pac)) {
            Salud.curarDiabetes(pac);
            extra.append(" · curó la diabetes");
        }
        if (n >= 5) {
            pac.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0));
            extra.append(" · absorción");
        }

        // pago: solo si al paciente le faltaban al menos 4 de vida (2 ♥),
        // como mucho una vez por minuto por médico-paciente y con bono de fin de semana.
        String clave = med.getUUID() + ">" + pac.getUUID();
        long pago = 0;
        // Pay needs at least 4 missing health and more than 60 s since this pair was last paid;
        // the base is 15 per level, so 45 at level 3 before FinDeSemana.aplicar. Logros, Karma and
        // BolsaReal below are credited on every cure, paid or not.
        if (faltaba >= 4.0f && ahora - PAGO.getOrDefault(clave, 0L) > 60_000L) {
            pago = FinDeSemana.aplicar(15L * n);
            PAGO.put(clave, ahora);
            Economia.get().sumar(med.getUUID(), pago);
        }
        Logros.sumar(med, "curas", 1);
        Karma.sumar(med, 2);
        BolsaReal.actividad("VACUZ", 3.0, med);

        ServerLevel lvl = pac.serverLevel();
        lvl.sendParticles(ParticleTypes.HEART, pac.getX(), pac.getY() + 1.6, pac.getZ(), 6, 0.4, 0.3, 0.4, 0);
        lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER, pac.getX(), pac.getY() + 1.0, pac.getZ(), 10, 0.4, 0.5, 0.4, 0);
        lvl.playSound(null, pac.blockPosition(), SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 0.8f, 1.4f);
        med.sendSystemMessage(Msg.ok("🩺 Curaste a " + pac.getGameProfile().getName() + " (+" + (4 + 2 * n) + " de vida" + extra + ")"
                + (pago > 0 ? " · +$" + pago : "") + "."));
        pac.sendSystemMessage(Msg.ok("🩺 " + med.getGameProfile().getName() + " te curó (+" + (4 + 2 * n) + " de vida" + extra + ")."));
        return 1;
    }

    /**
     * Tries ids in VENDAS order and scans every slot for each one, so an id listed earlier wins
     * even if a later one sits in an earlier slot; shrinks the first matching stack by one and
     * returns false if nothing matches.
     */
    private static boolean gastarVenda(ServerPlayer p) {
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (String id : VENDAS) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                if (net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).toString().equals(id)) {
                    st.shrink(1);
                    return true;
                }
            }
        }
        return false;
    }
}
