/*
 * Keeps a per-player season-pass record in pase.json and turns gameplay activity into pass XP,
 * levels and rewards. Activity arrives through sumar, which weights it by metric, applies the
 * weekend and event multipliers, stores the new total and announces any level gained. Rewards are
 * never granted automatically: reclamar pays every reached level above the stored claim markers,
 * free always and premium only when the premium flag is set. A server tick handler adds time-based
 * XP and writes the file once a minute, and the /pase command tree shows progress, claims rewards
 * and lets operators grant premium or XP.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** PASE DE TEMPORADA. 50 niveles, 400 XP por nivel. Cada misión/zombi/jefe da XP. Premios gratis y Premium cobrables con
 *  /pase reclamar (gratis siempre; Premium si lo tienes, se activa con /pase premium). Feedback continuo: barra en /pase. */
public final class Pase {
    private Pase() {}

    /**
     * Levels are capped here, so XP beyond 50 × 400 = 20,000 still accumulates but no longer
     * raises the level.
     */
    static final int NIVELES = 50;            // niveles del pase
    static final int XP_NIVEL = 400;          // XP para subir cada nivel
    /**
     * Base XP per unit of each metric; a metric that is not a key here earns no pass XP at all,
     * since sumar returns early on a missing key.
     */
    private static final Map<String, Integer> XP = Map.ofEntries(
            Map.entry("zombis", 1), Map.entry("jefes", 60), Map.entry("misiones", 25),
            Map.entry("diarias", 15), Map.entry("semanal", 120), Map.entry("logros", 40),
            Map.entry("lunas", 30), Map.entry("suministros", 25), Map.entry("mejoras", 3),
            Map.entry("asaltos", 200), Map.entry("puntos", 40), Map.entry("guerras_ganadas", 80),
            Map.entry("guerra_bajas", 10), Map.entry("expediciones", 30), Map.entry("repartos", 6),
            Map.entry("reparaciones", 6), Map.entry("curas", 6), Map.entry("fabricados", 4),
            Map.entry("hackeos", 10), Map.entry("arrestos", 15), Map.entry("minuto", 1),
            Map.entry("finde", 60));

    /**
     * In each player entry, g and p hold the highest free and premium level already paid, premium
     * marks the premium pass, and aviso flags a pending premium notice for the next login.
     */
    static final ArchivoJson A = new ArchivoJson("pase.json"); // { jugadores: { uuid: {xp, g, p, premium, aviso} } }

    record Premio(int dinero, int fichas, int botin, String titulo, String texto) {}

    /** Premio gratis del nivel n: crece suave; cada 5 niveles fichas y cada 3 botín. */
    static Premio gratis(int n) {
        int d = 150 + n * 25;                 // niv5: 275 · niv50: 1.400
        // Levels divisible by both 5 and 3, such as 15 and 30, get fichas and botín together.
        int f = n % 5 == 0 ? 3 : 0;          // fichas
        int b = n % 3 == 0 ? 2 : 0;          // botín de nivel 2
        String t = n == 50 ? "pase_t3" : "";  // título final
        return new Premio(d, f, b, t, texto(d, f, b, t));
    }

    /** Premio del pase premium del nivel n. */
    static Premio premium(int n) {
        int d = 300 + n * 40;
        // Every premium level gives at least 1 ficha: level 7 gives 1, level 25 gives 1 + 5 = 6,
        // and level 50 gives 1 + 5 + 44 = 50.
        int f = 1 + (n % 5 == 0 ? 5 : 0) + (n == 50 ? 44 : 0);
        // Even levels give 3 botín and odd levels give 1, so every premium level includes items.
        int b = n % 2 == 0 ? 3 : 1;
        String t = n == 25 ? "pase_elite" : (n == 50 ? "superviviente_t3" : "");
        return new Premio(d, f, b, t, texto(d, f, b, t));
    }

    private static String texto(int d, int f, int b, String t) {
        List<String> l = new ArrayList<>();
        l.add("$" + d);
        if (f > 0) l.add(f + " fichas");
        if (b > 0) l.add(b + " de botín");
        // Any non-empty title other than the two named cases is shown as Superviviente T3.
        if (!t.isEmpty()) l.add("título " + switch (t) {
            case "pase_t3" -> "Pase T3";
            case "pase_elite" -> "Élite";
            default -> "Superviviente T3";
        });
        return String.join(" + ", l);
    }

    static JsonObject j(ServerPlayer p) {
        return ArchivoJson.obj(A.obj("jugadores"), p.getUUID().toString());
    }

    /**
     * Integer division floors the level: 1,250 XP gives level 3, and 399 XP is still level 0.
     */
    static int nivel(int xp) {
        return Math.min(NIVELES, xp / XP_NIVEL);
    }

    public static void sumar(ServerPlayer p, String clave, int cantidad) {
        Integer be = XP.get(clave);
        if (be == null) return;
        // The weekend bonus is applied with integer arithmetic before the event multiplier, which
        // is then rounded: 5 minutes of XP on a weekend becomes 5 × 3 / 2 = 7, and 1 stays 1.
        int ganado = be * cantidad;
        if (Finde.esFinde()) ganado = ganado * 3 / 2; // +50% en fin de semana
        ganado = (int) Math.round(ganado * EventosAleatorios.multPase());
        JsonObject o = j(p);
        int antes = ArchivoJson.num(o, "xp");
        int ahora = antes + ganado;
        o.addProperty("xp", ahora);
        // The change is only flagged here; the file is written by the minute tick or by another
        // explicit save.
        A.sucio = true;
        // A single large gain that crosses several levels produces one announcement naming only
        // the final level.
        int na = nivel(antes), nn = nivel(ahora);
        if (nn > na) { // FEEDBACK: nivel nuevo — título enorme + sonido + botón; los premios se reclaman con el botón/comando
            Titulos.enviar(p, "titulo", "pase de temporada", "NIVEL " + nn, "Reclama tu premio con /pase", 0x5CFF8A, 4000);
            p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.3f);
            p.sendSystemMessage(Msg.ok("Pase de temporada: subiste al nivel " + nn + ". ")
                    .append(Msg.boton("RECLAMAR", 0x5CFF8A, "/pase reclamar", "Cobrar los premios")));
        }
    }

    /** 1 XP por minuto a cada jugador conectado que no esté en espectador. */
    private static int tick;

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The counter advances once per server tick, so the body runs every 1,200 ticks, one
        // minute at the standard 20 ticks per second.
        if (++tick % 1200 != 0) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (!p.isSpectator()) sumar(p, "minuto", 1);
        }
        // Saving here also persists XP added by sumar calls from elsewhere during the last minute.
        A.guardarSiSucio();
    }

    private static void avisarPremium(ServerPlayer p) {
        p.sendSystemMessage(Msg.ok("¡Tienes el Pase Premium de la Temporada 3! Reclama todo lo que ya ganaste con /pase reclamar."));
        Titulos.enviar(p, "titulo", "gracias por apoyar el servidor", "PASE PREMIUM", "/pase reclamar", 0xFFD27A, 5000);
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        JsonObject o = j(p);
        // The premium command sets aviso only when the target was offline, so the notice is shown
        // exactly once and then removed.
        if (o.has("aviso")) { // Pase Premium activado con el jugador desconectado — aviso al volver
            o.remove("aviso");
            A.sucio = true;
            avisarPremium(p);
        }
    }

    private static void dar(ServerPlayer p, Premio pr) {
        if (pr.dinero() > 0) Economia.get().sumar(p.getUUID(), pr.dinero());
        if (pr.fichas() > 0) Secciones.darFichas(p, pr.fichas());
        if (pr.botin() > 0) {
            for (ItemStack s : Cofres.botinNivel(2, false, pr.botin())) {
                // Items that do not fit in the inventory are dropped at the player instead of
                // being lost.
                if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
            }
        }
        if (!pr.titulo().isEmpty()) Secciones.darTitulo(p, pr.titulo());
    }

    /** Cobra todo lo alcanzado y no reclamado. */
    static int reclamar(ServerPlayer p) {
        JsonObject o = j(p);
        int nv = nivel(ArchivoJson.num(o, "xp"));
        int g = ArchivoJson.num(o, "g");
        int pp = ArchivoJson.num(o, "p");
        boolean prem = o.has("premium") && o.get("premium").getAsBoolean();
        int cobrados = 0;
        // Free rewards run from the level after the last paid one up to the current level: with g
        // = 3 and level 7, levels 4 to 7 are paid and g becomes 7.
        for (int n = g + 1; n <= nv; n++) {
            dar(p, gratis(n));
            cobrados++;
        }
        // Math.max keeps the marker from moving backwards if the stored marker is already above
        // the current level.
        o.addProperty("g", Math.max(g, nv));
        // The premium marker only advances while premium is set, so a player who gets premium
        // later is paid every premium level from 1 up to the current one on the next claim.
        if (prem) {
            for (int n = pp + 1; n <= nv; n++) {
                dar(p, premium(n));
                cobrados++;
            }
            o.addProperty("p", Math.max(pp, nv));
        }
        // The record is marked dirty even when nothing was paid.
        A.sucio = true;
        if (cobrados == 0) {
            p.sendSystemMessage(Msg.gris("No tienes premios pendientes del pase. Sigue jugando para subir de nivel."));
            // A zero result signals to the command dispatcher that nothing was claimed.
            return 0;
        }
        p.sendSystemMessage(Msg.ok("Cobraste " + cobrados + " premios del pase de temporada."));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
        return 1;
    }

    private static MutableComponent ver(ServerPlayer p) {
        JsonObject o = j(p);
        int xp = ArchivoJson.num(o, "xp");
        int nv = nivel(xp);
        boolean prem = o.has("premium") && o.get("premium").getAsBoolean();
        // At the level cap the bar is drawn full; otherwise it shows XP into the current level,
        // for example 1,250 XP gives 50/400 and 50 × 20 / 400 = 2 filled blocks.
        int en = nv >= NIVELES ? XP_NIVEL : xp % XP_NIVEL;
        int barras = en * 20 / XP_NIVEL;
        var c = Component.literal("━━━ Pase de temporada · " + (prem ? "PREMIUM" : "gratis") + " ━━━\n")
                .withStyle(s -> s.withColor(0x5CFF8A));
        c.append(Component.literal("Nivel " + nv + "/" + NIVELES + "  ").withStyle(s -> s.withColor(0xFFD27A).withBold(true)))
                .append(Component.literal("█".repeat(barras)).withStyle(s -> s.withColor(0x5CFF8A)))
                .append(Component.literal("█".repeat(20 - barras)).withStyle(s -> s.withColor(0x34403A)))
                .append(Msg.gris("  " + en + "/" + XP_NIVEL + " XP\n"));
        // Previews at most the next four levels and nothing once level 50 is reached.
        for (int n = nv + 1; n <= Math.min(NIVELES, nv + 4); n++) {
            c.append(Msg.gris("Nivel " + n + ": " + gratis(n).texto()
                    + (prem ? "  ·  Premium: " + premium(n).texto() : "") + "\n"));
        }
        if (!prem) c.append(Msg.gris("Premium: más fichas, botín y títulos exclusivos (Élite al 25, Superviviente T3 al 50). Se consigue en la tienda.\n"));
        // These figures are fixed text and do not read the XP map, so changing the map requires
        // editing this line too.
        c.append(Msg.gris("XP: zombi 1 · misión 25 · diaria 15 · semanal 120 · jefe 60 · asalto 200 · punto capturado 40 · 1 por minuto · finde x1.5  "));
        c.append(Msg.boton("RECLAMAR", 0x5CFF8A, "/pase reclamar", "Cobrar los premios pendientes"));
        return c;
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("pase")
                .executes(c -> {
                    // getPlayerOrException makes the command fail for non-player sources such as
                    // the console.
                    c.getSource().sendSystemMessage(ver(c.getSource().getPlayerOrException()));
                    return 1;
                })
                .then(Commands.literal("reclamar")
                        .executes(c -> reclamar(c.getSource().getPlayerOrException())))
                // admin: activa el Pase Premium. Si ya está online, lo recibe en el momento.
                .then(Commands.literal("premium").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("nick", StringArgumentType.word())
                                .executes(c -> {
                                    String nick = StringArgumentType.getString(c, "nick");
                                    var ol = c.getSource().getServer().getPlayerList().getPlayerByName(nick);
                                    // An offline nick is keyed by the name-based offline-mode
                                    // UUID, so the premium flag lands on whichever record has that
                                    // UUID.
                                    UUID u = ol != null ? ol.getUUID() : UUIDUtil.createOfflinePlayerUUID(nick);
                                    JsonObject o = ArchivoJson.obj(A.obj("jugadores"), u.toString());
                                    o.addProperty("premium", true);
                                    if (ol == null) o.addProperty("aviso", true); // lo verá al volver
                                    // Saved immediately rather than via the dirty flag, so the
                                    // grant survives even if no later save happens.
                                    A.guardar();
                                    if (ol != null) avisarPremium(ol);
                                    c.getSource().sendSuccess(() -> Msg.ok("OK Pase Premium activado para " + nick), true);
                                    return 1;
                                })))
                // admin: suma al pase del jugador n veces la XP de "minuto"
                .then(Commands.literal("xp").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("n", IntegerArgumentType.integer(1))
                                        .executes(c -> {
                                            ServerPlayer p = EntityArgument.getPlayer(c, "jugador");
                                            // The XP goes through sumar as n minutes, so weekend
                                            // and event multipliers apply and level-up feedback
                                            // fires as usual.
                                            sumar(p, "minuto", IntegerArgumentType.getInteger(c, "n"));
                                            return 1;
                                        })))));
    }
}
