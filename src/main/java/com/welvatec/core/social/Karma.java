/*
 * Keeps each player's karma, clamped to -100..100 and stored through Archivo under "karma", and
 * derives bandit or hero status from inclusive thresholds. Every change goes through sumar, which
 * clamps the value, stores it and announces status crossings. Player-on-player damage is
 * timestamped in ATAQUES so that, on death, alMorir can tell self-defence from killing an
 * innocent. alTick slowly restores negative karma, announces roaming bandits and prunes old attack
 * records, and alNombre prefixes names according to status.
 */
package com.welvatec.core.social;

import com.welvatec.core.bandidos.Bandido;
import com.welvatec.core.clanes.ClanesAPI;
import com.welvatec.core.clanes.Guerras;
import com.welvatec.core.contenido.Archivo;
import com.welvatec.core.contenido.ArenaHordas;
import com.welvatec.core.contenido.BattleRoyale;
import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * El karma del Refugio: con -30 o menos eres bandido, con 30 o más héroe;
 * entre medias, neutral. El karma va de -100 a 100.
 */
public final class Karma {
    private Karma() {}

    static final int BANDIDO = -30;
    static final int HEROE = 30;

    public static int de(ServerPlayer p) { return Archivo.dato(p, "karma"); }
    public static boolean esBandido(ServerPlayer p) { return de(p) <= BANDIDO; }
    public static boolean esHeroe(ServerPlayer p) { return de(p) >= HEROE; }

    public static void sumar(ServerPlayer p, int n) {
        int antes = de(p);
        // Clamps the value: 95 + 10 stores 100, and at a limit a further push in that direction
        // returns early with no message or title.
        int ahora = Math.max(-100, Math.min(100, antes + n));
        if (antes == ahora) return;
        Archivo.fijarDato(p, "karma", ahora);
        // cruzar la línea de bandido/héroe: anunciarlo y refrescar el nombre
        boolean eraB = antes <= BANDIDO, esB = ahora <= BANDIDO;
        boolean eraH = antes >= HEROE, esH = ahora >= HEROE;
        // Only a change of status reacts: -25 to -40 makes a bandit, but -40 to -50 does nothing.
        // Refreshing the names makes alNombre recompute the prefix.
        if (eraB != esB || eraH != esH) {
            p.refreshDisplayName(); p.refreshTabListName();
            // The bandit and hero ranges are disjoint, so at most one applies; with neither, the
            // player has just returned to neutral.
            if (esB) p.sendSystemMessage(Msg.error("☠ Ahora eres un BANDIDO. Todos saben por dónde andas, pero los bandidos te respetan."));
            else if (esH) p.sendSystemMessage(Msg.ok("✦ Ahora eres un HÉROE del Refugio."));
            else p.sendSystemMessage(Msg.gris("Tu karma volvió a ser neutral."));
        }
        // Runs on any change that leaves 60 or more, decreases included, so darTitulo can be
        // called repeatedly; its failures are ignored.
        if (ahora >= 60) {
            try { Secciones.darTitulo(p, "heroe"); } catch (Throwable ignorado) {}
        }
    }

    // — El nombre delata el karma: ☠ rojo el bandido, ✦ dorado el héroe. —
    @SubscribeEvent
    public static void alNombre(PlayerEvent.NameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        int k = de(p);
        // Neutral players keep their name unchanged; the two statuses recolour the whole name as
        // well as the prefix.
        if (k <= BANDIDO) e.setDisplayname(Component.literal("☠ ").withStyle(ChatFormatting.RED)
            .append(e.getDisplayname().copy().withStyle(ChatFormatting.RED)));
        else if (k >= HEROE) e.setDisplayname(Component.literal("✦ ").withStyle(ChatFormatting.GOLD)
            .append(e.getDisplayname().copy().withStyle(ChatFormatting.GOLD)));
    }

    // ——— registro de ataques entre jugadores ———
    private static final Map<UUID, Map<UUID, Long>> ATAQUES = new HashMap<>(); // atacante → atacado → cuándo

    @SubscribeEvent
    public static void alDano(LivingIncomingDamageEvent e) { // jugador pegándole a jugador: queda registrado
        // Ignores self-hits and damage whose source is not a player; only the latest hit time per
        // attacker and victim pair is kept.
        if (!(e.getEntity() instanceof ServerPlayer v) || !(e.getSource().getEntity() instanceof ServerPlayer a) || a == v) return;
        ATAQUES.computeIfAbsent(a.getUUID(), k -> new HashMap<>()).put(v.getUUID(), System.currentTimeMillis());
    }

    /** ¿La víctima había atacado al asesino en los últimos 30s?
     *  Si sí, no cuenta como asesinato de un inocente. */
    private static boolean meAtaco(ServerPlayer victima, ServerPlayer asesino) {
        // Looks up the victim as the attacker: an entry from victim to killer under 30 s old means
        // the killer was defending.
        Map<UUID, Long> m = ATAQUES.get(victima.getUUID());
        Long t = m == null ? null : m.get(asesino.getUUID());
        return t != null && System.currentTimeMillis() - t < 30_000;
    }

    /**
     * Low priority runs this after normal-priority handlers, which may cancel the death; cancelled
     * deaths change nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void alMorir(LivingDeathEvent e) {
        if (e.isCanceled()) return;
        // un Bandido muerto a manos de un jugador: +1 de karma
        if (e.getEntity() instanceof Bandido && e.getSource().getEntity() instanceof ServerPlayer k) {
            sumar(k, 1);
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer v) || !(e.getSource().getEntity() instanceof ServerPlayer k)
            || v == k) return;
        // duelo o mismo clan: no cuenta contra nadie
        if (Duelos.enDuelo(k) || ClanesAPI.mismoClan(v, k)) return;
        // Errors from the war check are swallowed, and the death is then treated as outside a war.
        try { if (Guerras.enGuerra(v.getUUID(), k.getUUID())) return; } catch (Throwable ignorado) {}
        // en evento (Battle Royale / Arena de Hordas) no hay karma — eres parte del juego
        try { if (BattleRoyale.juega(v) || ArenaHordas.juega(v)) return; } catch (Throwable ignorado) {}
        // Killing a bandit earns +10 even if that bandit attacked first.
        if (esBandido(v)) {
            // matar a un bandido sube el karma
            sumar(k, 10);
            k.sendSystemMessage(Msg.ok("✦ Mataste a un bandido buscado. +10 de karma."));
            return;
        }
        // víctima inocente: baja el karma, salvo que ella te atacara antes
        // o tuviera una recompensa puesta
        if (meAtaco(v, k) || Datos.sec("recompensas").has(v.getUUID().toString())) return;
        sumar(k, -15);
        // de(k) is read after sumar, so the message shows the new clamped value.
        k.sendSystemMessage(Msg.error("☠ Mataste a un inocente. -15 de karma (tienes " + de(k) + ")."));
    }

    // — Karma con el tiempo y anuncios de bandidos. —
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Schedules by tick count: every 24000 ticks, at offset 600 in each 12000-tick window, and
        // every 1200 ticks, when hits older than 60 s are dropped. That age exceeds meAtaco's 30 s
        // window, and emptied inner maps stay.
        int t = e.getServer().getTickCount();
        // cada día de juego, quien tiene karma negativo recupera 1
        if (t % 24000 == 0) {
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                // Only negative karma recovers, one point per day; recovering from -30 to -29 also
                // triggers the neutral message.
                if (de(p) < 0) sumar(p, 1);
            }
        }
        // anuncio periódico: dónde anda cada bandido que está fuera del spawn
        if (t % 12000 == 600) {
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                if (!esBandido(p)) continue;
                // Bandits inside the spawn area are not announced.
                if (!Zonas.esSpawn(p.getX(), p.getZ()))
                    e.getServer().getPlayerList().broadcastSystemMessage(
                        Component.literal("☠ El bandido " + p.getGameProfile().getName()
                            + " anda por " + Archivo.zonaDe(p.getX(), p.getZ()) + ".").withStyle(ChatFormatting.RED), false);
            }
        }
        // poda ocasional de ataques viejos (más de 1min)
        if (t % 1200 == 0) ATAQUES.values().forEach(m -> m.values().removeIf(x -> System.currentTimeMillis() - x > 60_000));
    }

    // ——— comando ———
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Without an argument the sender's own karma is shown, which requires a player source;
        // with a name, only online players can be looked up.
        d.register(Commands.literal("karma")
            .executes(c -> ver(c.getSource(), c.getSource().getPlayerOrException()))
            .then(Commands.argument("jugador", StringArgumentType.word())
                .executes(c -> {
                    var o = c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "jugador"));
                    if (o == null) { c.getSource().sendFailure(Msg.error("No está conectado.")); return 0; }
                    return ver(c.getSource(), o);
                })));
    }

    static int ver(CommandSourceStack src, ServerPlayer p) {
        int k = de(p);
        String est = k <= BANDIDO ? "☠ BANDIDO" : k >= HEROE ? "✦ HÉROE" : "neutral";
        src.sendSystemMessage(Msg.ok(p.getGameProfile().getName() + ": karma " + k + " · " + est));
        src.sendSystemMessage(Msg.gris("Matar inocentes baja el karma; matar bandidos y curar lo sube. "
            + "Con -30 eres bandido, con 30 héroe."));
        // Returns 1 as the command's success count.
        return 1;
    }
}
