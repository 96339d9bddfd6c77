/*
 * Runs a server-wide toxic air event as a small state machine checked every 40 server ticks: idle
 * until one minute before proximo, then warned (avisado), then active until fin, then idle again
 * with a new random proximo. The state lives in static fields shared by the tick handler and the
 * /aire command, so both move through the same avisar, empezar and terminar transitions. While the
 * event is active, each check runs protegido for every player and either clears that player's
 * exposure count or raises it and applies effects that grow with it.
 */
package com.welvatec.core.zonas;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.secciones.BolsaReal;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Eventos de aire tóxico en todo el mapa: irrespirable. Un rato fuera te
 * envenena (y con minutos te doblas); hay que estar bajo techo, en el spawn o
 * llevar máscara de gas.
 *
 * Se programa solo (cada ~1,5–3 h, con aviso 1 min) o por comando; dura 8 min.
 */
public final class AireToxico {

    private static final Random AZAR = new Random();

    /**
     * Picks a whole number of minutes in the inclusive range and returns it in milliseconds; for
     * minutos(90, 180), nextInt(91) gives 0–90, so 90 minutes yields 5,400,000. The value of
     * maximo must be at least minimo, or nextInt throws.
     */
    private static long minutos(int minimo, int maximo) {
        return (minimo + AZAR.nextInt(maximo - minimo + 1)) * 60_000L;
    }

    /**
     * The first event is scheduled when the class loads, so the first warning comes 89–179 minutes
     * after that.
     */
    private static long proximo = System.currentTimeMillis() + minutos(90, 180);
    /**
     * Holds the time the warning went out; the tick handler starts the event once 60 s have passed
     * since then.
     */
    private static long avisoEn = 0;
    private static long fin = 0;
    /**
     * When idle, both flags are false. After a warning only avisado is true, and while the event
     * runs both are true. Only terminar and the parar command reset avisado.
     */
    private static boolean activo = false;
    private static boolean avisado = false;
    private static final long DURACION = 8 * 60_000L;
    /**
     * Counts, per player, the consecutive 2-second checks spent unprotected. A player's entry is
     * removed as soon as they are protected, and the whole map is cleared when an event starts.
     */
    private static final Map<UUID, Integer> EXPUESTO = new HashMap<>();

    private AireToxico() {
    }

    public static boolean activo() {
        return activo;
    }

    /**
     * Sends a bold coloured title and a subtitle to every online player. Players who join later do
     * not get it.
     */
    private static void todos(MinecraftServer s, String grande, String chico, int color) {
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(grande)
                    .withStyle(st -> st.withColor(color).withBold(true))));
            p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(chico)
                    .withStyle(st -> st.withColor(0xD6E8DA))));
        }
    }

    /**
     * Only marks the warning and stamps its time; the start itself happens in alTick about 60 s
     * later.
     */
    static void avisar(MinecraftServer s) {
        avisado = true;
        avisoEn = System.currentTimeMillis();
        todos(s, "☣ ALERTA DE AIRE TÓXICO", "En 60 segundos: ponte la máscara o métete bajo techo", 0xFFC267);
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 1.0f, 0.8f);
            Asistentes.avisar(p, "El aire se está volviendo tóxico. Máscara puesta o techo encima. ¡Ahora!", "toxico");
        }
        WelvaTecCore.LOG.info("[Aire tóxico] aviso");
    }

    /**
     * Clearing EXPUESTO here keeps exposure counts from an earlier event from carrying into this
     * one.
     */
    static void empezar(MinecraftServer s) {
        activo = true;
        BolsaReal.evento("VACUZ", 6, "Aire tóxico en todo el mapa: se agotan máscaras y medicinas");
        fin = System.currentTimeMillis() + DURACION;
        EXPUESTO.clear();
        todos(s, "☣ AIRE TÓXICO", "Máscara de gas, bajo techo o bajo tierra. 8 minutos.", 0x9BE564);
        WelvaTecCore.LOG.info("[Aire tóxico] empieza");
    }

    /**
     * Resetting both flags and drawing a new proximo is what lets the next warning fire 89–179
     * minutes from now.
     */
    static void terminar(MinecraftServer s) {
        activo = false;
        avisado = false;
        proximo = System.currentTimeMillis() + minutos(90, 180);
        todos(s, "El aire se limpió", "Ya puedes salir", 0x5CFF8A);
        WelvaTecCore.LOG.info("[Aire tóxico] termina; el próximo en {} min",
                (proximo - System.currentTimeMillis()) / 60_000);
    }

    /** ¿Está a salvo? máscara, bajo techo o bajo tierra. */
    static boolean protegido(ServerPlayer p) {
        // Every check returns true for the first case that matches, in this order: creative or
        // spectator, any dimension whose path is not "overworld", the spawn area, a gas mask, and
        // then cover overhead.
        if (p.isCreative() || p.isSpectator()) return true;
        if (!p.level().dimension().location().getPath().equals("overworld")) return true;
        if (Zonas.esSpawn(p.getX(), p.getZ())) return true;
        if (Zonas.tieneMascaraGas(p)) {
            // la máscara se gasta con el tiempo
            ItemStack m = p.getItemBySlot(EquipmentSlot.HEAD);
            // Each protected check wears a damageable mask with 1-in-5 odds. At one check every 2
            // s, that averages one durability point every 10 s.
            if (m.isDamageableItem() && AZAR.nextInt(5) == 0) {
                m.hurtAndBreak(1, p, EquipmentSlot.HEAD);
            }
            return true;
        }
        // Sky visibility is tested one block above the eye block, so any block that hides the sky
        // at that height counts as shelter.
        BlockPos cabeza = BlockPos.containing(p.getEyePosition()).above();
        return !p.level().canSeeSky(cabeza); // bajo techo / bajo tierra = a salvo
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs every 40 ticks, which is 2 s at 20 TPS. All timings below use wall-clock
        // milliseconds, not ticks.
        if (e.getServer().getTickCount() % 40 != 0) return;
        MinecraftServer s = e.getServer();
        long ahora = System.currentTimeMillis();

        // The warning fires 60 s before proximo, and only while someone is online. With nobody
        // online it waits, and fires on the first check after a player joins.
        if (!activo && !avisado && ahora >= proximo - 60_000L && !s.getPlayerList().getPlayers().isEmpty()) {
            avisar(s);
        }
        // Runs only after a warning, so every start goes through the 60-second notice, including
        // one started by command.
        if (!activo && avisado && ahora - avisoEn >= 60_000L) {
            empezar(s);
        }
        if (!activo) return;
        // The end is checked before effects are applied, so no one is poisoned on the check that
        // closes the event.
        if (ahora >= fin) {
            terminar(s);
            return;
        }

        // Shows the seconds left as m:ss; for example, queda = 125 shows "2:05".
        long queda = (fin - ahora) / 1000;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (protegido(p)) {
                EXPUESTO.remove(p.getUUID());
                p.displayClientMessage(Component.literal("☣ Aire tóxico · estás a salvo · " + queda / 60 + ":"
                        + String.format("%02d", queda % 60)).withStyle(st -> st.withColor(0x9BE564)), true);
                continue;
            }
            // Here t is this player's consecutive unprotected check count, starting at 1. Nausea
            // starts when t passes 5 (about 10 s), Poison II when it passes 30 (about 60 s), and
            // Wither when it passes 60 (about 2 min). Every duration is at least 60 ticks, longer
            // than the 40-tick interval, so the effects stay on without gaps while the player
            // remains exposed.
            int t = EXPUESTO.merge(p.getUUID(), 1, Integer::sum);
            // el agravamiento: cuanto más rato respirando, peor se pone
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 60, t > 30 ? 1 : 0, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 80, 1, false, false, true));
            if (t > 5) p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0, false, false, true));
            if (t > 60) p.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0, false, false, true));
            ((ServerLevel) p.level()).sendParticles(p, ParticleTypes.SNEEZE, true,
                    p.getX(), p.getEyeY(), p.getZ(), 12, 1.2, 0.8, 1.2, 0.01);
            p.displayClientMessage(Component.literal("☣ RESPIRAS AIRE TÓXICO · ponte la máscara o métete bajo techo")
                    .withStyle(st -> st.withColor(0xFF7A6B)), true);
        }
    }

    /** /aire iniciar | parar | estado (admin) */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The whole command tree needs permission level 2.
        d.register(Commands.literal("aire")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("iniciar").executes(c -> {
                    // Goes through the warning, so the event begins on the first check at least 60
                    // s later.
                    avisar(c.getSource().getServer());
                    return 1;
                }))
                .then(Commands.literal("parar").executes(c -> {
                    // Ending through terminar also reschedules proximo. A warning that has gone out
                    // but not yet started is dropped, and when it was the scheduled one, proximo
                    // moves on to the next time so the next check does not warn again.
                    if (activo) terminar(c.getSource().getServer());
                    else if (proximo - 60_000L <= System.currentTimeMillis())
                        proximo = System.currentTimeMillis() + minutos(90, 180);
                    avisado = false;
                    return 1;
                }))
                .then(Commands.literal("estado").executes(c -> {
                    long ahora = System.currentTimeMillis();
                    // When proximo is already in the past, for example during a warning, the
                    // minutes shown are clamped to 0.
                    c.getSource().sendSuccess(() -> Msg.gris(activo
                            ? "Aire tóxico ACTIVO, termina en " + (fin - ahora) / 1000 + " s"
                            : "Próximo aire tóxico en " + Math.max(0, (proximo - ahora) / 60_000) + " min"), false);
                    return 1;
                })));
    }
}
