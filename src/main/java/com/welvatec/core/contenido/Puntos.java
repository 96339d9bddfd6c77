/*
 * Runs timed capture points for clans on a once-per-second server tick: for each configured point
 * it finds eligible players inside a horizontal circle, groups them by clan, moves a progress
 * counter up or down, and reflects that on a per-point boss bar. Ownership, tag and last payout
 * time live in a JSON file under "puntos". Transient progress, the clan currently capturing and
 * the bars live only in memory. Capture, loss and the hourly treasury payout all flow from the
 * tick handler, while the command and summary methods only read the stored state.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.clanes.Clan;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.clanes.Territorios;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.zonas.Zonas;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Puntos de control de clanes: zonas fijas del mapa. Un clan captura un punto
 * parándose 60 s en el centro sin otro clan adentro; otro clan lo neutraliza
 * de la misma forma. El dueño cobra $400 + $300×nivel al tesoro del clan cada hora.
 */
public final class Puntos {
    private Puntos() {}

    static final String[] ZONAS = {"gasolinera", "mirador", "motel", "estacionamiento", "tunel_autopista",
            "helipuerto", "fabrica", "pueblo_valle", "pueblo_colina", "puente_sur"};
    /**
     * Radius in blocks, compared squared against the X/Z distance only, so height inside the
     * circle does not matter.
     */
    static final double RADIO = 12;
    /**
     * Seconds of single-player presence needed to capture; also the full value of the progress
     * counter and its divisor for the bar.
     */
    static final int CAPTURA = 60;
    static final long HORA = 3_600_000L;

    static final ArchivoJson A = new ArchivoJson("puntos.json");
    /**
     * Per-point progress held in a one-element array so the tick loop can mutate it in place;
     * ranges from 0 to CAPTURA.
     */
    private static final Map<String, int[]> PROG = new HashMap<>();
    /**
     * Clan that is currently building capture progress on an unowned point; switching to another
     * clan resets progress to zero.
     */
    private static final Map<String, UUID> CAPTURANDO = new HashMap<>();
    /**
     * One boss bar per point, created lazily on first tick and reused afterwards.
     */
    private static final Map<String, ServerBossEvent> BARRAS = new HashMap<>();

    /**
     * Returns the per-point JSON object under "puntos"; liberar removes it from that same parent.
     */
    private static JsonObject estado(String id) {
        return ArchivoJson.obj(A.obj("puntos"), id);
    }

    private static UUID dueno(String id) {
        JsonObject o = estado(id);
        // A point with no "clan" property is unowned, which is how liberar's removal of the entry
        // reads back.
        return o.has("clan") ? UUID.fromString(o.get("clan").getAsString()) : null;
    }

    private static int pago(Zonas.Zona z) {
        // Level is floored at 1, so level 0 pays the same as level 1; for example level 2 pays 400
        // + 600 = 1000.
        return 400 + 300 * Math.max(1, z.nivel());
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Offset 7 spreads this work away from tick 0; with 20 ticks per second the counters below
        // advance once per second.
        if (e.getServer().getTickCount() % 20 != 7) return; // una vez por segundo
        MinecraftServer s = e.getServer();
        long ahora = System.currentTimeMillis();
        for (String id : ZONAS) {
            Zonas.Zona z = Zonas.buscar(id);
            if (z == null) continue;
            Map<UUID, List<ServerPlayer>> porClan = new LinkedHashMap<>();
            List<ServerPlayer> adentro = new ArrayList<>();
            for (ServerPlayer p : s.overworld().players()) {
                // Dead, spectating and creative players neither count toward capture nor see the
                // bar.
                if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
                double dx = p.getX() - z.x(), dz = p.getZ() - z.z();
                if (dx * dx + dz * dz > RADIO * RADIO) continue;
                adentro.add(p);
                // Players without a clan still go into adentro and see the bar, but they never
                // block or help a capture.
                Clanes.get().dePlayer(p.getUUID()).ifPresent(c -> porClan
                        .computeIfAbsent(c.id, k -> new ArrayList<>()).add(p));
            }
            ServerBossEvent barra = BARRAS.computeIfAbsent(id, k -> new ServerBossEvent(
                    Component.literal(z.nombre()), BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.NOTCHED_10));
            // Iterates over a copy because removePlayer changes the bar's player set.
            for (ServerPlayer p : new ArrayList<>(barra.getPlayers())) {
                if (!adentro.contains(p)) barra.removePlayer(p);
            }
            for (ServerPlayer p : adentro) barra.addPlayer(p);

            UUID duen = dueno(id);
            String tagDueno = duen == null ? "nadie"
                    : "[" + estado(id).get("tag").getAsString() + "]";
            // Only initialised once per point per run: an owned point starts full and an unowned
            // one starts empty.
            int[] pr = PROG.computeIfAbsent(id, k -> new int[]{duen == null ? 0 : CAPTURA});
            if (porClan.size() == 1) {
                UUID clan = porClan.keySet().iterator().next();
                // Strength caps at 3, so three or more players capture in 20 s, two players in 30
                // s and one player in 60 s.
                int fuerza = Math.min(3, porClan.get(clan).size()); // máx x3 por cantidad de jugadores
                if (clan.equals(duen)) {
                    pr[0] = Math.min(CAPTURA, pr[0] + fuerza);
                    barra.setName(Component.literal("⚑ " + z.nombre() + " · de " + tagDueno));
                    barra.setColor(BossEvent.BossBarColor.GREEN);
                } else if (duen != null && pr[0] > 0) {
                    pr[0] = Math.max(0, pr[0] - fuerza);
                    barra.setName(Component.literal("⚑ " + z.nombre() + " · neutralizando a " + tagDueno));
                    barra.setColor(BossEvent.BossBarColor.RED);
                    if (pr[0] == 0) liberar(s, id, z);
                } else {
                    // A new capturing clan discards the previous clan's partial progress instead
                    // of inheriting it.
                    if (!clan.equals(CAPTURANDO.get(id))) {
                        CAPTURANDO.put(id, clan);
                        pr[0] = 0;
                    }
                    pr[0] = Math.min(CAPTURA, pr[0] + fuerza);
                    // The tag is looked up through the first listed player, who is in this clan by
                    // construction of porClan.
                    String tag = Clanes.get().dePlayer(porClan.get(clan).get(0).getUUID())
                            .map(c -> c.tag).orElse("?");
                    barra.setName(Component.literal("⚑ " + z.nombre() + " · [" + tag + "] capturando"));
                    barra.setColor(BossEvent.BossBarColor.YELLOW);
                    // Progress stays at CAPTURA after capture, matching the full bar an owner
                    // keeps.
                    if (pr[0] >= CAPTURA) capturar(s, id, z, porClan.get(clan));
                }
            } else if (porClan.size() > 1) {
                barra.setName(Component.literal("⚑ " + z.nombre() + " · ¡EN DISPUTA!"));
                barra.setColor(BossEvent.BossBarColor.PURPLE);
            } else {
                barra.setName(Component.literal("⚑ " + z.nombre() + " · de " + tagDueno
                        + (adentro.isEmpty() ? "" : " · necesitas un clan para capturar")));
                barra.setColor(duen == null ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.GREEN);
            }
            // Clamped so the bar value always stays within 0..1 even if the counter were out of
            // range.
            barra.setProgress(Math.max(0f, Math.min(1f, pr[0] / (float) CAPTURA)));

            if (duen != null) {
                JsonObject o = estado(id);
                // A missing timestamp is treated as now, so no payout happens on that tick;
                // capturar always writes it, so the first payout comes one hour after capture.
                long cob = o.has("cobrado") ? o.get("cobrado").getAsLong() : ahora;
                if (ahora - cob >= HORA) {
                    // The timestamp is set to now rather than advanced by an hour, so any lateness
                    // is not carried into the next payout.
                    o.addProperty("cobrado", ahora);
                    A.sucio = true;
                    int pago = pago(z);
                    Territorios.depositar(s, duen, pago);
                    Clanes.todos().stream().filter(c -> c.id.equals(duen)).findFirst()
                            .ifPresent(c -> Clanes.avisar(c, Msg.gris("⚑ " + z.nombre()
                                    + " pagó $" + pago + " al tesoro del clan (/territorio tesoro).")));
                }
            }
        }
        // Since this line only runs when the tick count is 7 modulo 20, this fires every 600
        // ticks, flushing payout timestamps about every 30 seconds.
        if (s.getTickCount() % 600 == 7) A.guardarSiSucio();
    }

    private static void capturar(MinecraftServer s, String id, Zonas.Zona z, List<ServerPlayer> ps) {
        // The capturing clan is resolved through the first player in the list; if that player has
        // since left their clan, the capture is dropped and progress stays full.
        Clan c = Clanes.get().dePlayer(ps.get(0).getUUID()).orElse(null);
        if (c == null) return;
        JsonObject o = estado(id);
        o.addProperty("clan", c.id.toString());
        o.addProperty("tag", c.tag);
        o.addProperty("cobrado", System.currentTimeMillis());
        // Ownership changes are saved immediately rather than waiting for the periodic save.
        A.guardar();
        CAPTURANDO.remove(id);
        for (ServerPlayer p : ps) {
            Progreso.sumar(p, "puntos", 1);
            Titulos.enviar(p, "titulo", "punto de control", "⚑ " + z.nombre().toUpperCase(),
                    "Ahora es de tu clan: paga $" + pago(z) + " por hora", 0x5CFF8A, 5000);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7f, 1.2f);
        }
        s.getPlayerList().broadcastSystemMessage(
                Component.literal("⚑ ").withStyle(st -> st.withColor(0xFFD27A))
                        .append(Msg.gris("El clan [" + c.tag + "] capturó " + z.nombre() + ".")), false);
    }

    private static void liberar(MinecraftServer s, String id, Zonas.Zona z) {
        JsonObject o = estado(id);
        String tag = o.has("tag") ? o.get("tag").getAsString() : "?";
        // Removing the whole entry clears clan, tag and payout time together, so dueno returns
        // null afterwards.
        A.obj("puntos").remove(id);
        A.guardar();
        s.getPlayerList().broadcastSystemMessage(
                Component.literal("⚑ ").withStyle(st -> st.withColor(0xFF7A6B))
                        .append(Msg.gris("[" + tag + "] perdió " + z.nombre() + ": ahora está libre.")), false);
    }

    static String resumen() {
        StringBuilder sb = new StringBuilder();
        for (String id : ZONAS) {
            Zonas.Zona z = Zonas.buscar(id);
            if (z == null) continue;
            UUID d = dueno(id);
            // Uses § colour codes, so it is meant for plain formatted text; ver builds the same
            // list as chat components.
            sb.append("§f").append(z.nombre()).append(" §7(").append((int) z.x()).append(", ")
                    .append((int) z.z()).append(") · $").append(pago(z)).append("/h · ")
                    .append(d == null ? "§alibre" : "§e[" + estado(id).get("tag").getAsString() + "]").append("\n");
        }
        return sb.append("§7Párate en el centro con tu clan " + CAPTURA
                + " s sin otro clan adentro para capturarlo. Paga al tesoro del clan cada hora; se puede robar en cualquier momento.").toString();
    }

    private static MutableComponent ver() {
        MutableComponent c = Component.literal("━━━ ⚑ Puntos de control ━━━\n")
                .withStyle(s -> s.withColor(0xFFD27A));
        for (String id : ZONAS) {
            Zonas.Zona z = Zonas.buscar(id);
            if (z == null) continue;
            UUID d = dueno(id);
            c.append(Msg.gris("• " + z.nombre() + " (" + (int) z.x() + ", " + (int) z.z() + ") · $"
                    + pago(z) + "/h · " + (d == null ? "libre" : "[" + estado(id).get("tag").getAsString() + "]") + "\n"));
        }
        c.append(Msg.gris("Párate en el centro con tu clan " + CAPTURA
                + " s sin otro clan adentro para capturarlo. Paga al tesoro del clan cada hora."));
        return c;
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("puntos")
                .executes(c -> {
                    c.getSource().sendSystemMessage(ver());
                    return 1;
                })
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("liberar").then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "id");
                                    Zonas.Zona z = Zonas.buscar(id);
                                    // Unknown ids and unowned points get the same failure message.
                                    if (z == null || dueno(id) == null) {
                                        c.getSource().sendFailure(Msg.error("Ese punto no tiene dueño.")); return 0;
                                    }
                                    liberar(c.getSource().getServer(), id, z);
                                    // Dropping the in-memory progress makes the next tick start
                                    // the point from zero, because it is now unowned.
                                    PROG.remove(id);
                                    return 1;
                                })))));
    }
}
