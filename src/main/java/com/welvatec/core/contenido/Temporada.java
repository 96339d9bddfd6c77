/*
 * Tracks a season's leaderboard and closes it into a hall of fame. Settings and the table live in
 * one lazily loaded JSON object that is cached in memory. The periodic tick and the login hook
 * recompute each online player's points and overwrite that player's table row. The tick then
 * writes the file. When an operator runs /temporada cerrar, a final snapshot is taken, the season
 * is marked closed, the top three are rewarded and announced, and the top ten are archived to a
 * separate file.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * La TEMPORADA: por defecto dura 90 días. El ranking de la temporada se arma con puntos que TÚ ganas
 * jugando; el 1°, 2° y 3° quedan en el Salón de la Fama de esta temporada.
 *
 * Puntos: logros + 1 por cada $5.000 (hasta 60) + 2 por cada jefe + 1 por cada 100 zombis.
 * Cada 10 minutos se anota a cada jugador en línea y la tabla se guarda en temporada.json.
 */
public final class Temporada {
    private Temporada() {}

    /**
     * In-memory copy of temporada.json. Once set it is never reloaded from disk, so edits to the
     * file while the server runs are overwritten by the next save.
     */
    private static JsonObject cfg;

    /** Set when temporada.json exists but could not be read, so it is never written over. */
    private static boolean cargaFallida;

    private static Path archivo() { return Rangos.carpeta().resolve("temporada.json"); }

    private static JsonObject cfg() {
        // After the first call every read and write goes through this cached object.
        if (cfg != null) return cfg;
        try {
            if (Files.exists(archivo()))
                cfg = JsonParser.parseString(Files.readString(archivo(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { cargaFallida = true; WelvaTecCore.LOG.error("[Club Z Core] temporada.json", e); }
        // Reached when the file is missing or could not be parsed. The defaults exist only in
        // memory until guardar runs, and guardar never writes over a file that could not be parsed.
        if (cfg == null) {
            cfg = new JsonObject();
            cfg.addProperty("nombre", "Temporada 3");
            cfg.addProperty("fin", LocalDate.now(ZoneId.of("America/Lima")).plusDays(90).toString());
            cfg.addProperty("cerrada", false);
        }
        // Ensures the table exists even in a loaded file that lacks it, so callers can get it
        // without a null check.
        if (!cfg.has("tabla")) cfg.add("tabla", new JsonObject()); // uuid -> {nick, puntos, logros}
        return cfg;
    }

    private static void guardar() {
        if (cargaFallida) return;
        try {
            // HTML escaping is disabled so symbols in names are stored as typed.
            Files.writeString(archivo(), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(cfg()),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { WelvaTecCore.LOG.error("[Club Z Core] temporada.json", e); }
    }

    private static long diasQuedan() {
        try {
            // Counts whole days from today in Lima to the end date. For example, an end date three
            // days ahead gives 3. The count is negative once the date has passed, and 99 if the
            // date is missing or malformed.
            return ChronoUnit.DAYS.between(LocalDate.now(ZoneId.of("America/Lima")),
                    LocalDate.parse(cfg().get("fin").getAsString()));
        } catch (Exception e) { return 99; }
    }

    private static boolean cerrada() { return cfg().get("cerrada").getAsBoolean(); }

    /** Puntos que un jugador acumula (recalculado, no guardado). */
    public static int puntos(ServerPlayer p) {
        // The money component is the balance divided by 5000, capped at 60. For example, 123000
        // gives 24, while 400000 would give 80 and is capped to 60.
        int dinero = (int) Math.min(60L, Economia.get().saldo(p.getUUID()) / 5000L);
        // Adds the remaining components, with bosses counting twice and zombies per hundred. For
        // example, 3 bosses and 1250 zombies add 6 plus 12.
        return Logros.puntos(p) + dinero + 2 * Logros.contador(p, "jefes") + Logros.contador(p, "zombis") / 100;
    }

    private static void anotar(ServerPlayer p) {
        // After closing, the table is frozen. This is what makes the final snapshot in cerrar
        // definitive.
        if (cerrada()) return;
        JsonObject o = new JsonObject();
        o.addProperty("nick", p.getGameProfile().getName());
        o.addProperty("puntos", puntos(p));
        o.addProperty("logros", Logros.cuantos(p));
        // Replaces the player's whole row, so points reflect current stats rather than
        // accumulating. The row is only written to disk by a later guardar.
        cfg().getAsJsonObject("tabla").add(p.getUUID().toString(), o);
    }

    /** Top N de la temporada. */
    private static List<JsonObject> top(int n) {
        List<JsonObject> l = new ArrayList<>();
        for (var e : cfg().getAsJsonObject("tabla").entrySet()) {
            // Works on copies, so the added uuid field never leaks into the stored table.
            JsonObject o = e.getValue().getAsJsonObject().deepCopy();
            o.addProperty("uuid", e.getKey());
            l.add(o);
        }
        // Sorts by points, highest first. Because List.sort is stable, ties keep the table's
        // insertion order.
        l.sort((a, b) -> b.get("puntos").getAsInt() - a.get("puntos").getAsInt());
        return l.subList(0, Math.min(n, l.size()));
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // At 20 ticks per second, 12000 ticks is ten minutes.
        if (++tickDia % 12000 != 0) return; // cada 10 min de servidor
        var s = e.getServer();
        // The table is saved on every such tick even after closing, but anotar adds nothing then.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) anotar(p);
        guardar();
    }

    /**
     * Counter for alTick. Java lets it be declared after its first use.
     */
    private static int tickDia;

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || cerrada()) return;
        anotar(p);
        long d = diasQuedan();
        // Reminds only on exact day counts, so a player who logs in with 2 days left sees nothing.
        if (d == 7 || d == 3 || d == 1 || d == 0)
            p.sendSystemMessage(Msg.gris("⏳ ").append(Component.literal(cfg().get("nombre").getAsString()
                    + (d == 0 ? " termina HOY." : " termina en " + d + (d == 1 ? " día." : " días.")))
                    .withStyle(s -> s.withColor(0xFFC267).withBold(true)))
                    .append(Msg.gris(" Mira tu puesto con /temporada.")));
    }

    /**
     * The player is null when the console runs /temporada. In that case the personal points line
     * is omitted.
     */
    private static MutableComponent ver(ServerPlayer p) {
        long d = diasQuedan();
        // Days are clamped at zero for display, so a passed end date that has not been closed
        // shows 0.
        MutableComponent c = Component.literal("━━━ " + cfg().get("nombre").getAsString()
                + (cerrada() ? " · CERRADA" : " · faltan " + Math.max(0, d) + " días") + " ━━━\n")
                .withStyle(s -> s.withColor(0xFFC267));
        int i = 1;
        for (JsonObject o : top(10)) {
            int pos = i++;
            c.append(Component.literal(pos + ". " + o.get("nick").getAsString())
                    .withStyle(s -> s.withColor(pos <= 3 ? 0xFFD27A : 0xD6E8DA)))
             .append(Msg.gris(" · " + o.get("puntos").getAsInt() + " pts · " + o.get("logros").getAsInt() + " logros\n"));
        }
        if (p != null && !cerrada())
            c.append(Msg.gris("Tus puntos: " + puntos(p) + " (logros + dinero hasta 60 + 2 por jefe + zombis/100)"));
        return c;
    }

    // ---------- cierre ----------

    private static void cerrar(MinecraftServer s) {
        // Última anotada de todos antes de cerrar.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) anotar(p);
        // Closing is marked and saved before prizes are paid, so later anotar calls cannot change
        // the result.
        cfg().addProperty("cerrada", true);
        guardar();
        List<JsonObject> t = top(3);
        // Prize per place, indexed by rank. With fewer than three rows, only the existing ranks
        // are paid.
        int[] fichas = {30, 20, 10};
        JsonArray fama = new JsonArray(); StringBuilder txt = new StringBuilder();
        for (int i = 0; i < t.size(); i++) {
            JsonObject o = t.get(i);
            // Hall of fame entries are the copies from top, which include the uuid.
            fama.add(o);
            txt.append(i == 0 ? "" : " · ").append(i + 1).append(". ").append(o.get("nick").getAsString());
            // Prizes go only to winners who are online at that moment.
            ServerPlayer p = s.getPlayerList().getPlayer(UUID.fromString(o.get("uuid").getAsString()));
            if (p != null) { Secciones.darFichas(p, fichas[i]); Secciones.darTitulo(p, "leyenda_t3"); }
        }
        // Salón de la Fama en temporada_final.json.
        JsonObject fin = new JsonObject();
        fin.addProperty("nombre", cfg().get("nombre").getAsString());
        fin.addProperty("cerrada", LocalDate.now(ZoneId.of("America/Lima")).toString());
        fin.add("salon_de_la_fama", fama);
        // Top ten is computed from the same frozen table as the top three.
        fin.add("top10", new Gson().toJsonTree(top(10)));
        try {
            Files.writeString(Rangos.carpeta().resolve("temporada_final.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(fin), StandardCharsets.UTF_8);
        } catch (Exception e) { WelvaTecCore.LOG.error("[Club Z Core] temporada_final.json", e); }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Titulos.enviar(p, "titulo", "fin de la " + cfg().get("nombre").getAsString(),
                    "🏆 SALÓN DE LA FAMA", txt.toString(), 0xFFD27A, 8000);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.MASTER, 1f, 0.8f);
        }
        // The announcement text has the form "1. name · 2. name · 3. name". It is empty if nobody
        // was ever recorded.
        s.getPlayerList().broadcastSystemMessage(Msg.gris("🏆 Terminó la "
                + cfg().get("nombre").getAsString() + ". Salón de la Fama: " + txt), false);
        Noticiero.titular("🏆 Terminó la "
                + cfg().get("nombre").getAsString() + ": " + txt);
    }

    /**
     * Viewing is open to everyone. Setting the end date and closing require permission level 2.
     * cerrar is private and called only from here, so a season never closes by date alone.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("temporada")
                .executes(c -> { c.getSource().sendSystemMessage(ver(c.getSource().getPlayer())); return 1; })
                .then(Commands.literal("fin").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("fecha", StringArgumentType.word()).executes(c -> {
                            String f = StringArgumentType.getString(c, "fecha");
                            // Accepts only ISO dates in year-month-day form. Anything else is
                            // refused before the config is touched.
                            try { LocalDate.parse(f); } catch (Exception e) { c.getSource().sendFailure(Msg.error("Fecha AAAA-MM-DD")); return 0; }
                            // Changing the end date does not reopen a closed season.
                            cfg().addProperty("fin", f); guardar();
                            c.getSource().sendSuccess(() -> Msg.ok("Fin de temporada: " + f + " (" + diasQuedan() + " días)."), true);
                            return 1;
                        })))
                .then(Commands.literal("cerrar").requires(s -> s.hasPermission(2)).executes(c -> {
                    // Guards against a second close, which would pay the prizes again.
                    if (cerrada()) { c.getSource().sendFailure(Msg.error("Ya está cerrada.")); return 0; }
                    cerrar(c.getSource().getServer());
                    return 1;
                }))
        );
    }
}
