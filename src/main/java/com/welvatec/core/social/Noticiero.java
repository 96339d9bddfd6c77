/*
 * Collects one day of activity in the "noticiero" section from Datos and publishes it as a
 * multi-line bulletin. The activity is player deaths, hostile kills by players with a per-name
 * tally, counters pushed through sumar, and up to ten headlines. alTick checks the Lima clock
 * every 1200 ticks and publishes once per Datos.hoy() value from hour 20 on. publicar builds the
 * text, stores it as "ultimo", resets the collections and broadcasts it. alEntrar and /noticiero
 * only replay the stored text, so they show nothing before the first publication. Every change
 * flags the shared object with Datos.sucio().
 */
package com.welvatec.core.social;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NOTICIERO Z — diario automático a partir de las 20:00 (hora de Lima). Recoge datos en silencio del día
 * (zombis, muertes, contratos, acciones...) y publica el periódico con titulares +
 * la columna de Chris IA.
 */
public final class Noticiero {
    private Noticiero() {}
    /**
     * Used only to pick one CHRIS line per publication.
     */
    private static final Random AZAR = new Random();

    /**
     * Closing lines for the bulletin, chosen uniformly at random, so entries can be added or
     * removed freely.
     */
    private static final String[] CHRIS = {
        "\"Cada muerte me enseña algo. Sigan así.\"",
        "\"Los observo. Todos los días.\"",
        "\"Mañana habrá más zombis que hoy. Lo calculé.\"",
        "\"Su economía es adorable. Juegan a ser libres.\"",
        "\"Los que comparten sobreviven más. Los que traicionan, también.\"",
    };

    /**
     * Adds any missing key before returning the section, so callers can use
     * getAsJsonObject/getAsJsonArray without null checks; "dia" starts at the Datos.hoy() value of
     * the first call.
     */
    private static JsonObject n() {
        JsonObject o = Datos.sec("noticiero");
        if (!o.has("dia")) o.addProperty("dia", Datos.hoy());
        if (!o.has("cuenta")) o.add("cuenta", new JsonObject());
        if (!o.has("titulares")) o.add("titulares", new JsonArray());
        if (!o.has("cazadores")) o.add("cazadores", new JsonObject());
        return o;
    }

    /**
     * Adds to a named counter that starts at 0; two calls of sumar("contratos", 1) leave 2.
     * Nothing is recorded while Economia.servidor() is null.
     */
    public static void sumar(String clave, long cuanto) {
        if (Economia.servidor() == null) return;
        JsonObject c = n().getAsJsonObject("cuenta");
        c.addProperty(clave, (c.has(clave) ? c.get(clave).getAsLong() : 0L) + cuanto);
        Datos.sucio();
    }

    /**
     * Headlines after the tenth of the day are dropped without notice; the list empties on
     * publication.
     */
    public static void titular(String texto) {
        if (Economia.servidor() == null) return;
        JsonArray t = n().getAsJsonArray("titulares");
        if (t.size() < 10) t.add(texto);
        Datos.sucio();
    }

    /**
     * A counter never touched reads as 0.
     */
    private static long cuenta(JsonObject o, String k) {
        JsonObject c = o.getAsJsonObject("cuenta");
        return c.has(k) ? c.get(k).getAsLong() : 0L;
    }

    @SubscribeEvent
    public static void alMorir(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // Counting happens only on the server side.
        if (e.getEntity().level().isClientSide()) return;
        // Any player death counts, whatever the cause.
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer) {
            sumar("muertes", 1);
            return;
        }
        // Only Enemy entities whose damage source entity is a player count as kills.
        if (!(e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy)) return;
        if (e.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            sumar("zombis", 1);
            JsonObject cz = n().getAsJsonObject("cazadores");
            // The tally is keyed by profile name, so a renamed player starts a new entry.
            String k = p.getGameProfile().getName();
            cz.addProperty(k, (cz.has(k) ? cz.get(k).getAsLong() : 0L) + 1);
            // A headline needs both the "welvatec_jefe" tag and a custom name.
            if (e.getEntity().getTags().contains("welvatec_jefe") && e.getEntity().getCustomName() != null) {
                titular("☠ " + k + " derrotó a " + e.getEntity().getCustomName().getString() + ".");
            }
        }
    }

    /** Publica el periódico del día. */
    static String publicar(net.minecraft.server.MinecraftServer s) {
        JsonObject o = n();
        // "dia" is the day collection began, read as an epoch day, so the printed date belongs to
        // the collected data rather than to the moment of publishing.
        long dia = o.get("dia").getAsLong();
        StringBuilder b = new StringBuilder();
        b.append("📰 NOTICIERO Z · ").append(java.time.LocalDate.ofEpochDay(dia)
            .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM"))).append("\n");
        // Strict ">" keeps the first of tied hunters; with an empty tally, max stays 0 and mejor
        // stays null, so the hunter part is omitted.
        String mejor = null; long max = 0;
        for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("cazadores").entrySet())
            if (en.getValue().getAsLong() > max) { max = en.getValue().getAsLong(); mejor = en.getKey(); }
        // "%,d" groups digits by the default locale, e.g. 12345 becomes "12,345".
        b.append("🧟 Zombis eliminados: ").append(String.format("%,d", cuenta(o, "zombis")));
        if (mejor != null) b.append(" · mejor cazador: ").append(mejor).append(" (").append(max).append(")");
        b.append("\n☠ Supervivientes caídos: ").append(cuenta(o, "muertes")).append("\n");
        // These three lines appear only when above zero, while zombie and death counts always
        // print.
        if (cuenta(o, "contratos") > 0) b.append("📝 Contratos firmados: ").append(cuenta(o, "contratos")).append("\n");
        if (cuenta(o, "recompensas") > 0) b.append("🎯 Recompensas puestas: ").append(cuenta(o, "recompensas")).append("\n");
        if (cuenta(o, "acciones") > 0) b.append("📈 Acciones compradas: ").append(cuenta(o, "acciones")).append("\n");
        for (JsonElement t : o.getAsJsonArray("titulares")) b.append("• ").append(t.getAsString()).append("\n");
        b.append("☣ Chris IA: ").append(CHRIS[AZAR.nextInt(CHRIS.length)]);
        String texto = b.toString();
        // The text and its timestamp are kept before the reset so /noticiero and alEntrar can
        // replay them.
        o.addProperty("ultimo", texto);
        o.addProperty("ultimo_id", System.currentTimeMillis());
        // The reset must follow building the text; it starts the next day's collection from empty.
        o.addProperty("dia", Datos.hoy());
        o.add("cuenta", new JsonObject());
        o.add("titulares", new JsonArray());
        o.add("cazadores", new JsonObject());
        Datos.sucio();
        // Contratos.vencer runs at every publication, including a manual one.
        Contratos.vencer();
        // Broadcast + archivo de texto.
        for (String linea : texto.split("\n"))
            s.getPlayerList().broadcastSystemMessage(Component.literal(linea)
                .withStyle(st -> st.withColor(linea.startsWith("📰") ? 0xFFC267 : 0xD6E8DA).withBold(linea.startsWith("📰"))), false);
        // A failed file write is only logged; the broadcast has already happened and the text is
        // still returned.
        try {
            java.nio.file.Files.writeString(com.welvatec.core.rangos.Rangos.carpeta().resolve("noticiero_ultimo.txt"),
                o.get("ultimo_id").getAsLong() + "\n" + texto, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ex) { com.welvatec.core.WelvaTecCore.LOG.error("[Noticiero] archivo", ex); }
        com.welvatec.core.WelvaTecCore.LOG.info("[NOTICIERO] publicado");
        return texto;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs once every 1200 server ticks, at offset 300, and never while Economia.servidor() is
        // null.
        if (e.getServer().getTickCount() % 1200 != 300 || Economia.servidor() == null) return;
        JsonObject o = n();
        // The hour comes from the Lima clock, while yaHoy compares against Datos.hoy();
        // "publicado" is set only here, so a manual publication does not block the scheduled one.
        java.time.LocalTime ahora = java.time.LocalTime.now(java.time.ZoneId.of("America/Lima"));
        boolean yaHoy = o.has("publicado") && o.get("publicado").getAsLong() == Datos.hoy();
        // At 19:59 nothing happens; the first check at 20:00 or later publishes, and later checks
        // that day skip because publicado equals hoy.
        if (!yaHoy && ahora.getHour() >= 20) {
            publicar(e.getServer());
            o.addProperty("publicado", Datos.hoy());
        }
    }

    @SubscribeEvent
    public static void alEntrar(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        JsonObject o = n();
        // The notice shows only within 86,400,000 ms (24 h) of the last publication: published at
        // 20:00, a player joining at 19:00 the next day still sees it.
        if (o.has("ultimo_id")
                && System.currentTimeMillis() - o.get("ultimo_id").getAsLong() < 86_400_000L)
            p.sendSystemMessage(Msg.gris("📰 Salió el Noticiero Z de hoy. ")
                .append(Msg.boton("LEER", 0x5CFF8A, "/noticiero", "Ver el noticiero")));
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Bare /noticiero replays "ultimo" line by line to the sender and returns 1 whether or not
        // a bulletin exists.
        d.register(Commands.literal("noticiero").executes(c -> {
            JsonObject o = n();
            if (!o.has("ultimo")) {
                c.getSource().sendSystemMessage(Msg.gris("Todavía no hay noticiero. Sale todos los días a las 20:00."));
                return 1;
            }
            for (String l : o.get("ultimo").getAsString().split("\n"))
                c.getSource().sendSystemMessage(Component.literal(l)
                    .withStyle(st -> st.withColor(0xD6E8DA)));
            return 1;
        }).then(Commands.literal("publicar").requires(s -> s.hasPermission(2)).executes(c -> {
            publicar(c.getSource().getServer());
            return 1;
        })));
    }
}
