/*
 * Runs timed wars between two clans. A command checks the declaring player's rights and the
 * cooldowns, charges that player, and queues a war that starts after a warning delay. A
 * once-per-second tick announces the start, posts the score to both clans and settles the result
 * once the end time passes. While a war is active, kills between members of the two clans and
 * flags reported through banderaRota add points. enGuerra lets other code ask whether two clans
 * are fighting right now. All wars and the per-clan cooldowns live in private static collections
 * shared by the command, the event handlers and the tick.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.contenido.Logros;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Guerras de clanes: /clan guerra &lt;TAG&gt; declara una guerra de 45 minutos
 * (15 min entre declaración y arranque). Puntuación: matar a un miembro del
 * otro clan (+1), o tomar sus banderas (+5). Gana quien tenga más
 * puntos: 5.000 $ al banco del clan y título de Conquistador para el líder.
 * $2.500 para encender la mecha y una guerra por clan cada 24 horas. Las
 * banderas rivales dan botín real.
 */
public final class Guerras {
    private Guerras() {}

    private static final long PREVIA = 15 * 60_000L;     // 15 min de aviso
    /**
     * War length in milliseconds, counted from the start time rather than the declaration, so a
     * war ends 60 minutes after it is declared.
     */
    private static final long DURA = 45 * 60_000L;
    /**
     * Per-clan cooldown of 24 hours, measured from the declaration timestamps stored in ULTIMA and
     * checked in declarar.
     */
    private static final long ESPERA = 24 * 60 * 60_000L;
    /**
     * Taken from the declaring player's own balance through Economia, not from the clan treasury.
     */
    private static final long COSTO = 2_500L;
    /**
     * Added to the winner's treasury in Territorios; a tie pays nothing.
     */
    private static final long PREMIO = 5_000L;

    /**
     * One war between clan a (the declarer) and clan b (the target). pa and pb are their scores,
     * and termina is fixed at construction as empieza + DURA.
     */
    private static final class Guerra {
        final UUID a, b;
        final long empieza, termina;
        int pa, pb;
        /**
         * Set once the start has been announced, so alTick does not repeat the announcement every
         * second.
         */
        boolean avisoInicio;
        Guerra(UUID a, UUID b, long empieza) {
            this.a = a;
            this.b = b;
            this.empieza = empieza;
            this.termina = empieza + DURA;
        }
        /**
         * Half-open window from empieza inclusive to termina exclusive, so a pending war and an
         * ended war that has not yet been removed both report false.
         */
        boolean activa(long ahora) {
            return ahora >= empieza && ahora < termina;
        }
        boolean de(UUID clan) {
            return a.equals(clan) || b.equals(clan);
        }
        /**
         * Assumes clan is a or b; any other id gets a back.
         */
        UUID rival(UUID clan) {
            return a.equals(clan) ? b : a;
        }
        /**
         * Any clan other than a scores for b, so callers must confirm membership with de() first.
         */
        void sumar(UUID clan, int puntos) {
            if (a.equals(clan)) pa += puntos;
            else pb += puntos;
        }
    }

    /**
     * Holds both pending and running wars; an entry leaves the list only when alTick removes it
     * after termina.
     */
    private static final List<Guerra> GUERRAS = new ArrayList<>();
    /**
     * Values are declaration times in milliseconds, written for both clans when a war is created.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>(); // cooldown por clan

    /**
     * Resolves a clan id through the teams manager; the result is empty when the id no longer
     * matches a clan.
     */
    private static Optional<Clan> clan(UUID id) {
        return ClanesAPI.api().getManager().getTeamByID(id);
    }

    /**
     * Builds a label of the form "[TAG] Name" and falls back to a generic label when the clan
     * cannot be found.
     */
    private static String nom(UUID id) {
        return clan(id)
                .map(c -> "[" + c.tag + "] " + c.nombre)
                .orElse("un clan");
    }

    /** ¿Están los dos clanes en guerra activa entre sí? */
    public static boolean enGuerra(UUID x, UUID y) {
        // Pending wars do not count because activa() is false before empieza, and x equal to y
        // always yields false.
        long t = System.currentTimeMillis();
        for (Guerra g : GUERRAS)
            if (g.activa(t) && g.de(x) && g.de(y) && !x.equals(y)) return true;
        return false;
    }

    /** Bandera tomada por un clan rival durante la guerra: +5 y botín. */
    static void banderaRota(MinecraftServer s, UUID atacante, UUID victima) {
        long t = System.currentTimeMillis();
        for (Guerra g : GUERRAS) {
            // Only the first matching active war is scored and looted, because the return after
            // the broadcast ends the loop.
            if (!g.activa(t) || !g.de(atacante) || !g.de(victima) || atacante.equals(victima)) continue;
            g.sumar(atacante, 5);
            // Botín: parte de la reserva del clan invadido.
            Territorios te = Territorios.get(s);
            long hay = te.tesoro.getOrDefault(victima, 0L);
            // The loot is a quarter of the victim's reserve, rounded down. With 10,003 in reserve,
            // 2,500 is taken and 7,503 is left. Reserves under 4 give no loot and skip the save.
            long botin = hay / 4;
            if (botin > 0) {
                te.tesoro.put(victima, hay - botin);
                te.tesoro.merge(atacante, botin, Long::sum);
                // Marks the territory data as changed so the treasury transfer gets saved.
                te.setDirty();
            }
            s.getPlayerList()
                    .broadcastSystemMessage(Msg.gris("⚔ ")
                            .append(Component.literal(nom(atacante))
                                    .withStyle(st -> st.withColor(0xFF7A6B)))
                            .append(Msg.gris(" tomó una bandera de " + nom(victima) + " (+5)"
                                    + (botin > 0 ? " y se llevó $" + String.format("%,d", botin)
                                    + " de su banco" : "") + ".")), false);
            return;
        }
    }

    /** Baja: si matas a un miembro del clan rival durante la guerra, +1. */
    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // Only player-on-player kills count; a player killing themselves and kills by non-player
        // sources are ignored.
        if (!(e.getEntity() instanceof ServerPlayer m)
                || !(e.getSource().getEntity() instanceof ServerPlayer k) || m == k) return;
        Clanes cs = Clanes.get();
        Optional<Clan> cm = cs.dePlayer(m.getUUID()), ck = cs.dePlayer(k.getUUID());
        // Both players need a clan, and the two clans must differ.
        if (cm.isEmpty() || ck.isEmpty() || cm.get().id.equals(ck.get().id)) return;
        long t = System.currentTimeMillis();
        // Unlike banderaRota, this loop does not stop at the first match, so every active war
        // between the two clans gains the point.
        for (Guerra g : GUERRAS)
            if (g.activa(t) && g.de(cm.get().id) && g.de(ck.get().id)) {
                // The killer's clan scores, and the notice goes to the killer's action bar because
                // the overlay flag is true.
                g.sumar(ck.get().id, 1);
                k.displayClientMessage(Component.literal("⚔ +1 para " + ck.get().tag
                                + " · " + marcador(g))
                        .withStyle(st -> st.withColor(0xFFC267)), true);
                Logros.sumar(k, "guerra_bajas", 1);
            }
    }

    /**
     * Score line of the form "A pa - pb B", using "?" for a clan that cannot be resolved.
     */
    private static String marcador(Guerra g) {
        return clan(g.a).map(c -> c.tag).orElse("?") + " " + g.pa + " - " + g.pb + " "
                + clan(g.b).map(c -> c.tag).orElse("?");
    }

    /**
     * Reaches only the members who are currently online.
     */
    private static void aClan(UUID clan, Component msg) {
        clan(clan).ifPresent(c -> c.getOnlineMembers().forEach(p -> p.sendSystemMessage(msg)));
    }

    /**
     * Server tick counter shared across calls to alTick; it drives both the 20-tick and the
     * 600-tick cadence.
     */
    private static int tick;

    /** Avisos de inicio y fin + reparto de premio. Una vez por segundo. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The counter advances on every tick, but work runs only on every 20th tick and only when
        // some war exists.
        if (++tick % 20 != 0 || GUERRAS.isEmpty()) return;
        long t = System.currentTimeMillis();
        MinecraftServer s = e.getServer();
        // An explicit iterator is used so finished wars can be removed during the loop.
        Iterator<Guerra> it = GUERRAS.iterator();
        while (it.hasNext()) {
            Guerra g = it.next();
            // Fires on the first pass at or after empieza, even when that pass comes late.
            if (!g.avisoInicio && t >= g.empieza) {
                g.avisoInicio = true;
                for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                    Optional<Clan> c = Clanes.get().dePlayer(p.getUUID());
                    if (c.isPresent() && g.de(c.get().id)) {
                        Titulos.enviar(p, "titulo", "guerra de clanes", "⚔ ¡EMPIEZA LA GUERRA!",
                                "Contra " + nom(g.rival(c.get().id)) + " · 45 minutos", 0xFF5B4A, 5000);
                        p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 1, 1);
                    }
                }
                s.getPlayerList().broadcastSystemMessage(Msg.gris("⚔ Empezó la guerra entre ")
                        .append(Component.literal(nom(g.a) + " y " + nom(g.b))
                                .withStyle(st -> st.withColor(0xFF7A6B)))
                        .append(Msg.gris(".")), false);
            }
            // Marcador cada 30 segundos (para los dos clanes).
            if (g.activa(t) && tick % 600 == 0) {
                // Minutes left are rounded up: with 90 seconds remaining this shows 1 + 1 = 2 min.
                Component m = Component.literal("⚔ " + marcador(g) + " · quedan "
                                + ((g.termina - t) / 60_000 + 1) + " min")
                        .withStyle(st -> st.withColor(0xFFC267));
                aClan(g.a, m);
                aClan(g.b, m);
            }
            // The war is removed before terminar runs, so it is never settled twice. The removal
            // also frees both clans for new declarations, although the ULTIMA cooldown still
            // applies.
            if (t >= g.termina) {
                it.remove();
                terminar(s, g);
            }
        }
    }

    private static void terminar(MinecraftServer s, Guerra g) {
        // The higher score wins. Equal scores, including 0-0, give null, which is treated as a
        // tie.
        UUID gana = g.pa > g.pb ? g.a : g.pb > g.pa ? g.b : null;
        if (gana == null) {
            s.getPlayerList().broadcastSystemMessage(Msg.gris("⚔ La guerra entre " + nom(g.a)
                    + " y " + nom(g.b) + " terminó en empate (" + g.pa + "-" + g.pb + ")."), false);
            return;
        }
        Territorios te = Territorios.get(s);
        te.tesoro.merge(gana, PREMIO, Long::sum);
        te.setDirty();
        clan(gana).ifPresent(c -> {
            // The owner gets the title only if online at settlement. Likewise, only online members
            // receive the achievement and the victory banner.
            ServerPlayer lider = s.getPlayerList().getPlayer(c.dueno);
            if (lider != null) Secciones.darTitulo(lider, "conquistador");
            for (ServerPlayer p : c.getOnlineMembers()) {
                Logros.sumar(p, "guerras_ganadas", 1);
                Titulos.enviar(p, "titulo", "victoria", "⚑ ¡GANARON LA GUERRA!",
                        marcador(g) + " · +$" + String.format("%,d", PREMIO) + " al banco del clan", 0x7DDB5C, 5000);
            }
        });
        s.getPlayerList().broadcastSystemMessage(Msg.gris("⚑ ")
                        .append(Component.literal(nom(gana))
                                .withStyle(st -> st.withColor(0x7DDB5C).withBold(true)))
                        .append(Msg.gris(" ganó la guerra contra " + nom(g.rival(gana))
                                + " (" + marcador(g) + ").")), false);
        Noticiero.titular("⚑ " + nom(gana) + " ganó la guerra contra " + nom(g.rival(gana)) + ".");
    }

    // ── Comandos ──

    private static String declarar(ServerPlayer p, String tag) {
        // Returns an error text for the player, or null once the war exists. Every check runs
        // before any money is charged.
        Clanes cs = Clanes.get();
        Optional<Clan> mio = cs.dePlayer(p.getUUID());
        if (mio.isEmpty() || !mio.get().puedeGestionar(p.getUUID()))
            return "Solo el líder u oficiales declaran la guerra.";
        // The typed tag is upper-cased with the root locale before the lookup.
        Optional<Clan> otro = cs.porTag(tag.toUpperCase(Locale.ROOT));
        if (otro.isEmpty()) return "No existe el clan " + tag + ".";
        if (otro.get().id.equals(mio.get().id))
            return "No puedes declararle la guerra a tu propio clan.";
        long t = System.currentTimeMillis();
        // Both clans are checked. Neither may already be in a pending or running war, or have
        // declared or received a war within ESPERA.
        for (UUID c : new UUID[]{mio.get().id, otro.get().id}) {
            for (Guerra g : GUERRAS)
                if (g.de(c)) return nom(c) + " ya tiene una guerra pendiente.";
            long u = ULTIMA.getOrDefault(c, 0L);
            // Hours left are rounded up: after 20.5 hours have passed, 3.5 hours remain and the
            // message shows 3 + 1 = 4 h.
            if (t - u < ESPERA)
                return nom(c) + " ya peleó una guerra hoy. Faltan "
                        + ((ESPERA - (t - u)) / 3_600_000 + 1) + " h.";
        }
        // The target clan must have at least one member online at declaration time.
        if (otro.get().getOnlineMembers().isEmpty())
            return "Nadie de " + otro.get().tag + " está conectado. No hay honor en eso.";
        // Charging comes after every check, so a rejected declaration costs nothing. If quitar
        // reports failure, no war is created and no cooldown is set.
        if (!Economia.get().quitar(p.getUUID(), COSTO))
            return "Declarar una guerra cuesta $" + String.format("%,d", COSTO) + " de tu banco.";

        // The start is set PREVIA after now, and both cooldowns begin at the declaration rather
        // than at the end of the war.
        Guerra g = new Guerra(mio.get().id, otro.get().id, t + PREVIA);
        GUERRAS.add(g);
        ULTIMA.put(g.a, t);
        ULTIMA.put(g.b, t);
        Component aviso = Msg.gris("⚔ ")
                .append(Component.literal(nom(g.a)).withStyle(st -> st.withColor(0xFF7A6B)))
                .append(Msg.gris(" le declaró la GUERRA a "))
                .append(Component.literal(nom(g.b)).withStyle(st -> st.withColor(0xFF7A6B)))
                .append(Msg.gris(". Empieza en 15 minutos y dura 45."));
        p.server.getPlayerList().broadcastSystemMessage(aviso, false);
        // Only the target clan's online members get the title and horn; everyone else sees the
        // chat broadcast.
        for (ServerPlayer x : otro.get().getOnlineMembers()) {
            Titulos.enviar(x, "titulo", "alerta", "⚔ ¡GUERRA!",
                    nom(g.a) + " les declaró la guerra · 15 min", 0xFF5B4A, 5000);
            x.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 1, 0.8f);
        }
        Noticiero.titular("⚔ " + nom(g.a) + " le declaró la guerra a " + nom(g.b) + ".");
        return null;
    }

    /**
     * Prints every war, showing minutes left if it is active or minutes until it starts if it is
     * pending, both rounded up; the return value is always 1.
     */
    private static int estado(ServerPlayer p) {
        long t = System.currentTimeMillis();
        if (GUERRAS.isEmpty()) {
            p.sendSystemMessage(Msg.gris("⚔ No hay guerras ahora. Declara una con /clan guerra <TAG> ($2,500)."));
            return 1;
        }
        for (Guerra g : GUERRAS)
            p.sendSystemMessage(Msg.gris("⚔ " + marcador(g) + " · "
                    + (g.activa(t) ? "quedan " + ((g.termina - t) / 60_000 + 1) + " min"
                    : "empieza en " + ((g.empieza - t) / 60_000 + 1) + " min")));
        return 1;
    }

    /** Sub-árbol "guerra" a colgar bajo /clan. */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Adds /clan guerra and /clan guerra estado for the status view, and /clan guerra <tag> to
        // declare. A rejected declaration shows declarar's text as an error and returns 0.
        d.register(Commands.literal("clan")
                .then(Commands.literal("guerra")
                        .executes(c -> estado(c.getSource().getPlayerOrException()))
                        .then(Commands.literal("estado")
                                .executes(c -> estado(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("tag", StringArgumentType.word()).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String err = declarar(p, StringArgumentType.getString(c, "tag"));
                            if (err != null) {
                                p.sendSystemMessage(Msg.error(err));
                                return 0;
                            }
                            return 1;
                        }))));
    }
}
