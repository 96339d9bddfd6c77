package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.red.Red;
import com.welvatec.core.terminal.Staff;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Consejos automáticos y avisos del staff. Se envían por Red.Aviso a los clientes con el mod,
 * o como líneas de chat con botón clicable. Los consejos y el apoyo se leen de avisos.json.
 */
public final class Avisos {
    /** URL de la tienda web. */
    public static final String TIENDA = "https://servidor.example/tienda";

    private Avisos() {}

    /**
     * Tick at which the next automatic tip is due. The value -1 means nothing is scheduled yet, so
     * the first check in alTick sets it relative to the current tick count.
     */
    private static long proximo = -1;
    /**
     * Rotation step shared by the timer and /aviso probar. Every call to siguiente
     * advances it, so both draw from the same sequence, and nothing here ever resets it.
     */
    private static int paso = 0;

    /**
     * Default config: interval in minutes, how often a support entry replaces a tip, default
     * seconds on screen, and the two entry lists. Colours are hex strings that normalizar converts
     * to ints.
     */
    private static final String POR_DEFECTO = """
        {
          "intervalo_min": 7,
          "apoyo_cada": 3,
          "segundos": 9,
          "apoyo": [
            {"icono":"minecraft:nether_star","titulo":"APOYA A CLUB Z","texto":"El servidor se mantiene gracias a ustedes. Rangos, cosméticos y Clan Plus en la tienda web.","color":"#FFC267","accion":"url:https://servidor.example/tienda","boton":"Abrir tienda"},
            {"icono":"minecraft:gold_ingot","titulo":"RANGOS PREMIUM Y DORADO","texto":"Prefijo, /fly en tus terrenos, más casas y más beneficios. Míralos en la tienda web.","color":"#FFD54A","accion":"url:https://servidor.example/tienda","boton":"Ver rangos"},
            {"icono":"minecraft:shield","titulo":"CLAN PLUS","texto":"Tu clan recibe los avisos de raid con nombres y hora exacta, en el juego y en Discord.","color":"#6ED2FF","accion":"url:https://servidor.example/tienda","boton":"Ver Clan Plus"},
            {"icono":"minecraft:emerald","titulo":"DONA PARA EL HOST","texto":"Cada dólar que donas paga el servidor y te da 5 fichas de regalo.","color":"#7CFF6B","accion":"url:https://servidor.example/tienda","boton":"Donar"}
          ],
          "consejos": [
            {"icono":"minecraft:comparator","titulo":"LA TERMINAL","texto":"Pulsa J: misiones, banco, tienda, bolsa, perfil y mucho más en un solo lugar.","color":"#7CFF6B"},
            {"icono":"minecraft:recovery_compass","titulo":"EXTRACCIÓN","texto":"Con /extraccion buscas un botín custodiado por bandidos y lo llevas a la salida: $600 y una carta.","color":"#FF9A4A"},
            {"icono":"minecraft:crossbow","titulo":"BANDIDOS","texto":"Las bandas disparan de verdad. Cúbrete, flanquea y saquea sus cuerpos con clic derecho.","color":"#FF6B6B"},
            {"icono":"minecraft:iron_sword","titulo":"ARENA DE HORDAS","texto":"Oleadas infinitas, $15 por oleada y el top de la semana cobra el lunes. Entra con /arena.","color":"#FF6B6B","accion":"cmd:/arena","boton":"Ver arena"},
            {"icono":"minecraft:feather","titulo":"BATTLE ROYALE","texto":"Los viernes a las 21:00 (Lima). Tu inventario queda guardado y el ganador se lleva $5.000.","color":"#FFC267"},
            {"icono":"minecraft:book","titulo":"ÁLBUM DE CARTAS","texto":"40 cartas que sueltan zombis, bandidos y jefes. Completa páginas para cobrar premios.","color":"#D9B3FF","accion":"cmd:/album","boton":"Abrir álbum"},
            {"icono":"minecraft:golden_apple","titulo":"KARMA","texto":"Matar inocentes te marca como ☠ BANDIDO. Cazar bandidos y curar te hace ✦ HÉROE.","color":"#FFD54A","accion":"cmd:/karma","boton":"Mi karma"},
            {"icono":"minecraft:blast_furnace","titulo":"MOTOR DE BASE","texto":"Con combustible, tu base está protegida fuera de los días de raid. Sin combustible, te raidean cualquier día.","color":"#B07CFF","accion":"cmd:/motor","boton":"Ver motor"},
            {"icono":"minecraft:tnt","titulo":"DÍAS DE RAID","texto":"Sábado y domingo se puede raidear. Revisa quién atacó tu base con /raids.","color":"#FF6B6B","accion":"cmd:/raids","boton":"Historial"},
            {"icono":"minecraft:white_banner","titulo":"CLANES","texto":"Sube de nivel tu clan para tener más miembros, tesoro y más botín en los cuerpos.","color":"#6ED2FF","accion":"cmd:/nivelclan","boton":"Nivel de clan"},
            {"icono":"minecraft:honey_bottle","titulo":"VIDA NOCTURNA","texto":"Bares y discotecas en el Refugio: bebidas, cacho y fiestas. Usa /locales, /bar o /disco.","color":"#FF7AD9","accion":"cmd:/locales","boton":"Ver locales"},
            {"icono":"minecraft:skeleton_skull","titulo":"RECOMPENSAS","texto":"Pon precio a una cabeza con /recompensa. Los más buscados aparecen marcados.","color":"#FF9A4A","accion":"cmd:/buscados","boton":"Buscados"},
            {"icono":"minecraft:glass_bottle","titulo":"SUPERVIVENCIA","texto":"Cuida la sed, la temperatura y las heridas por partes. En el Refugio el clima no te afecta.","color":"#6ED2FF"},
            {"icono":"minecraft:note_block","titulo":"GESTOS Y POSTURAS","texto":"/sentarse, /acostarse y la rueda de bailes con la tecla punto (.).","color":"#D9B3FF"},
            {"icono":"minecraft:writable_book","titulo":"CHAT","texto":"Menciona con @nick, muestra tu ítem con [item] y haz clic en un nombre para ver opciones.","color":"#7CFF6B"},
            {"icono":"minecraft:emerald","titulo":"CASINO","texto":"Blackjack con /blackjack y tragamonedas con /casino. Solo con plata del juego.","color":"#7CFF6B"},
            {"icono":"minecraft:clock","titulo":"RECOMPENSA DIARIA","texto":"Reclama tu /daily todos los días: plata gratis por entrar.","color":"#FFC267","accion":"cmd:/daily","boton":"Reclamar"},
            {"icono":"minecraft:name_tag","titulo":"VINCULA DISCORD","texto":"Con /vincular ganas niveles en Discord y recibes los avisos de raid de tu base.","color":"#8EA2FF"},
            {"icono":"minecraft:bell","titulo":"CHAT DE VOZ","texto":"Hay chat de voz por cercanía: habla con quien tengas al lado. Configúralo con la tecla V.","color":"#6ED2FF"}
          ]
        }
        """;

    /**
     * Returns the object from Archivo.leer. When it has no consejos key, every top-level key of
     * POR_DEFECTO is added into that same object, replacing keys with the same name, and
     * Archivo.guardar is called. It runs on every timer check and in several commands.
     */
    private static JsonObject datos() {
        JsonObject o = Archivo.leer("avisos");
        if (!o.has("consejos")) {
            JsonObject d = JsonParser.parseString(POR_DEFECTO).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : d.entrySet()) o.add(e.getKey(), e.getValue());
            Archivo.guardar("avisos");
        }
        return o;
    }

    /**
     * Returns def when the key is missing or its value cannot be read as an int, for example a
     * nested object, so a bad config value never breaks the timer.
     */
    private static int entero(JsonObject o, String k, int def) {
        try { return o.has(k) ? o.get(k).getAsInt() : def; } catch (Exception e) { return def; }
    }

    /** Construye el JSON de un aviso.
     *  color = entero 0xRRGGBB; boton+accion opcionales (accion:url:https://.. o accion:cmd:/ruta). */
    public static JsonObject aviso(String icono, String titulo, String texto, int color,
                                    String accion, String boton, int segundos) {
        // Colour is stored here as an int, so these objects can go straight to enviar without
        // normalizar. accion and boton are left out when null or empty, and then enviar adds no
        // button.
        JsonObject a = new JsonObject();
        a.addProperty("icono", icono);
        a.addProperty("titulo", titulo);
        a.addProperty("texto", texto);
        a.addProperty("color", color);
        if (accion != null && !accion.isEmpty()) a.addProperty("accion", accion);
        if (boton != null && !boton.isEmpty()) a.addProperty("boton", boton);
        a.addProperty("seg", segundos);
        return a;
    }

    /** Normaliza colores "#RRGGBB" → int y rellena defaults. */
    private static JsonObject normalizar(JsonObject src, int segDef) {
        // deepCopy leaves the entry inside the config array untouched, so normalising on every
        // rotation never rewrites the stored hex strings.
        JsonObject a = src.deepCopy();
        if (a.has("color") && a.get("color").isJsonPrimitive() && a.get("color").getAsJsonPrimitive().isString()) {
            // Example: "#FFC267" loses its '#' and parses in base 16 to 0xFFC267. Any text that
            // fails to parse falls back to the green 0x7CFF6B.
            String c = a.get("color").getAsString().replace("#", "");
            try { a.addProperty("color", Integer.parseInt(c, 16)); }
            catch (Exception e) { a.addProperty("color", 0x7CFF6B); }
        }
        if (!a.has("color")) a.addProperty("color", 0x7CFF6B);
        if (!a.has("icono")) a.addProperty("icono", "minecraft:paper");
        if (!a.has("titulo")) a.addProperty("titulo", "CLUB Z");
        if (!a.has("texto")) a.addProperty("texto", "");
        // Entries with an action stay up three seconds longer. With segDef 9, seg becomes 12.
        if (!a.has("seg")) a.addProperty("seg", a.has("accion") ? segDef + 3 : segDef);
        return a;
    }

    /** Envía el aviso a un jugador: paquete al cliente con mod, o línea de chat con [botón]. */
    public static void enviar(ServerPlayer p, JsonObject a) {
        // Clients that have the Red.Aviso channel receive the whole object as a JSON string and
        // render it themselves. The chat fallback below is used only for the rest.
        if (p.connection.hasChannel(Red.Aviso.TYPE)) {
            PacketDistributor.sendToPlayer(p, new Red.Aviso(a.toString()));
            return;
        }
        // The fallback reads color with getAsInt and reads titulo and texto directly. The object
        // must therefore come from aviso or normalizar, where these keys exist and color is an
        // int.
        int color = a.get("color").getAsInt();
        p.sendSystemMessage(Component.literal("» " + a.get("titulo").getAsString())
            .withStyle(s -> s.withColor(color).withBold(true)));
        MutableComponent t = Component.literal(a.get("texto").getAsString()).withStyle(ChatFormatting.GRAY);
        if (a.has("accion")) {
            String ac = a.get("accion").getAsString();
            String boton = a.has("boton") ? a.get("boton").getAsString() : "Abrir";
            // The prefixes url: and cmd: are both four characters, so substring(4) strips either
            // one. Any accion that does not start with url: is run as a command when clicked.
            ClickEvent ce = ac.startsWith("url:")
                ? new ClickEvent(ClickEvent.Action.OPEN_URL, ac.substring(4))
                : new ClickEvent(ClickEvent.Action.RUN_COMMAND, ac.substring(4));
            t.append(Component.literal(" [" + boton + "]")
                .withStyle(s -> s.withColor(color).withUnderlined(true).withClickEvent(ce)));
        }
        p.sendSystemMessage(t);
    }

    /** Envía a todos (opcionalmente respetando los que apagaron avisos). */
    public static void todos(MinecraftServer s, JsonObject a, boolean respetarApagados) {
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Only the automatic rotation passes true. Staff broadcasts also reach players whose
            // avisos_off is 1.
            if (respetarApagados && Archivo.dato(p, "avisos_off") == 1) continue;
            enviar(p, a);
        }
    }

    // ---------------------------------------------------------- Auto-consejos

    private static JsonObject siguiente() {
        // With apoyo_cada 3 and four apoyo entries, steps 0, 3 and 6 pick apoyo 0, 1 and 2. The
        // index formula subtracts the support slots already used, so step 1 gives tip 0, step 2
        // tip 1, step 4 tip 2 and step 5 tip 3, keeping the tips consecutive.
        JsonObject d = datos();
        int seg = entero(d, "segundos", 9);
        // A negative apoyo_cada is clamped to 0. That turns off support entries, and then every
        // step picks a tip with i equal to paso.
        int apoyoCada = Math.max(0, entero(d, "apoyo_cada", 3));
        JsonArray apoyo = d.has("apoyo") ? d.getAsJsonArray("apoyo") : new JsonArray();
        JsonArray consejos = d.getAsJsonArray("consejos");
        JsonObject a;
        if (apoyoCada > 0 && apoyo.size() > 0 && paso % apoyoCada == 0) {
            a = apoyo.get((paso / apoyoCada) % apoyo.size()).getAsJsonObject();
        } else {
            // Returns null after advancing paso when there are no tips; every caller skips
            // sending on null.
            if (consejos.isEmpty()) { paso++; return null; }
            int i = paso - (apoyoCada > 0 && apoyo.size() > 0 ? paso / apoyoCada + 1 : 0);
            // floorMod wraps the index past the end of the list and keeps it in range when i is
            // negative; for example, i = -1 maps to the last tip.
            a = consejos.get(Math.floorMod(i, consejos.size())).getAsJsonObject();
        }
        // paso advances once an entry has been chosen.
        paso++;
        return normalizar(a, seg);
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        long t = s.getTickCount();
        // The check runs once every 20 server ticks, which is about once per second at the normal
        // tick rate.
        if (t % 20L != 0) return;
        // Minutes convert to ticks at 1200 per minute, so the default 7 gives 8400. Values below 1
        // count as 1 minute.
        int intervalo = Math.max(1, entero(datos(), "intervalo_min", 7)) * 1200;
        if (proximo < 0) proximo = t + 3600L; // primer aviso a los ~3 min, no al abrir el server
        if (t < proximo) return;
        // The next slot is scheduled before the empty-server check. With nobody online the slot
        // passes with no tip sent, and paso does not move.
        proximo = t + intervalo;
        if (s.getPlayerList().getPlayers().isEmpty()) return;
        // Any exception from reading the config or sending is logged and swallowed, so the tick
        // handler keeps running and proximo already points at the next interval.
        try {
            JsonObject a = siguiente();
            if (a != null) todos(s, a, true);
        } catch (Exception ex) {
            WelvaTecCore.LOG.warn("[Avisos] {}", ex.toString());
        }
    }

    // -------------------------------------------------------------- Comandos

    private static boolean esStaff(CommandSourceStack src) {
        // A source with no entity counts as the console and always passes. Players need permission
        // level 2 or must pass Staff.esStaff.
        return src.getEntity() == null // consola
            || src.hasPermission(2)
            || src.getEntity() instanceof ServerPlayer p && Staff.esStaff(p);
    }

    /** Arma título y texto de un aviso a partir de "Título | Texto" o solo "Texto"; detecta URLs. */
    private static JsonObject delTexto(String crudo, int color) {
        // Only the first '|' splits the input: "Reinicio | Vuelvo en 5 min" gives the title
        // Reinicio and the text Vuelvo en 5 min. Without a '|', the title stays AVISO DEL STAFF
        // and the whole input becomes the text, untrimmed.
        String titulo = "AVISO DEL STAFF";
        String texto = crudo;
        int i = crudo.indexOf('|');
        if (i >= 0) {
            titulo = crudo.substring(0, i).trim();
            texto = crudo.substring(i + 1).trim();
        }
        String accion = null, boton = null;
        // The first http or https run up to whitespace becomes a url action with an Abrir link
        // button. The notice then gets 12 seconds instead of 10.
        Matcher m = Pattern.compile("https?://\\S+").matcher(texto);
        if (m.find()) { accion = "url:" + m.group(); boton = "Abrir link"; }
        return aviso("minecraft:bell", titulo, texto, color, accion, boton, accion != null ? 12 : 10);
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // requires(esStaff) gates every /aviso subcommand below.
        d.register(Commands.literal("aviso").requires(Avisos::esStaff)
            .then(Commands.literal("todos").then(Commands.argument("texto", StringArgumentType.greedyString())
                .executes(c -> {
                    // Orange notice sent to everyone, ignoring avisos_off, unlike the automatic
                    // tips.
                    JsonObject a = delTexto(StringArgumentType.getString(c, "texto"), 0xFFC267);
                    todos(c.getSource().getServer(), a, false);
                    c.getSource().sendSuccess(() -> Component.literal("Aviso enviado a todos."), false);
                    return 1;
                })))
            .then(Commands.literal("jugador").then(Commands.argument("quien", EntityArgument.players())
                .then(Commands.argument("texto", StringArgumentType.greedyString()).executes(c -> {
                    JsonObject a = delTexto(StringArgumentType.getString(c, "texto"), 0x6ED2FF);
                    Collection<ServerPlayer> ps = EntityArgument.getPlayers(c, "quien");
                    for (ServerPlayer p : ps) enviar(p, a);
                    c.getSource().sendSuccess(() -> Component.literal("Aviso enviado a " + ps.size() + "."), false);
                    // The command result is the number of targeted players.
                    return ps.size();
                }))))
            .then(Commands.literal("apoyo").then(Commands.argument("quien", EntityArgument.players())
                .then(Commands.argument("texto", StringArgumentType.greedyString()).executes(c -> {
                    JsonObject a = delTexto(StringArgumentType.getString(c, "texto"), 0xFFC267);
                    // These overrides run after delTexto, so any link found in the text is
                    // replaced by the store action and button, and seg is fixed at 11. This branch
                    // sends no confirmation to the sender.
                    a.addProperty("icono", "minecraft:nether_star");
                    a.addProperty("accion", "url:" + TIENDA);
                    a.addProperty("boton", "Apoyar");
                    a.addProperty("seg", 11);
                    Collection<ServerPlayer> ps = EntityArgument.getPlayers(c, "quien");
                    for (ServerPlayer p : ps) enviar(p, a);
                    return ps.size();
                }))))
            .then(Commands.literal("probar").executes(c -> {
                ServerPlayer p = c.getSource().getPlayer();
                // siguiente runs before the player check. Even from the console, it advances paso
                // and shifts the automatic rotation by one step.
                JsonObject a = siguiente();
                if (p == null || a == null) return 0;
                enviar(p, a);
                return 1;
            }))
            // Envía a todos el primer aviso de apoyo de avisos.json.
            .then(Commands.literal("tienda").executes(c -> {
                // getAsJsonArray gives null when apoyo is missing, and the next line handles that.
                // The first entry is normalised with 9 as the default seconds.
                JsonArray ap = datos().getAsJsonArray("apoyo");
                if (ap == null || ap.isEmpty()) return 0;
                todos(c.getSource().getServer(), normalizar(ap.get(0).getAsJsonObject(), 9), false);
                return 1;
            }))
            .then(Commands.literal("recargar").executes(c -> {
                // Archivo.olvidar runs before datos, so the reported count comes from what datos
                // returns afterwards, including the defaults if consejos was absent.
                Archivo.olvidar("avisos");
                int n = datos().getAsJsonArray("consejos").size();
                c.getSource().sendSuccess(() -> Component.literal("avisos.json recargado: " + n + " consejos."), false);
                return 1;
            }))
        );
        // Toggle por jugador, fuera del menú /aviso (reservado al staff).
        d.register(Commands.literal("avisos")
            .then(Commands.literal("off").executes(c -> cambiar(c, true)))
            .then(Commands.literal("on").executes(c -> cambiar(c, false))));
    }

    private static int cambiar(CommandContext<CommandSourceStack> c, boolean off) {
        ServerPlayer p = c.getSource().getPlayer();
        if (p == null) return 0;
        Archivo.fijarDato(p, "avisos_off", off ? 1 : 0);
        p.sendSystemMessage(Component.literal(off
            ? "Consejos automáticos apagados. Vuelve a prenderlos con /avisos on."
            : "Consejos automáticos prendidos.").withStyle(ChatFormatting.GRAY));
        return 1;
    }
}
