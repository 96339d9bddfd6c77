/*
 * Keeps each player's trades (oficios) and the weapon and vehicle licences tied to them, using a
 * JSON catalogue in oficios.json that is loaded lazily and can be reloaded by command. Trade
 * levels, bought licences, expiry days and flags all live as integer entries in the player's
 * progreso map under the prefixes oficio:, lic:, licexp: and flag:. Server event handlers read
 * those entries to cancel shooting, mounting and block use the player is not qualified for. Every
 * change to a player's trades passes through registrar(ServerPlayer), which updates
 * oficios_jugadores.json and rewrites the oficios_export.json role file. A periodic tick also
 * rewrites the export. Licences are sold through a 60-second offer that the buyer accepts, and
 * that acceptance moves the money.
 */
package com.welvatec.core.oficios;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.economia.EconomiaAPI;
import com.welvatec.core.extras.Documentos;
import com.welvatec.core.misiones.Etapas;
import com.welvatec.core.misiones.Misiones;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.crafting.GunSmithTableRecipe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sistema de oficios. Un jugador puede tener varios a la vez
 * (max_oficios, 2 por defecto).
 *  · Progreso: oficio:<id> = nivel
 *  · Armas/vehículos piden licencia de la categoría o el oficio que la emite
 *    con nivel suficiente. Al entrar avisa si una licencia vence pronto.
 */
public final class Oficios {
    /**
     * Parsed catalogue. An empty object means nothing has been loaded yet, and cfg() uses that to
     * trigger a reload. recargar replaces it wholesale, while punto(CommandSourceStack, ...) edits
     * it in place and writes it back.
     */
    private static JsonObject cfg = new JsonObject();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Time in epoch milliseconds of the last warning sent to each player, used by avisar to allow
     * at most one warning every 1500 ms.
     */
    private static final Map<UUID, Long> AVISO = new HashMap<>();
    /**
     * Pending licence offers keyed by the recipient's UUID, so a newer offer to the same player
     * replaces the older one. aceptar removes the entry.
     */
    private static final Map<UUID, Oferta> OFERTAS = new HashMap<>();
    /**
     * Registry mapping UUID strings to {nick, oficios:{id: level}}, mirrored to
     * oficios_jugadores.json and used as the input for exportar.
     */
    private static JsonObject registro = new JsonObject();
    /**
     * Counts ServerTickEvent.Post calls to space out the periodic export.
     */
    private static int tick;

    /**
     * Pending licence offer: issuer UUID, issuer nick (later printed as the licence signature),
     * category, level, price, and expiry in epoch milliseconds, set 60 000 ms after the offer.
     */
    private record Oferta(UUID de, String deNick, String cat, int nivel, long precio, long vence) {
    }

    private Oficios() {
    }

    /**
     * Catalogue file, kept in the same folder that Rangos uses.
     */
    private static java.nio.file.Path archivo() {
        return Rangos.carpeta().resolve("oficios.json");
    }

    /**
     * Registry file, in the same folder as the catalogue.
     */
    private static java.nio.file.Path archivoRegistro() {
        return Rangos.carpeta().resolve("oficios_jugadores.json");
    }

    /**
     * Writes the default catalogue when the file is missing, then parses the file. It returns null
     * on success or the exception message on failure, which /oficio recargar shows through resp. A
     * parse error leaves the previous cfg in place because the assignment never happens. A missing
     * registry file keeps the registry already in memory.
     */
    public static String recargar() {
        try {
            if (!java.nio.file.Files.exists(archivo())) {
                java.nio.file.Files.writeString(archivo(), POR_DEFECTO, StandardCharsets.UTF_8);
            }
            cfg = JsonParser.parseString(java.nio.file.Files
                    .readString(archivo(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (java.nio.file.Files.exists(archivoRegistro())) {
                registro = JsonParser.parseString(java.nio.file.Files
                        .readString(archivoRegistro(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            return null;
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Club Z Core] oficios.json", e);
            return e.getMessage();
        }
    }

    /**
     * Lazy access point. If loading fails, cfg stays empty, so the next call tries to read the
     * file again.
     */
    private static JsonObject cfg() {
        if (cfg.size() == 0) recargar();
        return cfg;
    }

    private static JsonObject oficiosCfg() {
        return cfg().getAsJsonObject("oficios");
    }

    public static boolean existe(String id) {
        return oficiosCfg().has(id);
    }

    /**
     * Does no existence check, so color, maxNivel, tituloNivel and licenciaDe expect an id that is
     * in the catalogue.
     */
    private static JsonObject of(String id) {
        return oficiosCfg().getAsJsonObject(id);
    }

    /**
     * Unknown ids fall back to the raw id, so messages stay readable after a trade is removed from
     * the catalogue.
     */
    public static String nombre(String id) {
        return existe(id) ? of(id).get("nombre").getAsString() : id;
    }

    private static String emoji(String id) {
        return existe(id) && of(id).has("emoji") ? of(id).get("emoji").getAsString() : "•";
    }

    /**
     * Parses a "#RRGGBB" string as hexadecimal. Any failure, such as a missing key, bad text or
     * unknown id, returns the fixed default colour.
     */
    private static int color(String id) {
        try {
            return Integer.parseInt(of(id).get("color").getAsString().replace("#", ""), 16);
        } catch (Exception e) {
            return 0xFFC267;
        }
    }

    /**
     * The number of levels is the length of the "niveles" title array, so every trade in the
     * default catalogue has 5 levels.
     */
    private static int maxNivel(String id) {
        return of(id).getAsJsonArray("niveles").size();
    }

    /**
     * Public version that is safe for unknown ids, answering 5 for them.
     */
    public static int nivelMaximo(String id) {
        return existe(id) ? maxNivel(id) : 5;
    }

    /**
     * Level 0 or below gives "-". Levels past the array are clamped to the last title. For
     * example, with 5 titles, level 7 reads index min(7,5)-1 = 4 and level 1 reads index 0.
     */
    public static String tituloNivel(String id, int nivel) {
        JsonArray n = of(id).getAsJsonArray("niveles");
        return nivel <= 0 ? "-" : n.get(Math.min(nivel, n.size()) - 1).getAsString();
    }

    /**
     * The licence category this trade issues ("armas" or "vehiculos" in the default catalogue). An
     * empty string never equals the categories that callers pass in.
     */
    private static String licenciaDe(String id) {
        return of(id).has("licencia") ? of(id).get("licencia").getAsString() : "";
    }

    /**
     * Limit on the number of trades held at once; 2 when the key is absent.
     */
    private static int maxOficios() {
        return cfg().has("max_oficios") ? cfg().get("max_oficios").getAsInt() : 2;
    }

    /**
     * Licence validity in days; 7 when the key is absent.
     */
    private static int diasLicencia() {
        return cfg().has("dias_licencia") ? cfg().get("dias_licencia").getAsInt() : 7;
    }

    /**
     * Today's epoch day in the America/Lima zone. Licence expiries are stored as epoch days, so
     * every expiry comparison works in whole days in that zone.
     */
    private static long hoy() {
        return java.time.LocalDate.now(java.time.ZoneId.of("America/Lima")).toEpochDay();
    }

    // --- consulta / progreso ----------------------------------------------------

    public static int nivel(ServerPlayer p, String id) {
        // Level is 0 when the key is absent; poner removes keys set to 0, so absent and zero mean
        // the same thing.
        return Adjuntos.de(p).progreso.getOrDefault("oficio:" + id, 0);
    }

    /**
     * Scans every progreso key. substring(7) strips the 7-character "oficio:" prefix. Only
     * positive levels for ids still in the catalogue count, so a trade dropped from the catalogue
     * no longer fills a slot.
     */
    public static List<String> oficiosDe(ServerPlayer p) {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, Integer> e : Adjuntos.de(p).progreso.entrySet()) {
            if (e.getKey().startsWith("oficio:") && e.getValue() > 0 && existe(e.getKey().substring(7)))
                l.add(e.getKey().substring(7));
        }
        return l;
    }

    /** Nivel de la licencia comprada de la categoría; 0 si no tiene o ya venció. */
    public static int licencia(ServerPlayer p, String cat) {
        DatosJugador d = Adjuntos.de(p);
        int n = d.progreso.getOrDefault("lic:" + cat, 0);
        if (n <= 0) return 0;
        if (d.progreso.getOrDefault("licexp:" + cat, 0) < hoy()) return 0; // vencida
        return n;
    }

    /**
     * The effective level for a category is the higher of the bought licence and the level of any
     * held trade that issues that category. For example, Armero 2 plus an armas licence of 4 gives
     * 4.
     */
    private static int nivelUso(ServerPlayer p, String cat) {
        int n = licencia(p, cat);
        for (String id : oficiosDe(p))
            if (licenciaDe(id).equals(cat)) n = Math.max(n, nivel(p, id));
        return n;
    }

    /**
     * Flags are set to 1 by /oficio flag and read by cumple.
     */
    public static boolean flag(ServerPlayer p, String f) {
        return Adjuntos.de(p).progreso.getOrDefault("flag:" + f, 0) > 0;
    }

    /** ¿Cumple el requisito? oficio:x, oficio:x:minNivel, sinoficio:x, hueco, flag:x, etapa:x. */
    public static Boolean cumple(ServerPlayer p, String req) {
        if (req.startsWith("oficio:")) {
            String[] t = req.split(":");
            return nivel(p, t[1]) >= (t.length > 2 ? Integer.parseInt(t[2]) : 1);
        }
        if (req.startsWith("sinoficio:")) return nivel(p, req.substring(10)) <= 0;
        if (req.equals("hueco")) return oficiosDe(p).size() < maxOficios();
        if (req.startsWith("flag:")) return flag(p, req.substring(5));
        if (req.startsWith("etapa:")) return Etapas.tiene(p, req.substring(6));
        return null; // gate no soportado
    }

    // --- otorgar / subir ---------------------------------------------------------

    private static void poner(ServerPlayer p, String clave, int valor) {
        DatosJugador d = Adjuntos.de(p);
        if (valor <= 0) d.progreso.remove(clave);
        else d.progreso.put(clave, valor);
        Adjuntos.guardar(p, d);
    }

    /** Da/sube un oficio. Devuelve error o null. Si anunciar, lo muestra al jugador y al servidor. */
    public static String dar(ServerPlayer p, String id, int nivel, boolean anunciar) {
        if (!existe(id)) return "No existe el oficio " + id;
        nivel = Math.max(1, Math.min(nivel, maxNivel(id)));
        int antes = nivel(p, id);
        if (antes <= 0 && oficiosDe(p).size() >= maxOficios())
            return p.getGameProfile().getName() + " ya tiene " + maxOficios() + " oficios.";
        // Returns null without announcing or registering, so the calling commands still report
        // success when nothing changed.
        if (nivel <= antes) return null; // ya lo tiene igual o mejor
        poner(p, "oficio:" + id, nivel);
        if (anunciar) {
            String t = tituloNivel(id, nivel);
            // Chooses the title heading from antes: a first-time grant reads as a new trade,
            // anything else as a level-up.
            Titulos.enviar(p, "titulo", antes <= 0 ? "nuevo oficio" : "subiste de nivel",
                    emoji(id) + " " + nombre(id), "Nivel " + nivel + " · " + t, color(id), 4500);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7F, 1.0F);
            p.server.getPlayerList().broadcastSystemMessage(Msg.gris("» ")
                    .append(Component.literal(p.getGameProfile().getName()).withStyle(s -> s.withColor(0xFFFFFF)))
                    .append(Msg.gris(antes <= 0 ? " ahora es " : " sube a "))
                    .append(Component.literal(emoji(id) + " " + nombre(id) + " · " + t)
                            .withStyle(s -> s.withColor(color(id)).withBold(true))), false);
        }
        // Runs after the write so the registry and export see the new level.
        registrar(p);
        return null;
    }

    /**
     * Writes 0, which removes the key and loses the level entirely. There is no check that the
     * player holds the trade; the data is saved and the registry refreshed either way.
     */
    public static void quitar(ServerPlayer p, String id) {
        poner(p, "oficio:" + id, 0);
        registrar(p);
    }

    // --- licencias ---------------------------------------------------------------

    /** Nivel mínimo de arma para un GunId concreto: la entrada en "armas" gana al tipo. */
    public static int nivelArma(net.minecraft.resources.ResourceLocation gunId) {
        JsonObject a = cfg().getAsJsonObject("armas");
        if (a != null && a.has(gunId.toString())) return a.get(gunId.toString()).getAsInt();
        String tipo = TimelessAPI.getCommonGunIndex(gunId).map(i -> i.getType()).orElse("rifle");
        JsonObject t = cfg().getAsJsonObject("armas_por_tipo");
        return t != null && t.has(tipo) ? t.get(tipo).getAsInt() : 3;
    }

    /**
     * Vehicles not listed need level 1, so every vehicle in the handled namespace needs some
     * licence or the issuing trade.
     */
    private static int nivelVehiculo(String id) {
        JsonObject v = cfg().getAsJsonObject("vehiculos");
        return v != null && v.has(id) ? v.get(id).getAsInt() : 1;
    }

    /**
     * Items not listed give 0, which alClicBloque treats as unrestricted.
     */
    private static int nivelSemilla(String item) {
        JsonObject v = cfg().getAsJsonObject("semillas");
        return v != null && v.has(item) ? v.get(item).getAsInt() : 0;
    }

    /** Creativo y espectador pasan libres. */
    private static boolean libre(ServerPlayer p) {
        return p.isCreative() || p.isSpectator();
    }

    /**
     * Drops the warning if the previous one to this player was under 1500 ms ago, since shooting
     * and clicking fire many events in a row. The text goes to the action bar because
     * displayClientMessage is called with true.
     */
    private static void avisar(ServerPlayer p, String texto) {
        long now = System.currentTimeMillis();
        if (now - AVISO.getOrDefault(p.getUUID(), 0L) < 1500) return;
        AVISO.put(p.getUUID(), now);
        p.displayClientMessage(Component.literal("⛔ " + texto).withStyle(s -> s.withColor(0xFF7A6B)), true);
        p.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.6F, 1.0F);
    }

    /** ¿Puede fabricar esta receta? Bloquea si la salida exige un nivel de armero que no tiene. */
    public static boolean puedeFabricarArma(Player pl, net.minecraft.resources.ResourceLocation recetaId) {
        if (!(pl instanceof ServerPlayer p) || libre(p)) return true;
        try {
            java.util.Optional<GunSmithTableRecipe> rec = TimelessAPI.getRecipe(recetaId);
            if (rec.isEmpty()) return true;
            ItemStack out = rec.get().getOutput();
            IGun gun = IGun.getIGunOrNull(out);
            if (gun == null) return true; // no es arma (ammo...) → no aplica
            int n = Math.max(1, nivelArma(gun.getGunId(out)));
            if (nivel(p, "armero") >= n) return true;
            avisar(p, nivel(p, "armero") <= 0
                    ? "Solo un Armero puede fabricar armas."
                    : "Necesitas Armero nivel " + n + " para fabricar esta arma.");
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Runs only on the logical server. Duels and creative or spectator mode are exempt. Cancelling
     * the event stops the shot. For example, a rifle (3) with an armas licence of 2 and no Armero
     * is cancelled, while Armero 3 alone passes.
     */
    @SubscribeEvent
    public static void alDisparar(GunShootEvent e) {
        if (!e.getLogicalSide().isServer() || !(e.getShooter() instanceof ServerPlayer p)) return;
        if (libre(p)) return;
        // En duelo no se exige licencia.
        if (Duelos.enDuelo(p)) return;
        ItemStack s = e.getGunItemStack();
        IGun gun = IGun.getIGunOrNull(s);
        if (gun == null) return;
        int n = nivelArma(gun.getGunId(s));
        // A required level of 0 or below lets anyone shoot, whatever licences they hold.
        if (n <= 0 || nivelUso(p, "armas") >= n) return;
        e.setCanceled(true);
        avisar(p, "Necesitas licencia de armas nivel " + n + " (o ser Armero " + n + ") para usar esta arma.");
    }

    /**
     * Only mounting is checked, not dismounting, and only entities whose type key is in the
     * ywzj_vehicle namespace. The path of that key is the name looked up in "vehiculos".
     */
    @SubscribeEvent
    public static void alMontar(EntityMountEvent e) {
        if (!e.isMounting() || !(e.getEntityMounting() instanceof ServerPlayer p)) return;
        if (libre(p)) return;
        Entity v = e.getEntityBeingMounted();
        if (v == null) return;
        var tipo = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(v.getType());
        if (!tipo.getNamespace().equals("ywzj_vehicle")) return;
        int n = nivelVehiculo(tipo.getPath());
        if (nivelUso(p, "vehiculos") >= n) return;
        e.setCanceled(true);
        avisar(p, "Necesitas licencia de vehículos nivel " + n + " (o ser Mecánico " + n + ") para manejar esto.");
    }

    /**
     * Three checks run in order. The gun table and vehicle printer branches return after
     * cancelling, so the seed check only runs for other blocks. Setting FAIL as well as cancelling
     * makes the interaction count as failed, not just ignored.
     */
    @SubscribeEvent
    public static void alClicBloque(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || libre(p)) return;
        ResourceLocation b = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(e.getLevel().getBlockState(e.getPos()).getBlock());
        // Mesa de armería: solo el Armero la usa.
        if (b.getNamespace().startsWith("tacz")
                && (b.getPath().contains("gun_smith_table") || b.getPath().startsWith("workbench"))
                && nivel(p, "armero") <= 0) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            avisar(p, "Solo un Armero sabe usar esta mesa. Busca las misiones de Oficio · Armero (/misiones armero).");
            return;
        }
        // Impresora de vehículos: oficio Mecánico.
        if (b.toString().equals("ywzj_vehicle:machine_max_block") && nivel(p, "mecanico") <= 0) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            avisar(p, "Solo un Mecánico sabe usar la impresora de vehículos.");
            return;
        }
        // Semillas especiales: requieren Contrabandista del nivel de la planta.
        String item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(e.getItemStack().getItem()).toString();
        int n = nivelSemilla(item);
        // && binds tighter than ||, so this returns when the item is unrestricted, or when a real
        // player has a high enough Contrabandista level. A FakePlayer is always cancelled for
        // restricted seeds.
        if (n <= 0 || !(p instanceof net.neoforged.neoforge.common.util.FakePlayer)
                && nivel(p, "contrabandista") >= n) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
        avisar(p, nivel(p, "contrabandista") <= 0
                ? "No sabes qué hacer con estas semillas... alguien en el bajo mundo sí."
                : "Necesitas Contrabandista nivel " + n + " para cultivar esto.");
    }

    // --- registro de jugadores ---------------------------------------------------

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        registrar(p);
        // Aviso de vencimiento (≤1 día).
        DatosJugador d = Adjuntos.de(p);
        for (String cat : new String[]{"armas", "vehiculos"}) {
            int exp = d.progreso.getOrDefault("licexp:" + cat, 0);
            if (d.progreso.getOrDefault("lic:" + cat, 0) > 0 && exp >= hoy() && exp - hoy() <= 1)
                p.sendSystemMessage(Msg.gris("Tu licencia de " + cat + " vence "
                        + (exp == hoy() ? "hoy" : "mañana") + ". Renuévala con un "
                        + (cat.equals("armas") ? "Armero" : "Mecánico") + "."));
        }
    }

    /**
     * At 20 ticks per second, 6000 ticks is five minutes. The periodic export also picks up
     * discord_rol edits made to the catalogue without any player change.
     */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        if (++tick % 6000 != 0) return; // ~5 min
        exportar(e.getServer());
    }

    /**
     * Builds a snapshot of the player's nick and trade levels. A player who has no trades and was
     * never recorded is skipped. Once recorded, an entry is kept even with an empty oficios
     * object, so losing the last trade still shows up.
     */
    private static void registrar(ServerPlayer p) {
        JsonObject j = new JsonObject();
        j.addProperty("nick", p.getGameProfile().getName());
        JsonObject o = new JsonObject();
        for (String id : oficiosDe(p)) o.addProperty(id, nivel(p, id));
        j.add("oficios", o);
        // Sin oficios ni registro previo no se guarda nada; sin cambios tampoco.
        String u = p.getUUID().toString();
        if (o.size() == 0 && !registro.has(u)) return;
        // JsonObject equality compares contents, so an unchanged snapshot skips the disk write and
        // the export.
        if (registro.has(u) && registro.get(u).equals(j)) return;
        registro.add(u, j);
        try {
            // Rewrites the whole registry, not just this player's entry.
            java.nio.file.Files.writeString(archivoRegistro(), GSON.toJson(registro), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] oficios_jugadores.json", ex);
        }
        exportar(p.server);
    }

    /** Escribe oficios_export.json con los roles de Discord de cada jugador. */
    private static void exportar(net.minecraft.server.MinecraftServer s) {
        try {
            JsonObject out = new JsonObject();
            JsonArray todos = new JsonArray();
            for (Map.Entry<String, com.google.gson.JsonElement> e : oficiosCfg().entrySet()) {
                String rol = e.getValue().getAsJsonObject().has("discord_rol")
                        ? e.getValue().getAsJsonObject().get("discord_rol").getAsString() : "";
                if (!rol.isEmpty()) todos.add(rol);
            }
            out.add("roles_de_rango", todos);
            JsonObject jug = new JsonObject();
            for (Map.Entry<String, com.google.gson.JsonElement> e : registro.entrySet()) {
                JsonObject r = e.getValue().getAsJsonObject();
                JsonArray roles = new JsonArray();
                for (Map.Entry<String, com.google.gson.JsonElement> o : r.getAsJsonObject("oficios").entrySet()) {
                    if (!existe(o.getKey())) continue;
                    JsonObject c = of(o.getKey());
                    if (c.has("discord_rol") && !c.get("discord_rol").getAsString().isEmpty())
                        roles.add(c.get("discord_rol").getAsString());
                }
                JsonObject x = new JsonObject();
                x.addProperty("nick", r.get("nick").getAsString());
                x.add("discord_roles", roles);
                jug.add(e.getKey(), x);
            }
            out.add("jugadores", jug);
            // Escritura atómica: quien lo lea nunca ve un JSON a medias.
            java.nio.file.Path tmp = Rangos.carpeta().resolve("oficios_export.json.tmp");
            java.nio.file.Files.writeString(tmp, GSON.toJson(out), StandardCharsets.UTF_8);
            java.nio.file.Files.move(tmp, Rangos.carpeta().resolve("oficios_export.json"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] oficios_export.json", ex);
        }
    }

    // --- puntos configurables ----------------------------------------------------

    /** Punto con nombre de oficios.json → {x,y,z,radio} (radio 4 si falta); null si no existe. */
    public static double[] punto(String nombre) {
        JsonObject pts = cfg().getAsJsonObject("puntos");
        if (pts != null && pts.has(nombre)) {
            JsonArray a = pts.getAsJsonArray(nombre);
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                    a.size() > 3 ? a.get(3).getAsDouble() : 4};
        }
        return null;
    }

    /**
     * Returns an empty set when the catalogue has no "puntos" object.
     */
    public static java.util.Set<String> nombresPuntos() {
        JsonObject pts = cfg().getAsJsonObject("puntos");
        return pts == null ? java.util.Set.of() : pts.keySet();
    }

    /**
     * Serialises the whole in-memory catalogue, so the file's original formatting and key order
     * are replaced by GSON output.
     */
    private static void guardarCfg() throws Exception {
        java.nio.file.Files.writeString(archivo(), GSON.toJson(cfg), StandardCharsets.UTF_8);
    }

    // --- licencias: emisión y venta ----------------------------------------------

    /** Emite la licencia: registra nivel y vencimiento e imprime el documento físico. */
    private static void otorgar(ServerPlayer a, String cat, int nivel, String firma) {
        DatosJugador d = Adjuntos.de(a);
        d.progreso.put("lic:" + cat, nivel);
        d.progreso.put("licexp:" + cat, (int) (hoy() + diasLicencia()));
        Adjuntos.guardar(a, d);
        ItemStack lic = Documentos.licencia(a, cat, nivel, hoy() + diasLicencia(), firma);
        if (!a.getInventory().add(lic)) a.drop(lic, false);
        Titulos.enviar(a, "maquina", "licencia otorgada", "Licencia de " + cat,
                "Nivel " + nivel + " · " + diasLicencia() + " días · firma " + firma, 0xE8D7A0, 4000);
        a.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Oferta de venta: el emisor cobra el precio cuando el otro la acepta. */
    private static String ofrecer(ServerPlayer de, ServerPlayer a, String cat, int nivel, long precio) {
        if (de == a) return "No puedes darte una licencia a ti mismo.";
        String oficio = null;
        for (String id : oficiosDe(de)) if (licenciaDe(id).equals(cat)) oficio = id;
        if (oficio == null)
            return "Solo " + (cat.equals("armas") ? "un Armero" : "un Mecánico") + " puede dar licencias de " + cat + ".";
        if (nivel < 1 || nivel > nivel(de, oficio))
            return "Solo puedes dar licencias hasta tu nivel (" + nivel(de, oficio) + ").";
        if (de.distanceTo(a) > 8) return "Tiene que estar cerca de ti (8 bloques).";
        if (precio < 0) return "El precio no puede ser negativo.";
        OFERTAS.put(a.getUUID(), new Oferta(de.getUUID(), de.getGameProfile().getName(), cat,
                nivel, precio, System.currentTimeMillis() + 60_000));
        EconomiaAPI.Gestor eco = EconomiaAPI.get(de.server);
        a.sendSystemMessage(Msg.ok(de.getGameProfile().getName() + " te ofrece una ")
                .append(Msg.resaltado("licencia de " + cat + " nivel " + nivel))
                .append(Msg.gris(" por " + diasLicencia() + " días a " + eco.formatMoney(precio) + ". "))
                .append(Msg.boton("ACEPTAR", 0x5CFF8A, "/licencia aceptar", "Pagar y recibir la licencia (60 s)")));
        return null;
    }

    /**
     * Removing the offer first means it can be used only once, even when a later check fails. The
     * issuer must be online and within 8 blocks when the offer is accepted. A price of 0 skips the
     * economy. Otherwise the balance check and the removal result must both pass before the issuer
     * is credited. The issuer's trade level is not checked again here.
     */
    private static String aceptar(ServerPlayer a) {
        Oferta o = OFERTAS.remove(a.getUUID());
        if (o == null || o.vence() < System.currentTimeMillis()) return "No tienes ninguna oferta de licencia (duran 60 s).";
        ServerPlayer de = a.server.getPlayerList().getPlayer(o.de());
        if (de == null || de.distanceTo(a) > 8) return "Quien te ofreció la licencia ya no está cerca.";
        EconomiaAPI.Gestor eco = EconomiaAPI.get(a.server);
        if (o.precio() > 0) {
            if (eco.getBalance(a.getUUID()) < o.precio() || !eco.removeMoney(a.getUUID(), o.precio()).ok())
                return "No tienes " + eco.formatMoney(o.precio()) + ".";
            eco.addMoney(de.getUUID(), o.precio());
        }
        otorgar(a, o.cat(), o.nivel(), o.deNick());
        de.sendSystemMessage(Msg.ok(a.getGameProfile().getName() + " aceptó la licencia"
                + (o.precio() > 0 ? ": cobraste " + eco.formatMoney(o.precio()) : "") + "."));
        return null;
    }

    // --- textos ------------------------------------------------------------------

    private static net.minecraft.network.chat.MutableComponent resumen(ServerPlayer p) {
        MutableComponent c = Component.literal("━━━ Oficios de " + p.getGameProfile().getName() + " ━━━\n")
                .withStyle(s -> s.withColor(0x5CFF8A));
        List<String> l = oficiosDe(p);
        if (l.isEmpty()) c.append(Msg.gris("Sin oficio. Busca las misiones de oficio en la Terminal o habla con los NPCs.\n"));
        for (String id : l) {
            int n = nivel(p, id);
            c.append(Component.literal(emoji(id) + " " + nombre(id))
                            .withStyle(s -> s.withColor(color(id)).withBold(true)))
                    .append(Msg.gris(" · nivel " + n + "/" + maxNivel(id) + " · " + tituloNivel(id, n) + "\n"));
        }
        c.append(Msg.gris("Oficios: " + l.size() + "/" + maxOficios() + "\n"));
        for (String cat : new String[]{"armas", "vehiculos"}) {
            int n = licencia(p, cat);
            if (n > 0) {
                long dias = Adjuntos.de(p).progreso.getOrDefault("licexp:" + cat, 0) - hoy();
                c.append(Component.literal("🪪 Licencia de " + cat + " nivel " + n)
                                .withStyle(s -> s.withColor(0xE8D7A0)))
                        .append(Msg.gris(" · vence en " + dias + (dias == 1 ? " día\n" : " días\n")));
            }
        }
        return c;
    }

    // --- comandos ----------------------------------------------------------------

    private static ServerPlayer jug(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return EntityArgument.getPlayer(c, "jugador");
    }

    /**
     * A non-null error sends a failure and returns 0, Brigadier's failure result. Otherwise it
     * sends an optional success message (the true argument also relays it to operators) and
     * returns 1.
     */
    private static int resp(CommandSourceStack s, String err, String ok) {
        if (err != null) {
            s.sendFailure(Msg.error(err));
            return 0;
        }
        if (ok != null) s.sendSuccess(() -> Msg.ok(ok), true);
        return 1;
    }

    /**
     * Overload that registers /oficio, /encargo and /licencia. The id suggestions read the
     * catalogue keys each time they are requested, so a reload changes them immediately.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        SuggestionProvider<CommandSourceStack> ids =
                (c, b) -> SharedSuggestionProvider.suggest(oficiosCfg().keySet(), b);

        // With no arguments it shows the caller's own summary; getPlayerOrException fails when the
        // caller is not a player.
        d.register(Commands.literal("oficio")
                .executes(c -> {
                    c.getSource().sendSystemMessage(resumen(c.getSource().getPlayerOrException()));
                    return 1;
                })
                .then(Commands.literal("ver").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .executes(c -> {
                                    c.getSource().sendSystemMessage(resumen(jug(c)));
                                    return 1;
                                })))
                .then(Commands.literal("abandonar")
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                            String id = StringArgumentType.getString(c, "id");
                            c.getSource().sendSystemMessage(Msg.error("Vas a PERDER " + nombre(id) + " y todo su nivel. ")
                                    .append(Msg.boton("CONFIRMAR", 0xFF7A6B,
                                            "/oficio abandonar " + id + " confirmar", "No se puede deshacer")));
                            return 1;
                        })
                                .then(Commands.literal("confirmar").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    String id = StringArgumentType.getString(c, "id");
                                    if (nivel(p, id) <= 0)
                                        return resp(c.getSource(), "No tienes ese oficio.", null);
                                    quitar(p, id);
                                    return resp(c.getSource(), null, "Dejaste el oficio de " + nombre(id) + ".");
                                }))))
                .then(Commands.literal("dar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                                        .executes(c -> resp(c.getSource(),
                                                dar(jug(c), StringArgumentType.getString(c, "id"), 1, true), "Oficio dado."))
                                        .then(Commands.argument("nivel", IntegerArgumentType.integer(1, 10))
                                                .executes(c -> resp(c.getSource(),
                                                        dar(jug(c), StringArgumentType.getString(c, "id"),
                                                                IntegerArgumentType.getInteger(c, "nivel"), true), "Oficio dado.")))))) // el tope real lo pone dar() según el oficio
                .then(Commands.literal("subir").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                                        .then(Commands.argument("nivel", IntegerArgumentType.integer(1, 10))
                                                .executes(c -> {
                                                    ServerPlayer p = jug(c);
                                                    String id = StringArgumentType.getString(c, "id");
                                                    if (nivel(p, id) <= 0)
                                                        return resp(c.getSource(), p.getGameProfile().getName() + " no tiene el oficio " + id, null);
                                                    return resp(c.getSource(), dar(p, id,
                                                            IntegerArgumentType.getInteger(c, "nivel"), true), "Nivel subido.");
                                                })))))
                .then(Commands.literal("quitar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                                        .executes(c -> {
                                            quitar(jug(c), StringArgumentType.getString(c, "id"));
                                            return resp(c.getSource(), null, "Oficio quitado.");
                                        }))))
                // El staff hace que un NPC hable al jugador.
                .then(Commands.literal("hablar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("npc", StringArgumentType.word())
                                        .executes(c -> {
                                            com.welvatec.core.misiones.Misiones.hablar(jug(c), StringArgumentType.getString(c, "npc"));
                                            return 1;
                                        }))))
                // Marcas (flags) que lee cumple().
                .then(Commands.literal("flag").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("flag", StringArgumentType.word())
                                        .executes(c -> {
                                            poner(jug(c), "flag:" + StringArgumentType.getString(c, "flag"), 1);
                                            return 1;
                                        }))))
                // Guarda la posición actual como punto con nombre en oficios.json.
                .then(Commands.literal("punto").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("nombre", StringArgumentType.word())
                                .executes(c -> punto(c.getSource(), StringArgumentType.getString(c, "nombre"), 4))
                                .then(Commands.argument("radio", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> punto(c.getSource(), StringArgumentType.getString(c, "nombre"),
                                                IntegerArgumentType.getInteger(c, "radio"))))))
                .then(Commands.literal("puntos").requires(s -> s.hasPermission(2)).executes(c -> {
                    JsonObject pts = cfg().getAsJsonObject("puntos");
                    c.getSource().sendSystemMessage(Msg.gris("Puntos: " + (pts == null ? "{}" : pts.toString())));
                    return 1;
                }))
                .then(Commands.literal("recargar").requires(s -> s.hasPermission(2))
                        .executes(c -> resp(c.getSource(), recargar(), "oficios.json recargado."))));

        // --- el encargo: pista aproximada del punto de entrega, la dan Brasas / El Tuerto
        d.register(Commands.literal("encargo").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String n = Misiones.puntoEntregaActivo(p);
            double[] pt = n == null ? null : punto(n);
            if (pt == null) return resp(c.getSource(), "No tienes ningún encargo pendiente.", null);
            double dx = pt[0] - p.getX(), dz = pt[2] - p.getZ();
            int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 25) * 25; // redondeada a 25 bloques
            String[] rumbos = {"sur", "suroeste", "oeste", "noroeste", "norte", "noreste", "este", "sureste"};
            // En Minecraft +X es este y −Z es norte.
            String rumbo = rumbos[(int) Math.round((Math.toDegrees(Math.atan2(-dx, dz)) + 360) % 360 / 45) % 8];
            String mid = Misiones.misionEntregaActiva(p);
            // A mission id starting with "tra_" gets the Brasas voice and colour; every other
            // mission gets El Tuerto's.
            boolean brasas = mid != null && mid.startsWith("tra_");
            c.getSource().sendSystemMessage(Component.literal(brasas ? "📦 Brasas dijo: " : "📦 El Tuerto dijo: ")
                    .withStyle(s -> s.withColor(brasas ? 0x6EC1FF : 0x7DDB5C))
                    .append(Msg.gris(dist <= 25 ? "\"es aquí mismo, busca bien.\""
                            : "\"al " + rumbo + ", a unos " + dist + " bloques."
                            + (brasas ? " Y no lo abras.\"" : " Y que nadie te siga.\""))));
            return 1;
        }));

        // --- licencias: venta entre jugadores y gestión del staff -----------------
        d.register(Commands.literal("licencia")
                .executes(c -> { // resumen propio
                    c.getSource().sendSystemMessage(resumen(c.getSource().getPlayerOrException()));
                    return 1;
                })
                .then(Commands.literal("dar") // un Armero o Mecánico ofrece una licencia
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("tipo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(java.util.List.of("armas", "vehiculos"), b))
                                        .then(Commands.argument("nivel", IntegerArgumentType.integer(1, 5))
                                                .then(Commands.argument("precio", IntegerArgumentType.integer(0))
                                                        .executes(c -> {
                                                            String err = ofrecer(c.getSource().getPlayerOrException(), jug(c),
                                                                    StringArgumentType.getString(c, "tipo").toLowerCase(java.util.Locale.ROOT),
                                                                    IntegerArgumentType.getInteger(c, "nivel"),
                                                                    IntegerArgumentType.getInteger(c, "precio"));
                                                            return resp(c.getSource(), err, "Oferta enviada. Tiene 60 s para aceptar.");
                                                        }))))))
                .then(Commands.literal("aceptar")
                        .executes(c -> resp(c.getSource(), aceptar(c.getSource().getPlayerOrException()), null)))
                .then(Commands.literal("regalar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("tipo", StringArgumentType.word())
                                        .then(Commands.argument("nivel", IntegerArgumentType.integer(1, 5))
                                                .executes(c -> {
                                                    otorgar(jug(c), StringArgumentType.getString(c, "tipo").toLowerCase(java.util.Locale.ROOT),
                                                            IntegerArgumentType.getInteger(c, "nivel"), "Staff de Club Z");
                                                    return resp(c.getSource(), null, "Licencia regalada.");
                                                })))))
                .then(Commands.literal("quitar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("tipo", StringArgumentType.word())
                                        .executes(c -> {
                                            String cat = StringArgumentType.getString(c, "tipo").toLowerCase(java.util.Locale.ROOT);
                                            poner(jug(c), "lic:" + cat, 0);
                                            poner(jug(c), "licexp:" + cat, 0);
                                            return resp(c.getSource(), null, "Licencia quitada.");
                                        })))));
    }

    /**
     * Overload of punto that floors the command source position to a block. It creates "puntos"
     * when the catalogue lacks it, replaces any point with the same name, and saves the whole
     * catalogue. The radius is stored as the fourth element, which punto(String) reads back.
     */
    private static int punto(CommandSourceStack s, String nombre, int radio) {
        BlockPos b = BlockPos.containing(s.getPosition());
        JsonObject pts = cfg().has("puntos") ? cfg().getAsJsonObject("puntos") : new JsonObject();
        JsonArray a = new JsonArray();
        a.add(b.getX());
        a.add(b.getY());
        a.add(b.getZ());
        a.add(radio);
        pts.add(nombre, a);
        // Re-adding the object is needed when pts was newly created; when it already existed, the
        // same object is simply put back.
        cfg().add("puntos", pts);
        try {
            guardarCfg();
        } catch (Exception e) {
            return resp(s, e.getMessage(), null);
        }
        // The success message echoes the stored block coordinates and radius.
        return resp(s, null, "Punto " + nombre + " en " + b.getX() + " " + b.getY() + " " + b.getZ() + " (radio " + radio + ").");
    }

    // Catálogo por defecto; se escribe como oficios.json si aún no existe.
    private static final String POR_DEFECTO = """
{
  "max_oficios": 2,
  "dias_licencia": 7,
  "oficios": {
    "mecanico": {"nombre": "Mecánico", "emoji": "🔧", "color": "#FFB347", "licencia": "vehiculos", "discord_rol": "",
      "niveles": ["Aprendiz de taller", "Mecánico", "Mecánico de blindados", "Ingeniero de motores", "Maestro mecánico"]},
    "armero": {"nombre": "Armero", "emoji": "🔫", "color": "#FF6B5B", "licencia": "armas", "discord_rol": "",
      "niveles": ["Aprendiz de armero", "Armero", "Armero de asalto", "Armero de precisión", "Maestro armero"]},
    "contrabandista": {"nombre": "Contrabandista", "emoji": "🌿", "color": "#7DDB5C", "licencia": "", "discord_rol": "",
      "niveles": ["Marihuanero", "Camello", "Cocinero", "Traficante", "Capo"]},
    "granjero": {"nombre": "Granjero", "emoji": "🌾", "color": "#9BD15C", "licencia": "", "discord_rol": "",
      "niveles": ["Aprendiz de huerto", "Agricultor", "Granjero", "Hacendado", "Señor de la tierra"]},
    "cazador": {"nombre": "Cazador", "emoji": "🏹", "color": "#D9874A", "licencia": "", "discord_rol": "",
      "niveles": ["Rastreador", "Cazador", "Cazador de mutantes", "Cazarrecompensas", "Leyenda de la Zona Roja"]},
    "medico": {"nombre": "Médico", "emoji": "🩺", "color": "#FF6B8A", "licencia": "", "discord_rol": "",
      "niveles": ["Practicante", "Enfermero", "Paramédico", "Cirujano", "Jefe de guardia"]},
    "transportista": {"nombre": "Transportista", "emoji": "📦", "color": "#6EC1FF", "licencia": "", "discord_rol": "",
      "niveles": ["Mensajero", "Repartidor", "Camionero", "Transportista", "Jefe de logística"]},
    "ingeniero": {"nombre": "Ingeniero", "emoji": "⚙", "color": "#FFD27A", "licencia": "", "discord_rol": "",
      "niveles": ["Ayudante", "Técnico", "Ingeniero", "Ingeniero jefe", "Genio del taller"]},
    "policia": {"nombre": "Policía", "emoji": "🚔", "color": "#6ED2FF", "licencia": "", "discord_rol": "",
      "niveles": ["Cadete", "Agente", "Sargento", "Inspector", "Comisario"]},
    "quimico": {"nombre": "Químico", "emoji": "⚗", "color": "#B388FF", "licencia": "", "discord_rol": "",
      "niveles": ["Aprendiz de laboratorio", "Químico", "Farmacéutico", "Bioquímico", "Eminencia"]},
    "hacker": {"nombre": "Hacker", "emoji": "💻", "color": "#7DDB5C", "licencia": "", "discord_rol": "",
      "niveles": ["Script kiddie", "Hacker", "Infiltrado", "Fantasma", "Leyenda de la red"]}
  },
  "armas_por_tipo": {"pistol": 0, "smg": 1, "shotgun": 2, "rifle": 3, "sniper": 4, "mg": 4, "rpg": 5},
  "armas": {},
  "vehiculos": {},
  "semillas": {},
  "puntos": {}
}
""";
}
